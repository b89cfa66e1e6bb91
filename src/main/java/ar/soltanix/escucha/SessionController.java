/*
 * Holds the signed-in customer session and its remembered copy, and lets only the newest
 * controller generation change them. Construction, accept and the current controller's logout each
 * take a new value from the static counter. A controller acts only while its epoch equals that
 * counter, so a newer controller makes older ones stale. restore and renew run their network
 * refresh outside the lock. They then recheck the generation before saving rotated tokens or
 * adopting results, so work from a stale generation ends in an IllegalStateException.
 */
package ar.soltanix.escucha;

final class SessionController {
  /** Guards the shared generation counter and the session state. */
  private static final Object LOCK = new Object();
  /** Shared generation counter; a controller's work stays valid only while its epoch equals it. */
  private static long serial;
  private final CustomerClient client;
  private final SessionVault vault;
  /**
   * Session adopted by accept or restore; renew refuses any other session object.
   */
  private CustomerClient.Session current;
  private boolean confirmed;
  /**
   * While false, rotated tokens and confirmation stay in memory and never reach the vault.
   */
  private boolean remembered;
  private long epoch;

  SessionController(CustomerClient client, SessionVault vault) {
    this.client = client;
    this.vault = vault;
    synchronized (LOCK) {
      // Each ++serial yields a unique value, so at most one controller's epoch matches serial at a
      // time.
      epoch = ++serial;
    }
  }

  /** Reads the current generation's presentation state inside the session lock. */
  boolean confirmed() {
    synchronized (LOCK) {
      return epoch == serial && confirmed;
    }
  }

  CustomerClient.Session restore() {
    // Snapshot the generation and saved record under the lock; the refresh runs outside it.
    final long started;
    final SessionVault.Record saved;
    synchronized (LOCK) {
      requireEpoch(epoch);
      started = epoch;
      saved = vault.load();
    }
    // No saved record means nothing to restore and no network call.
    if (saved == null) return null;
    final CustomerClient.Session restored =
        client.refresh(
            saved.uid,
            saved.refresh,
            rotated -> {
              synchronized (LOCK) {
                // The rotated token is written back with the stored confirmed flag only while the
                // generation is unchanged.
                requireEpoch(started);
                vault.save(saved.uid, rotated, saved.confirmed);
              }
            });
    synchronized (LOCK) {
      requireEpoch(started);
    }
    // For a confirmed record, one list call is made before adoption; if it throws, nothing is
    // adopted.
    if (saved.confirmed) client.list(restored, 1);
    synchronized (LOCK) {
      requireEpoch(started);
      current = restored;
      remembered = true;
      confirmed = saved.confirmed;
      restored.beforeOperation = () -> renew(restored);
      return restored;
    }
  }

  void accept(CustomerClient.Session session, boolean remember) {
    synchronized (LOCK) {
      requireEpoch(epoch);
      // Revoke all previously adopted refresh-rotation callbacks atomically.
      epoch = ++serial;
      current = null;
      confirmed = false;
      remembered = false;
      session.beforeOperation = () -> renew(session);
      // A remembered session starts unconfirmed in the vault; markConfirmed flips the flag.
      if (remember) vault.save(session.uid, session.refreshToken, false);
      else vault.clear();
      current = session;
      remembered = remember;
    }
  }

  void renew(CustomerClient.Session session) {
    final long started;
    final String refresh;
    synchronized (LOCK) {
      requireEpoch(epoch);
      if (current != session)
        throw new SecurityException("Sesión cerrada. Volvé a ingresar.");
      // Skips the refresh while over a minute remains: with now 1,000,000 ms and expiresAt
      // 1,070,000, 1,060,000 < 1,070,000, so it returns early.
      if (System.currentTimeMillis() + 60_000 < session.expiresAt) return;
      started = epoch;
      refresh = session.refreshToken;
    }
    CustomerClient.Session fresh =
        client.refresh(
            session.uid,
            refresh,
            rotated -> {
              synchronized (LOCK) {
                requireEpoch(started);
                if (remembered) vault.save(session.uid, rotated, confirmed);
                session.refreshToken = rotated;
              }
            });
    synchronized (LOCK) {
      requireEpoch(started);
      // Updates the same session object that callers hold, and only if the generation survived the
      // call.
      session.refreshToken = fresh.refreshToken;
      session.token = fresh.token;
      session.expiresAt = fresh.expiresAt;
    }
  }

  void markConfirmed() {
    synchronized (LOCK) {
      requireEpoch(epoch);
      if (current == null) throw new SecurityException("Sesión cerrada.");
      // Saving first means confirmed stays false if vault.save throws.
      if (remembered) vault.save(current.uid, current.refreshToken, true);
      confirmed = true;
    }
  }

  void cancel() {
    synchronized (LOCK) {
      // Advancing serial only when current retires this controller without affecting a newer one;
      // epoch -1 fails every later requireEpoch.
      if (epoch == serial) ++serial;
      epoch = -1;
      current = null;
    }
  }

  private void requireEpoch(long started) {
    // The snapshot must match this controller's epoch, and that epoch must still be the newest.
    if (started != epoch || started != serial)
      throw new IllegalStateException("Operación cancelada. Volvé a abrir la app.");
  }

  void logout() {
    synchronized (LOCK) {
      current = null;
      confirmed = false;
      remembered = false;
      // Only the current generation clears the vault; a stale controller just drops its in-memory
      // state.
      if (epoch == serial) {
        epoch = ++serial;
        vault.clear();
      }
    }
  }
}
