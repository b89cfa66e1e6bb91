package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TicketDraft, TicketFlow, TicketJournal and CustomerClient.receipt rules. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
  static final String TICKET = "{status:'confirmed',ticket:{id:7,number:'2026000007',title:'Agua: pérdida'}}";

  static String payloadRefused(String change) throws Exception {
    JSONObject payload = TicketDraft.confirmed("Agua", "Pérdida", "");
    JSONObject changes = new JSONObject(change);
    for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
      String key = keys.next();
      payload.put(key, changes.get(key));
    }
    return CustomerClientTest.refused(() -> TicketDraft.validatePayload(payload));
  }

  @Test
  public void payloadKeepsToItsFiveCheckedFields() throws Exception {
    String refused = "Revisá el tema, descripción (1–3000 caracteres) y referencia (hasta 700), sin caracteres de control.";
    for (String change : new String[] {"{extra:1}", "{confirmed:'true'}", "{request_id:'" + "A".repeat(32) + "'}",
        "{topic:'Ruidos'}", "{description:' \\n '}", "{description:'" + "x".repeat(3001) + "'}", "{description:'a\\u0000'}",
        "{location:'" + "x".repeat(701) + "'}", "{location:'\\ud800'}"})
      assertEquals(change, refused, payloadRefused(change));
    TicketDraft.validatePayload(TicketDraft.confirmed("Otro tema", "á".repeat(3000), "x".repeat(700)));
    TicketDraft.validatePayload(TicketDraft.confirmed("Agua", "\uD83D\uDCA7".repeat(3000), ""));
  }

  @Test
  public void receiptAcceptsOnlyAConfirmedIntegerTicket() throws Exception {
    assertEquals(7, CustomerClient.receipt(new JSONObject(TICKET), 7).getLong("id"));
    for (String wrong : new String[] {TICKET.replace("confirmed", "pending"), TICKET.replace("7,", "'7',"),
        TICKET.replace("7,", "7.5,"), TICKET.replace("'2026000007'", "'N7'"), TICKET.replace("'Agua: pérdida'", "'" + "t".repeat(201) + "'")})
      assertEquals(wrong, RECEIPT_REFUSED, receiptRefused(wrong, 0));
    assertEquals(RECEIPT_REFUSED, receiptRefused(TICKET, 8));
  }

  static final String RECEIPT_REFUSED = "No se confirmó el reporte. Conservá el envío para reintentar con la misma referencia.";

  static String receiptRefused(String response, long expectedId) throws Exception {
    JSONObject parsed = new JSONObject(response);
    return CustomerClientTest.refused(() -> CustomerClient.receipt(parsed, expectedId));
  }

  @Test
  public void flowRefusesASecondDraftACorruptJournalAndAReceiptForAReplacedDraft() throws Exception {
    Map<String, String> journal = new HashMap<>();
    TicketFlow.Store store = new TicketFlow.Store() {
      @Override public String read(String scope) { return journal.get(scope); }
      @Override public void write(String scope, String json) { journal.put(scope, json); }
    };
    String[] answer = {TICKET};
    CustomerClient.Session session = new CustomerClient.Session("u1", "t1", System.currentTimeMillis() + 600_000);
    TicketFlow flow = new TicketFlow(CustomerClientTest.answering(answer), session, store);
    flow.prepare(TicketDraft.confirmed("Agua", "Pérdida", ""));
    assertEquals("Ya existe un envío o comprobante. Retomalo desde tu cuenta.",
        CustomerClientTest.refused(() -> flow.prepare(TicketDraft.confirmed("Agua", "Otra", ""))));
    assertEquals("Hay un envío sin resolver. Reintentá el mismo envío.",
        CustomerClientTest.refused(() -> flow.prepareNext(TicketDraft.confirmed("Agua", "Otra", ""))));
    assertEquals("2026000007", flow.submit().getString("number"));
    flow.prepareNext(TicketDraft.confirmed("Calles", "Bache", ""));
    String scope = journal.keySet().iterator().next();
    String replaced = journal.get(scope).replaceAll("\"request_id\":\"[0-9a-f]+\"", "\"request_id\":\"" + "0".repeat(32) + "\"");
    TicketFlow replacing = new TicketFlow(new CustomerClient(CustomerClientTest.ORIGIN, "escucha-local-key", request -> {
      journal.put(scope, replaced);
      try {
        return new JSONObject(TICKET);
      } catch (org.json.JSONException e) {
        throw new AssertionError(e);
      }
    }), session, store);
    assertEquals("Este comprobante pertenece a un envío anterior. Volvé a tu cuenta.", CustomerClientTest.refused(replacing::submit));
    journal.put(scope, "{\"version\":1,\"scope\":\"otro\"}");
    String corrupt = "El registro local no pudo recuperarse. No crees otro envío ni borres los datos; consultá asistencia.";
    assertEquals(corrupt, CustomerClientTest.refused(flow::state));
    assertEquals(corrupt, CustomerClientTest.refused(() -> flow.prepareNext(TicketDraft.confirmed("Agua", "Otra", ""))));
  }

  @Test
  public void journalKeepsOneFilePerScopeAndRefusesAnOversizedOne() {
    TicketJournal journal = new TicketJournal(RuntimeEnvironment.getApplication());
    assertNull(journal.read("a"));
    journal.write("a", "{\"x\":1}");
    journal.write("b", "{\"x\":2}");
    assertEquals("{\"x\":1}", journal.read("a"));
    assertEquals("No pudimos leer o guardar el registro local. No borres los datos ni reinstales; consultá asistencia.",
        CustomerClientTest.refused(() -> journal.write("a", "x".repeat(64 * 1024 + 1))));
  }
}
