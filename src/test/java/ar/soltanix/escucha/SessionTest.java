/*
 * Checks that SessionVault's encrypted record reads back only under the scope and key it was saved
 * with. It checks that a newer SessionController makes older ones refuse work. It also checks that
 * a session's beforeOperation hook renews the token only near expiry and persists the rotated
 * refresh token.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.crypto.KeyGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SessionVault and SessionController rules; the controller's renewal runs against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private File file;

  @Before
  public void host() throws Exception {
    Host.install();
    file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "vault");
  }

  @Test
  public void vaultReadsBackOnlyUnderItsScopeAndKey() throws Exception {
    SessionVault.MemoryKeys keys = new SessionVault.MemoryKeys(KeyGenerator.getInstance("AES").generateKey());
    SessionVault vault = new SessionVault(file, keys, "scope-a");
    assertNull(vault.load());
    vault.save("u1", "r1", true);
    SessionVault.Record record = vault.load();
    assertEquals("u1 r1 true", record.uid + " " + record.refresh + " " + record.confirmed);
    String unreadable = "No pudimos recuperar la sesión protegida. Volvé a ingresar.";
    // The same file and key under another scope are refused as unreadable, and so is the original
    // vault once its key is invalidated.
    assertEquals(unreadable, CustomerClientTest.refused(() -> new SessionVault(file, keys, "scope-b").load()));
    keys.invalidate();
    assertEquals(unreadable, CustomerClientTest.refused(vault::load));
    assertEquals("No pudimos guardar la sesión de forma segura. Volvé a ingresar.",
        CustomerClientTest.refused(() -> vault.save("u1", "r 1", false)));
    vault.clear();
    assertNull(vault.load());
  }

  @Test
  public void aStaleControllerCannotAct() {
    SessionVault vault = new SessionVault(RuntimeEnvironment.getApplication(), "scope");
    CustomerClient client = new CustomerClient(CustomerClientTest.ORIGIN, "escucha-local-key", new HttpTransport());
    SessionController stale = new SessionController(client, vault);
    SessionController fresh = new SessionController(client, vault);
    CustomerClient.Session session = new CustomerClient.Session("u1", "t1", System.currentTimeMillis() + 600_000);
    String cancelled = "Operación cancelada. Volvé a abrir la app.";
    // Building the second controller already makes the first stale: restore and accept both fail
    // before the fresh one has done anything.
    assertEquals(cancelled, CustomerClientTest.refused(stale::restore));
    assertEquals(cancelled, CustomerClientTest.refused(() -> stale.accept(session, false)));
    fresh.accept(session, false);
    // Cancelling the stale controller leaves the session held by the fresh one usable; only the
    // fresh controller's cancel makes beforeOperation refuse.
    stale.cancel();
    session.beforeOperation.run();
    fresh.cancel();
    assertEquals(cancelled, CustomerClientTest.refused(session.beforeOperation));
  }

  @Test
  public void renewsOnlyInsideTheLastMinute() {
    CustomerClient client = new CustomerClient(CustomerClientTest.ORIGIN, "escucha-local-key", new HttpTransport());
    SessionController controller = new SessionController(client,
        new SessionVault(RuntimeEnvironment.getApplication(), "scope"));
    try {
      for (String lifetime : new String[] {"3600", "90"}) {
        // Sets the token lifetime the sign-in server hands out; the finally block clears it so
        // later tests get the default.
        System.setProperty("stubs.tokenSeconds", lifetime);
        CustomerClient.Session session = client.signIn("ana@soltanix.example", "ana-clave-2026");
        controller.accept(session, true);
        String token = session.token, refresh = session.refreshToken;
        session.beforeOperation.run();
        // A one-hour token is kept. A 90-second token is renewed: both tokens rotate, and the new
        // refresh token is written to the vault and read back through a new vault on the same
        // scope.
        if (lifetime.equals("3600")) assertEquals(token, session.token);
        else {
          assertNotEquals(token, session.token);
          assertNotEquals(refresh, session.refreshToken);
          assertEquals(session.refreshToken, new SessionVault(RuntimeEnvironment.getApplication(), "scope").load().refresh);
          assertTrue(session.expiresAt > System.currentTimeMillis());
        }
      }
    } finally {
      System.clearProperty("stubs.tokenSeconds");
    }
  }
}
