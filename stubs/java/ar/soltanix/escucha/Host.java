package ar.soltanix.escucha;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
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
  /** What the map page answers to the activity's expression; Robolectric runs no page script. */
  static String page = "null";
  private static ValueCallback<String> answered;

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
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    LocationManager location = app.getSystemService(LocationManager.class);
    for (String name : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
      if (!location.isProviderEnabled(name)) shadowOf(location).setProviderEnabled(name, true);
  }

  /** The device's location provider reports a fresh fix. */
  static void fix(double lat, double lon) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lon);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /** The user taps the map at a point; the page validates it against the stand-in's Georef area. */
  static void tapMap(double lat, double lon) {
    page = "{\"validation\":\"" + (StandIn.get().inside(lat, lon) ? "inside" : "outside") + "\",\"lat\":" + lat
        + ",\"lon\":" + lon + "}";
  }

  /** The shown map page finishes loading and answers what the activity evaluates. */
  private static void answerPage(Activity activity) {
    WebView map = map(activity);
    if (map == null) return;
    if (map.getTag() == null) shadowOf(map).getWebViewClient().onPageFinished(map, MapPanel.URL);
    ValueCallback<String> callback = shadowOf(map).getLastEvaluatedJavascriptCallback();
    if (callback != null && callback != answered) {
      answered = callback;
      callback.onReceiveValue(page);
    }
  }

  static WebView map(Activity activity) {
    ViewGroup screen = activity.findViewById(android.R.id.content);
    while (screen.getChildCount() > 0 && screen.getChildAt(0) instanceof ViewGroup) screen = (ViewGroup) screen.getChildAt(0);
    for (int i = 0; i < screen.getChildCount(); i++)
      if (screen.getChildAt(i) instanceof WebView) return (WebView) screen.getChildAt(i);
    return null;
  }

  /** Waits until MainActivity's background work has come back to the main thread. */
  static void settle(MainActivity activity) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    answerPage(activity);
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
