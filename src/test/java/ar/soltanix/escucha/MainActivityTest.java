package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

  static ActivityController<MainActivity> start() throws Exception {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    Host.settle(app.get());
    return app;
  }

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
    for (String shown : new String[] {"Correo electrónico: \n", "Contraseña: \n", "( ) Recordarme\n", "[Ingresar]\n",
        "[Ingresar con Google]"})
      assertTrue(screen, screen.contains(shown));
  }

  @Test
  public void rememberedSignInIsRestoredAtTheNextStartUntilSignOut() throws Exception {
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
    assertTrue(screen(app).startsWith("Necesitás un correo verificado."));
    act(app.get(), "Contraseña=otra", "Ingresar");
    assertTrue(screen(app).startsWith("Servicio no disponible."));
    act(app.get(), "Correo electrónico=", "Ingresar");
    assertEquals(1, screen(app).split("Servicio no disponible.").length - 1);
  }

  @Test
  public void googleSignInShowsTheAccountsNameAndAFailedRequestItsDiagnostic() throws Exception {
    ActivityController<MainActivity> app = start();
    act(app.get(), "Ingresar con Google");
    assertTrue(screen(app), screen(app).startsWith("Marta Gómez\nmarta@soltanix.example\n[Cerrar sesión]"));
    act(app.get(), "Cerrar sesión");
    System.setProperty("stubs.googleAccount", "");
    try {
      act(app.get(), "Ingresar con Google");
    } finally {
      System.clearProperty("stubs.googleAccount");
    }
    assertTrue(screen(app), screen(app).startsWith(GoogleDiagnostic.explanation("no_credential") + "\n"));
    assertTrue(screen(app).contains("Tipo: NoCredentialException."));
  }
}
