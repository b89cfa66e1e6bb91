package ar.soltanix.escucha;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;

/** The start: builds the real classes from the manifest's settings and shows each screen in code. */
public final class MainActivity extends Activity {
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Background jobs whose result has not reached the main thread yet. */
  int pending;
  private CustomerClient client;
  private SessionController controller;
  private GoogleAccess google;
  private LinearLayout screen;
  private TextView message;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    ScrollView scroll = new ScrollView(this);
    screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setPadding(32, 32, 32, 32);
    scroll.addView(screen);
    setContentView(scroll);
    try {
      Bundle settings = getPackageManager()
          .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
      String origin = settings.getString("ar.soltanix.escucha.API_ORIGIN", "");
      String key = settings.getString("ar.soltanix.escucha.FIREBASE_API_KEY", "");
      client = new CustomerClient(origin, key, new HttpTransport());
      controller = new SessionController(client,
          new SessionVault(this, new JSONArray().put(origin).put(key).toString()));
      google = new CredentialGoogleAccess(this, settings.getString("ar.soltanix.escucha.GOOGLE_WEB_CLIENT_ID", ""));
    } catch (Exception e) {
      clear();
      error(e);
      return;
    }
    signIn();
    run(controller::restore, session -> {
      if (session != null) account(session);
    });
  }

  @Override
  protected void onDestroy() {
    if (controller != null) controller.cancel();
    if (google != null) google.cancel();
    background.shutdownNow();
    super.onDestroy();
  }

  /** Runs work off the main thread; its result, or its failure's message, comes back to it. */
  private <T> void run(Callable<T> work, Consumer<T> done) {
    pending++;
    message.setVisibility(View.GONE);
    background.execute(() -> {
      try {
        T result = work.call();
        main.post(() -> { pending--; if (!isDestroyed()) done.accept(result); });
      } catch (Exception e) {
        main.post(() -> { pending--; if (!isDestroyed()) error(e); });
      }
    });
  }

  private void error(Exception e) {
    show(e.getMessage() == null ? "No se pudo completar la operación." : e.getMessage());
  }

  private void show(String text) {
    message.setText(text);
    message.setVisibility(View.VISIBLE);
  }

  private void clear() {
    screen.removeAllViews();
    message = text("");
    message.setVisibility(View.GONE);
  }

  private TextView text(String value) {
    TextView view = new TextView(this);
    view.setText(value);
    screen.addView(view);
    return view;
  }

  private EditText field(String hint, int type) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setInputType(type);
    screen.addView(view);
    return view;
  }

  private Button button(String label, Runnable action) {
    Button view = new Button(this);
    view.setText(label);
    view.setOnClickListener(v -> action.run());
    screen.addView(view);
    return view;
  }

  private void signIn() {
    clear();
    text("Escucha · Municipio de Soltanix");
    EditText email = field("Correo electrónico",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    EditText password = field("Contraseña",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    CheckBox remember = new CheckBox(this);
    remember.setText("Recordarme");
    screen.addView(remember);
    button("Ingresar", () -> run(() -> {
      CustomerClient.Session session = client.signIn(email.getText().toString(), password.getText().toString());
      controller.accept(session, remember.isChecked());
      return session;
    }, this::account));
    button("Ingresar con Google", () -> {
      pending++;
      google.signIn(new GoogleAccess.Callback() {
        @Override
        public void token(String idToken) {
          pending--;
          run(() -> {
            CustomerClient.Session session = client.signInGoogle(idToken);
            controller.accept(session, remember.isChecked());
            return session;
          }, MainActivity.this::account);
        }

        @Override
        public void error(String text) {
          pending--;
          show(text);
        }

        @Override
        public void diagnostic(GoogleDiagnostic diagnostic) {
          error(diagnostic.message);
        }
      });
    }).setEnabled(google.configured());
  }

  private void account(CustomerClient.Session session) {
    clear();
    text(session.displayName.isEmpty() ? session.email : session.displayName + "\n" + session.email);
    button("Cerrar sesión", () -> run(() -> {
      controller.logout();
      return true;
    }, done -> google.clear(this::signIn, this::signIn)));
  }
}
