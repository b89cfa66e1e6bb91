/*
 * Drives MainActivity end to end under Robolectric against Host, which is installed before every
 * test, using labelled actions and a text rendering of the screen. The tests cover the sign-in
 * screen, remembered sessions across restarts, sign-in failures, Google sign-in and its
 * diagnostic, and enrollment with paged cases. They also cover reports with receipts, a retry that
 * survives a restart, and a place taken from the device or from the map across recreation.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void host() throws Exception {
    Host.install();
  }

  /**
   * Builds and sets up a new activity, then settles the host before the first assertion.
   */
  static ActivityController<MainActivity> start() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    Host.settle(app.get());
    return app;
  }

  /**
   * An action with an equals sign after at least one character types the text that follows into
   * the field named before it, so a label followed by = empties that field; any other action is
   * tapped. Host.settle follows every action.
   */
  static void act(MainActivity app, String... actions) throws Exception {
    for (String action : actions) {
      int at = action.indexOf('=');
      if (at > 0) Host.type(app, action.substring(0, at), action.substring(at + 1));
      else Host.tap(app, action);
      Host.settle(app);
    }
  }

  static String screen(ActivityController<MainActivity> app) {
    return Host.screen(app.get());
  }

  @Test
  public void startsOnTheSignInScreen() throws Exception {
    String screen = screen(start());
    // The rendering shows fields as hint and value, checkboxes with ( ) and buttons in brackets.
    for (String shown : new String[] {"Correo electrónico: \n", "Contraseña: \n", "( ) Recordarme\n", "[Ingresar]\n",
        "[Ingresar con Google]"})
      assertTrue(screen, screen.contains(shown));
  }

  @Test
  public void rememberedSignInIsRestoredAtTheNextStartUntilSignOut() throws Exception {
    // Signing in with Recordarme checked must let a new activity open on the account, and signing
    // out must make the next start show the sign-in screen again.
    ActivityController<MainActivity> first = start();
    act(first.get(), "Correo electrónico=ana@soltanix.example", "Contraseña=ana-clave-2026", "Recordarme", "Ingresar");
    assertTrue(screen(first), screen(first).contains("ana@soltanix.example\n"));
    first.pause().stop().destroy();
    ActivityController<MainActivity> second = start();
    assertTrue(screen(second), screen(second).contains("[Cerrar sesión]"));
    act(second.get(), "Cerrar sesión");
    assertTrue(screen(second).contains("[Ingresar]"));
    second.pause().stop().destroy();
    assertTrue(screen(start()).contains("[Ingresar]"));
  }

  @Test
  public void signInFailuresShowTheirMessage() throws Exception {
    ActivityController<MainActivity> app = start();
    act(app.get(), "Correo electrónico=beto@soltanix.example", "Contraseña=beto-clave-2026", "Ingresar");
    // The message view is the first child, so a refusal starts the screen text.
    assertTrue(screen(app).startsWith("Necesitás un correo verificado."));
    act(app.get(), "Contraseña=otra", "Ingresar");
    assertTrue(screen(app).startsWith("Servicio no disponible."));
    act(app.get(), "Correo electrónico=", "Ingresar");
    // After several failures only one copy of the message is present, because every action reuses
    // the same message view.
    assertEquals(1, screen(app).split("Servicio no disponible.").length - 1);
  }

  @Test
  public void googleSignInShowsTheAccountsNameAndAFailedRequestItsDiagnostic() throws Exception {
    ActivityController<MainActivity> app = start();
    act(app.get(), "Ingresar con Google");
    assertTrue(screen(app), screen(app).startsWith("Marta Gómez\nmarta@soltanix.example\n[Cerrar sesión]"));
    act(app.get(), "Cerrar sesión");
    // With stubs.googleAccount set empty, the request is expected to fail with
    // NoCredentialException; the property is cleared in finally so it cannot leak into later
    // tests.
    System.setProperty("stubs.googleAccount", "");
    try {
      act(app.get(), "Ingresar con Google");
    } finally {
      System.clearProperty("stubs.googleAccount");
    }
    assertTrue(screen(app), screen(app).startsWith(GoogleDiagnostic.explanation("no_credential") + "\n"));
    assertTrue(screen(app).contains("Tipo: NoCredentialException."));
  }

  @Test
  public void customerEnrollsAndFollowsCasesPageByPage() throws Exception {
    ActivityController<MainActivity> app = start();
    act(app.get(), "Correo electrónico=ana@soltanix.example", "Contraseña=ana-clave-2026", "Ingresar", "Activar perfil");
    // Page 1 lists three cases and a next-page button; page 2 holds the fourth case and only a
    // previous-page button.
    assertTrue(screen(app), screen(app).contains("Mis casos · página 1\n[N° 2026000104 · Agua · Recibido · 2026-12-09 07:30]\n"
        + "[N° 2026000103 · Calles · Recibido · 2026-12-01 18:05]\n[N° 2026000102 · Residuos · En curso · 2026-11-14 08:45]\n"
        + "[Página siguiente]\n"));
    act(app.get(), "Página siguiente");
    assertTrue(screen(app), screen(app).endsWith("página 2\n[N° 2026000101 · Alumbrado · Resuelto · 2026-10-02 09:10]\n[Página anterior]\n"));
    act(app.get(), "Página anterior", "N° 2026000102");
    assertTrue(screen(app), screen(app).contains("Contenedor desbordado frente a la plaza.\nRespuestas:\n"
        + "2026-11-15 10:20 · Se programó la recolección.\n[Volver a mis casos]"));
    act(app.get(), "Volver a mis casos");
    assertTrue(screen(app).contains("Mis casos · página 1\n"));
  }

  @Test
  public void reportGivesAReceiptAndANewCaseAndARetrySendsTheSameTicket() throws Exception {
    ActivityController<MainActivity> app = start();
    String[] signIn = {"Correo electrónico=carla@soltanix.example", "Contraseña=carla-clave-2026", "Ingresar", "Activar perfil"};
    act(app.get(), signIn);
    act(app.get(), "Nuevo reporte", "Revisar", "Confirmar y enviar");
    // Confirming with no topic or description is refused by TicketDraft before anything is sent.
    assertTrue(screen(app).startsWith("Revisá el tema, descripción"));
    act(app.get(), "Corregir", "Alumbrado", "Descripción del problema=Poste caído", "Lugar o referencia=Mitre 500", "Revisar");
    assertTrue(screen(app).contains("Tema: Alumbrado\nDescripción: Poste caído\nLugar: Mitre 500\n"));
    act(app.get(), "Confirmar y enviar");
    // Takes the receipt number off the screen so the same case can be found in the list.
    String number = screen(app).replaceAll("(?s).*N° ([0-9]+)\n.*", "$1");
    assertTrue(screen(app), screen(app).startsWith("Comprobante de tu reporte\nN° " + number + "\nAlumbrado: Poste caído\n"));
    act(app.get(), "Volver a mis casos");
    assertTrue(screen(app).contains("[N° " + number + " · Alumbrado · Recibido"));
    // With stubs.lostTicketAnswers set, the send is expected to end on the retry screen.
    System.setProperty("stubs.lostTicketAnswers", "1");
    act(app.get(), "Nuevo reporte", "Agua", "Descripción del problema=Caño roto", "Revisar", "Confirmar y enviar");
    assertTrue(screen(app), screen(app).contains("[Reintentar]"));
    // The restart shows that the unresolved report comes back from the journal, not from memory.
    app.pause().stop().destroy();
    app = start();
    act(app.get(), signIn);
    assertTrue(screen(app), screen(app).contains("Reporte sin confirmar: Agua · Caño roto\n[Reintentar]\n"));
    act(app.get(), "Reintentar");
    String second = screen(app).replaceAll("(?s).*N° ([0-9]+)\n.*", "$1");
    assertTrue(screen(app), screen(app).contains("N° " + second + "\nAgua: Caño roto\n"));
    act(app.get(), "Volver a mis casos");
    // Exactly two case numbers in the list means the retry did not create a duplicate case.
    assertEquals(screen(app), 2, screen(app).split("N° 20").length - 1);
  }

  @Test
  public void placeComesFromTheDeviceAndTheMapAndTheMapPointSurvivesRecreation() throws Exception {
    ActivityController<MainActivity> app = start();
    act(app.get(), "Correo electrónico=ana@soltanix.example", "Contraseña=ana-clave-2026", "Recordarme", "Ingresar",
        "Activar perfil", "Nuevo reporte", "Usar mi ubicación");
    // Host.fix delivers a device position, and the place field shows it with six decimals.
    Host.fix(-34.6, -58.5);
    Host.settle(app.get());
    assertTrue(screen(app), screen(app).contains("Lugar o referencia: Ubicación del dispositivo: -34.600000, -58.500000\n"));
    // Sets the page's point answer to null, so the first use of the point is refused.
    Host.page = "null";
    act(app.get(), "Elegir en el mapa", "Usar este punto");
    assertTrue(screen(app), screen(app).startsWith("No se confirmó un punto dentro del Partido de Soltanix."));
    // A tap outside the accepted area is refused as well; the tap inside that follows yields the
    // confirmed point text.
    Host.tapMap(-34.8, -58.5);
    act(app.get(), "Usar este punto");
    assertTrue(screen(app).startsWith("No se confirmó un punto dentro del Partido de Soltanix."));
    Host.tapMap(-34.61, -58.45);
    act(app.get(), "Usar este punto");
    assertTrue(screen(app), screen(app).contains("Lugar o referencia: Punto confirmado: -34.610000, -58.450000 · Partido de Soltanix"));
    // After recreation, the map must be asked to restore the saved point, which shows that
    // mapAnswer survived through the saved state.
    app.recreate();
    Host.settle(app.get());
    act(app.get(), "Nuevo reporte", "Elegir en el mapa");
    assertEquals("window.restorePoint(-34.61,-58.45)", shadowOf(Host.map(app.get())).getLastEvaluatedJavascript());
  }
}
