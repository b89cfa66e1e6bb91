/*
 * Moves one ticket per scope through a journal. prepare stores a validated payload, submit sends
 * it and stores the receipt, refreshReceipt refetches it, and prepareNext replaces a finished
 * entry. The journal holds version 1, the scope, the payload and, once known, the receipt, and
 * state() revalidates all of it on every read. A static lock serializes journal access, but
 * network calls run outside it, so saveReceipt rechecks the request id before storing.
 */
package ar.soltanix.escucha;

import org.json.JSONObject;

/** Keeps each ticket payload and its receipt in a scoped local journal around submission. */
public final class TicketFlow {
  public interface Store {
    String read(String scope);

    void write(String scope, String json);
  }

  /**
   * Shared by all instances; being reentrant, it lets prepare, prepareNext and saveReceipt call
   * state() while holding it.
   */
  private static final Object LOCK = new Object();
  private final CustomerClient client;
  private final CustomerClient.Session session;
  private final Store store;
  private final String scope;

  public TicketFlow(CustomerClient client, CustomerClient.Session session, Store store) {
    this.client = client;
    this.session = session;
    this.store = store;
    this.scope = client.journalScope(session);
  }

  public JSONObject state() {
    synchronized (LOCK) {
      String raw = store.read(scope);
      if (raw == null) return null;
      try {
        JSONObject state = new JSONObject(raw);
        // Rejects a journal of another version or saved under a different scope.
        if (state.getInt("version") != 1 || !scope.equals(state.getString("scope")))
          throw new IllegalStateException();
        TicketDraft.validatePayload(state.getJSONObject("payload"));
        // The receipt is passed to CustomerClient.receipt wrapped as a confirmed response; any
        // exception there counts as corruption.
        if (state.has("receipt"))
          CustomerClient.receipt(
              new JSONObject().put("status", "confirmed").put("ticket", state.getJSONObject("receipt")),
              0);
        return state;
      } catch (Exception corruption) {
        // A parse or validation failure is never read as an empty journal, so prepare and submit
        // stay blocked.
        throw new IllegalStateException(
          "El registro local no pudo recuperarse. No crees otro envío ni borres los datos; consultá asistencia.");
      }
    }
  }

  public void prepare(JSONObject payload) {
    try {
      synchronized (LOCK) {
        if (state() != null)
            throw new IllegalStateException(
              "Ya existe un envío o comprobante. Retomalo desde tu cuenta.");
        TicketDraft.validatePayload(payload);
        save(
            new JSONObject()
                .put("version", 1)
                .put("scope", scope)
                .put("payload", new JSONObject(payload.toString())));
      }
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  private void save(JSONObject state) {
    String raw = state.toString();
    store.write(scope, raw);
    // The store must return exactly the string written, or the step fails.
    if (!raw.equals(store.read(scope)))
      throw new IllegalStateException(
          "No pudimos verificar el registro local. No se iniciará otro envío.");
  }

  public JSONObject submit() {
    try {
      JSONObject snapshot = state();
      if (snapshot == null) throw new IllegalStateException("Falta confirmar el reporte.");
      // An existing receipt is returned without resubmitting, so repeating submit after success
      // sends nothing.
      if (snapshot.has("receipt")) return snapshot.getJSONObject("receipt");
      JSONObject receipt =
          client.submitTicket(session, snapshot.getJSONObject("payload"));
      saveReceipt(snapshot, receipt);
      return receipt;
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  public JSONObject refreshReceipt() {
    try {
      JSONObject snapshot = state();
      if (snapshot == null || !snapshot.has("receipt"))
        throw new IllegalStateException("Todavía no hay comprobante confirmado.");
      JSONObject updated =
          client.ticketReceipt(session, snapshot.getJSONObject("receipt").getLong("id"));
      saveReceipt(snapshot, updated);
      return updated;
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  private void saveReceipt(JSONObject snapshot, JSONObject receipt) {
    try {
      synchronized (LOCK) {
        JSONObject current = state();
        // The journal must still hold the same request_id as the snapshot; otherwise the receipt
        // is refused rather than attached to a newer draft.
        if (current == null
            || !current.getJSONObject("payload")
                .getString("request_id")
                .equals(snapshot.getJSONObject("payload").getString("request_id")))
          throw new IllegalStateException(
              "Este comprobante pertenece a un envío anterior. Volvé a tu cuenta.");
        save(current.put("receipt", receipt));
      }
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  /** Starts a new draft only when the previous one already has a receipt. */
  public void prepareNext(JSONObject payload) {
    try {
      synchronized (LOCK) {
        JSONObject current = state();
        if (current == null) {
          prepare(payload);
          return;
        }
        // An entry without a receipt may still be in flight, so it cannot be replaced.
        if (!current.has("receipt"))
          throw new IllegalStateException(
              "Hay un envío sin resolver. Reintentá el mismo envío.");
        TicketDraft.validatePayload(payload);
        // Overwrites the finished entry and drops its receipt.
        save(
            new JSONObject()
                .put("version", 1)
                .put("scope", scope)
                .put("payload", new JSONObject(payload.toString())));
      }
    } catch (Exception e) {
      throw sneaky(e);
    }
  }

  /** Rethrows the exception unchanged, including checked ones, without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
    // Call sites infer T as an unchecked type, so the original exception, checked or not, is
    // thrown as is; throw sneaky(e) lets the compiler see the branch end.
    throw (T) thrown;
  }
}
