package ar.soltanix.escucha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Host part of the start and of the tests, standing in for the device: sets up the stand-ins that
 * Robolectric lacks, reads the screen and acts on it as a user does.
 */
public final class Host {
  private Host() { }

  static void install() throws Exception {
    Security.addProvider(new KeyStoreStandIn());
    StandIn.start();
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    Context app = RuntimeEnvironment.getApplication();
    ServiceInfo provider = new ServiceInfo();
    provider.packageName = app.getPackageName();
    provider.name = GoogleProviderStandIn.class.getName();
    provider.metaData = new Bundle();
    provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", provider.name);
    shadowOf(app.getPackageManager()).addOrUpdateService(provider);
  }

  /** Waits until MainActivity's background work has come back to the main thread. */
  static void settle(MainActivity activity) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (long end = System.currentTimeMillis() + 60_000; activity.pending > 0 && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static List<TextView> texts(View view, List<TextView> into) {
    if (view.getVisibility() != View.VISIBLE) return into;
    if (view instanceof TextView) into.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
    return into;
  }

  private static List<TextView> texts(Activity activity) {
    return texts(activity.findViewById(android.R.id.content), new ArrayList<>());
  }

  /** Each visible text or hint on its own line. */
  static String screen(Activity activity) {
    StringBuilder out = new StringBuilder();
    for (TextView view : texts(activity)) {
      String text = view.getText().toString();
      if (view instanceof EditText) out.append(view.getHint()).append(": ").append(text);
      else if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ").append(text);
      else if (view instanceof Button) out.append('[').append(text).append(']').append(view.isEnabled() ? "" : " (inactivo)");
      else if (text.isEmpty()) continue;
      else out.append(text);
      out.append('\n');
    }
    return out.toString();
  }

  static void type(Activity activity, String hint, String text) {
    for (TextView view : texts(activity))
      if (view instanceof EditText && hint.contentEquals(view.getHint())) {
        view.setText(text);
        return;
      }
    throw new IllegalArgumentException("No hay un campo «" + hint + "» en pantalla.");
  }

  /** Taps the first visible view whose text is, or starts with, the given text. */
  static void tap(Activity activity, String text) {
    for (TextView view : texts(activity))
      if (view.getText().toString().startsWith(text) && view.isEnabled() && view.isClickable()) {
        view.performClick();
        return;
      }
    throw new IllegalArgumentException("No hay «" + text + "» activo en pantalla.");
  }
}
