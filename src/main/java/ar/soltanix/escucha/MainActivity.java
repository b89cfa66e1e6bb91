/*
 * Single activity that reads the API origin, the Firebase key and the Google client id from
 * manifest metadata, builds the client, session controller and Google access from them, and draws
 * every screen by refilling one vertical LinearLayout in code. Network and storage work goes
 * through run, which executes on one background thread and posts the result or failure back to the
 * main thread; screens chain by calling each other from those results. A saved session is restored
 * at start, and an unconfirmed account must enroll before seeing its cases. Reports pass through
 * TicketFlow and its journal, so an unconfirmed send can be retried after a restart.
 */
package ar.soltanix.escucha;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start: builds the real classes from the manifest's settings and shows each screen in code. */
public final class MainActivity extends Activity {
  /**
   * A single thread, so jobs run strictly in submission order; the startup restore finishes before
   * any sign-in job starts.
   */
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /** Background jobs whose result has not reached the main thread yet. */
  int pending;
  private CustomerClient client;
  private SessionController controller;
  private GoogleAccess google;
  private CustomerClient.Session session;
  private TicketFlow flow;
  private EditText place;
  private LocationFix location;
  /** The map page's last confirmed answer, kept in the saved state. */
  private String mapAnswer;
  /**
   * Set while the map screen is up and read by the map through a supplier; leaving that screen by
   * either button, or destroying the activity, sets it false.
   */
  private boolean mapActive;
  private LinearLayout screen;
  /**
   * Recreated by every clear() as the first child, so a screen's message shows above its content;
   * it is null until the first clear().
   */
  private TextView message;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Created before the settings are read, so onDestroy can always cancel it, even when
    // configuration fails.
    location = new LocationFix(getSystemService(LocationManager.class), main);
    // Restores the raw map answer after recreation, so the map can reopen on the last confirmed
    // point.
    if (saved != null) mapAnswer = saved.getString("map.point");
    ScrollView scroll = new ScrollView(this);
    screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setPadding(32, 32, 32, 32);
    scroll.addView(screen);
    setContentView(scroll);
    try {
      // metaData is null when the manifest has no meta-data entries; the resulting exception lands
      // in the catch below, like any refusal from the constructors.
      Bundle settings = getPackageManager()
          .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
      String origin = settings.getString("ar.soltanix.escucha.API_ORIGIN", "");
      String key = settings.getString("ar.soltanix.escucha.FIREBASE_API_KEY", "");
      client = new CustomerClient(origin, key, new HttpTransport());
      controller = new SessionController(client,
          new SessionVault(this, new JSONArray().put(origin).put(key).toString()));
      google = new CredentialGoogleAccess(this, settings.getString("ar.soltanix.escucha.GOOGLE_WEB_CLIENT_ID", ""));
    } catch (Exception e) {
      // clear() must run before error, because it creates the message view that show writes to.
      clear();
      error(e);
      return;
    }
    // The sign-in screen is drawn first: it also creates message, which run needs, and it stays
    // visible when restore finds no session.
    signIn();
    // A restored session skips straight to the account; null leaves the sign-in screen in place.
    run(controller::restore, session -> {
      if (session != null) account(session);
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("map.point", mapAnswer);
  }

  @Override
  protected void onDestroy() {
    // Cancels every outstanding source of callbacks. shutdownNow interrupts the running job, and
    // any result already posted is dropped by the isDestroyed check in run.
    location.cancel();
    mapActive = false;
    if (controller != null) controller.cancel();
    if (google != null) google.cancel();
    background.shutdownNow();
    super.onDestroy();
  }

  /** Runs work off the main thread; its result, or its failure's message, comes back to it. */
  private <T> void run(Callable<T> work, Consumer<T> done) {
    run(work, done, this::error);
  }

  private <T> void run(Callable<T> work, Consumer<T> done, Consumer<Exception> failed) {
    // The counter and the hidden message are set on the calling thread before the job is queued,
    // so an old error disappears as soon as a new action starts.
    pending++;
    message.setVisibility(View.GONE);
    background.execute(() -> {
      try {
        T result = work.call();
        main.post(() -> { pending--; if (!isDestroyed()) done.accept(result); });
      } catch (Exception e) {
        // Only Exception is caught; the failure goes to failed, which by default is error and
        // shows the message.
        main.post(() -> { pending--; if (!isDestroyed()) failed.accept(e); });
      }
    });
  }

  private void error(Exception e) {
    // An exception without a message shows a generic text instead.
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
    // The checkbox is read when the button is pressed, not when the screen is built.
    button("Ingresar", () -> enter(
        () -> client.signIn(email.getText().toString(), password.getText().toString()), remember.isChecked()));
    // Google sign-in is not a run job, so pending is raised and lowered by hand around the
    // credential request; a received token then starts an ordinary enter job.
    button("Ingresar con Google", () -> {
      pending++;
      google.signIn(new GoogleAccess.Callback() {
        @Override
        public void token(String idToken) {
          pending--;
          enter(() -> client.signInGoogle(idToken), remember.isChecked());
        }

        @Override
        public void error(String text) {
          pending--;
          show(text);
        }

        @Override
        public void diagnostic(GoogleDiagnostic diagnostic) {
          // Inside this callback, error(String) resolves to the callback's own error method, so a
          // diagnostic lowers pending and shows its message the same way an error does.
          error(diagnostic.message);
        }
      });
    }).setEnabled(google.configured());
  }

  /** Signs in off the main thread, adopts the session and shows the account. */
  private void enter(Callable<CustomerClient.Session> signIn, boolean remember) {
    // Sign-in and adoption by the controller share one job, so the account screen appears only
    // after the session has been accepted and stored as the checkbox asked.
    run(() -> {
      CustomerClient.Session session = signIn.call();
      controller.accept(session, remember);
      return session;
    }, this::account);
  }

  private void account(CustomerClient.Session session) {
    this.session = session;
    flow = new TicketFlow(client, session, new TicketJournal(this));
    // Confirmed accounts go straight to page 1 of their cases; other accounts must enroll first.
    if (controller.confirmed()) {
      cases(1);
      return;
    }
    clear();
    identity();
    text("Activá tu perfil de atención para reportar problemas y seguir tus casos.");
    // The job returns 1, so its result is the page number handed to cases.
    button("Activar perfil", () -> run(() -> {
      client.enroll(session);
      controller.markConfirmed();
      return 1;
    }, this::cases));
  }

  private void identity() {
    // With no display name, only the email is shown; otherwise the name and the email appear on
    // two lines.
    text(session.displayName.isEmpty() ? session.email : session.displayName + "\n" + session.email);
    button("Cerrar sesión", () -> run(() -> {
      controller.logout();
      return true;
    }, done -> google.clear(this::signIn, this::signIn)));
  }

  private static String date(String stamp) {
    // Turns a stamp of the form YYYY-MM-DDTHH:MM:SS into YYYY-MM-DD HH:MM by swapping the T and
    // keeping at most 16 characters; shorter stamps are kept whole.
    return stamp.replace('T', ' ').substring(0, Math.min(16, stamp.length()));
  }

  /** A page of the customer's cases, and the journal's unresolved report if there is one. */
  private void cases(int page) {
    run(() -> {
      JSONObject list = client.list(session, page);
      try {
        // A journal state without a receipt means an earlier report was sent but never confirmed,
        // so its payload is attached and the page offers a retry.
        JSONObject state = flow.state();
        if (state != null && !state.has("receipt")) list.put("unresolved", state.getJSONObject("payload"));
      } catch (IllegalStateException e) {
        list.put("journal", e.getMessage());
      }
      return list;
    }, list -> {
      clear();
      identity();
      if (list.has("journal")) show(list.optString("journal"));
      JSONObject unresolved = list.optJSONObject("unresolved");
      if (unresolved != null) {
        text("Reporte sin confirmar: " + unresolved.optString("topic") + " · " + unresolved.optString("description"));
        // Retry resends the journaled report instead of starting a new one, so only one of the two
        // buttons is offered.
        button("Reintentar", this::submit);
      } else button("Nuevo reporte", () -> report("", "", ""));
      text("Mis casos · página " + page);
      JSONArray rows = list.optJSONArray("cases");
      if (rows.length() == 0) text("Todavía no hay casos.");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        button("N° " + row.optString("number") + " · " + row.optString("topic") + " · " + row.optString("state") + " · "
            + date(row.optString("created_at")), () -> detail(row.optLong("id"), page));
      }
      // next_page is null on the last page; the previous button appears from page 2 on.
      if (!list.isNull("next_page")) button("Página siguiente", () -> cases(page + 1));
      if (page > 1) button("Página anterior", () -> cases(page - 1));
    });
  }

  private void detail(long id, int page) {
    run(() -> client.detail(session, id), card -> {
      clear();
      text("Caso N° " + card.optString("number"));
      text("Tema: " + card.optString("topic") + "\nEstado: " + card.optString("state") + "\nFecha: "
          + date(card.optString("created_at")));
      // The isNull check keeps a null description from being printed as the text null.
      text(card.isNull("description") ? "Sin descripción." : card.optString("description"));
      JSONArray replies = card.optJSONArray("replies");
      text(replies.length() == 0 ? "Todavía no hay respuestas." : "Respuestas:");
      for (int i = 0; i < replies.length(); i++)
        text(date(replies.optJSONObject(i).optString("created_at")) + " · " + replies.optJSONObject(i).optString("body"));
      button("Volver a mis casos", () -> cases(page));
    });
  }

  private void report(String topic, String description, String location) {
    clear();
    text("Nuevo reporte · elegí el tema");
    RadioGroup topics = new RadioGroup(this);
    for (String option : TicketDraft.TOPICS) {
      RadioButton view = new RadioButton(this);
      view.setText(option);
      topics.addView(view);
      // Only the option equal to the passed topic is checked, so an empty topic leaves every
      // option unchecked.
      view.setChecked(option.equals(topic));
    }
    screen.addView(topics);
    EditText details = field("Descripción del problema",
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    details.setText(description);
    // Kept in a field so locate can write the device position into the current screen's place
    // input.
    place = field("Lugar o referencia", InputType.TYPE_CLASS_TEXT);
    place.setText(location);
    // Read at click time; with nothing checked, getCheckedRadioButtonId is -1, findViewById
    // returns null and the topic is empty.
    Supplier<String> chosen = () -> {
      RadioButton view = topics.findViewById(topics.getCheckedRadioButtonId());
      return view == null ? "" : view.getText().toString();
    };
    button("Usar mi ubicación", this::locate);
    // Map and review receive the current inputs, so returning from them rebuilds the form with the
    // same values.
    button("Elegir en el mapa", () -> map(chosen.get(), details.getText().toString(), place.getText().toString()));
    button("Revisar", () -> review(chosen.get(), details.getText().toString(), place.getText().toString()));
    button("Volver a mis casos", () -> cases(1));
  }

  private void locate() {
    boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // Without either location permission, both are requested and locate runs again from
    // onRequestPermissionsResult; with only coarse granted, start receives fine as false.
    if (!fine && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
      return;
    }
    // Captures the current place field, so a late fix still writes into the field that asked for
    // it even after report has replaced place.
    EditText target = place;
    // Locale.ROOT keeps a dot as the decimal separator; a latitude of -34.6 is written as
    // -34.600000.
    location.start(fine, fix -> target.setText(String.format(Locale.ROOT, "Ubicación del dispositivo: %.6f, %.6f",
        fix.getLatitude(), fix.getLongitude())), this::show);
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    // Any granted result retries locate; a request answered with no grants, or with an empty
    // results array, shows the fallback message.
    for (int result : results)
      if (result == PackageManager.PERMISSION_GRANTED) {
        locate();
        return;
      }
    show("Sin permiso de ubicación. Podés elegir en el mapa o escribir una referencia.");
  }

  private void map(String topic, String description, String location) {
    clear();
    text("Tocá el mapa para marcar el lugar y esperá la validación.");
    mapActive = true;
    // The map opens on the last confirmed point, if there is one, and checks mapActive through the
    // supplier.
    WebView map = MapPanel.create(this, MapPanel.confirmedPoint(mapAnswer), () -> mapActive);
    screen.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        getResources().getDisplayMetrics().heightPixels * 3 / 5));
    button("Usar este punto", () -> {
      // The tag must equal MapPanel.URL before the page is queried; until then the request is
      // refused with a message.
      if (!MapPanel.URL.equals(map.getTag())) {
        show("El mapa todavía no está listo.");
        return;
      }
      // The page's answer arrives later on the main thread as a JSON-encoded value; an empty
      // confirmedLocation means no validated point.
      map.evaluateJavascript("window.mapPoint()", answer -> {
        String confirmed = MapPanel.confirmedLocation(answer);
        if (confirmed.isEmpty()) {
          show("No se confirmó un punto dentro del Partido de Soltanix. Tocá el mapa dentro del Partido y esperá la validación.");
          return;
        }
        // The raw answer, not the formatted location, is kept for the saved state.
        mapAnswer = answer;
        mapActive = false;
        report(topic, description, confirmed);
      });
    });
    button("Volver al reporte", () -> {
      mapActive = false;
      // Going back restores the location the form had before the map opened.
      report(topic, description, location);
    });
  }

  private void review(String topic, String description, String location) {
    clear();
    text("Revisá tu reporte antes de enviarlo.");
    text("Tema: " + topic + "\nDescripción: " + description + "\nLugar: " + location);
    button("Confirmar y enviar", () -> {
      JSONObject payload;
      try {
        // Validation runs on the main thread before any job; a refusal shows its message and
        // nothing is sent.
        payload = TicketDraft.confirmed(topic, description, location);
      } catch (IllegalArgumentException e) {
        error(e);
        return;
      }
      run(() -> {
        // Which preparation call is used depends on whether the journal already holds a state.
        if (flow.state() == null) flow.prepare(payload);
        else flow.prepareNext(payload);
        return flow.submit();
      }, this::receipt, this::unresolved);
    });
    button("Corregir", () -> report(topic, description, location));
  }

  private void submit() {
    // Sends again whatever the flow currently holds, with no new payload.
    run(flow::submit, this::receipt, this::unresolved);
  }

  private void unresolved(Exception e) {
    clear();
    // clear comes before error, so the failure message heads the screen.
    error(e);
    text("Tu reporte quedó guardado sin confirmar. Reintentá el mismo envío.");
    button("Reintentar", this::submit);
    button("Volver a mis casos", () -> cases(1));
  }

  private void receipt(JSONObject receipt) {
    clear();
    text("Comprobante de tu reporte\nN° " + receipt.optString("number") + "\n" + receipt.optString("title"));
    // Fetches the receipt again through the flow and redraws this screen with the answer.
    button("Actualizar comprobante", () -> run(flow::refreshReceipt, this::receipt));
    button("Volver a mis casos", () -> cases(1));
  }
}
