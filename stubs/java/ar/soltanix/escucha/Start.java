/*
 * Runs MainActivity under Robolectric from an action script, settling and printing the screen
 * after each action; a malformed action prints its message and the run goes on.
 */
package ar.soltanix.escucha;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, run by stubs/start: MainActivity under Robolectric with the stand-ins, applying the
 * actions in the file that stubs/start writes and printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
  @Test
  public void start() throws Exception {
    Host.install();
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    Host.settle(app.get());
    System.out.println(Host.screen(app.get()));
    for (String action : Files.readAllLines(Paths.get(System.getProperty("start.args")))) {
      System.out.println("> " + action);
      try {
        if (action.startsWith("type ") && action.contains("="))
          Host.type(app.get(), action.substring(5, action.indexOf('=')), action.substring(action.indexOf('=') + 1));
        else if (action.startsWith("tap ")) Host.tap(app.get(), action.substring(4));
        else if (action.matches("(fix|map) -?[0-9.]+,-?[0-9.]+")) {
          String[] at = action.substring(4).split(",");
          if (action.startsWith("fix")) Host.fix(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
          else Host.tapMap(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
        } else if (action.equals("restart")) {
          app.pause().stop().destroy();
          app = Robolectric.buildActivity(MainActivity.class).setup();
        } else throw new IllegalArgumentException("Acción desconocida. Usá: type PISTA=TEXTO, tap TEXTO, fix LAT,LON, map LAT,LON o restart.");
      } catch (IllegalArgumentException e) {
        System.out.println(e.getMessage());
      }
      Host.settle(app.get());
      System.out.println(Host.screen(app.get()));
    }
  }
}
