/*
 * Gives HttpTransport a connection factory whose HTTPS connection returns a fixed status, error
 * body and HTML content type without touching the network. It then checks the user message each
 * status produces for a given URL.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;

public class HttpTransportTest {
  /**
   * Returns accepted when apply does not throw, and otherwise the refusal message.
   */
  static String failure(String url, int status, String errorBody) throws Exception {
    HttpTransport transport = new HttpTransport(address -> new HttpsURLConnection(address) {
      @Override public int getResponseCode() { return status; }
      @Override public InputStream getErrorStream() { return new ByteArrayInputStream(errorBody.getBytes(StandardCharsets.UTF_8)); }
      @Override public String getContentType() { return "text/html"; }
      @Override public String getCipherSuite() { return null; }
      @Override public Certificate[] getLocalCertificates() { return null; }
      @Override public Certificate[] getServerCertificates() { return null; }
      @Override public void disconnect() { }
      @Override public boolean usingProxy() { return false; }
      @Override public void connect() { }
    });
    try {
      transport.apply(new JSONObject().put("url", url).put("method", "GET"));
      return "accepted";
    } catch (RuntimeException e) {
      return e.getMessage();
    }
  }

  @Test
  public void mapsEachStatusToItsMessage() throws Exception {
    String api = "https://api.soltanix.example/api/";
    assertEquals("Acceso denegado. Revisá tu cuenta e iniciá sesión nuevamente.", failure(api + "cases", 401, ""));
    assertEquals("Acceso denegado. Revisá tu cuenta e iniciá sesión nuevamente.", failure(api + "cases", 403, ""));
    assertEquals("Caso o servicio no disponible para esta cuenta.", failure(api + "cases/9", 404, ""));
    // The same 409 status yields a different message for the tickets path and for the enroll path.
    assertEquals("Reporte sin confirmar. Conservá y reintentá el mismo envío; si persiste, consultá asistencia con la referencia.",
        failure(api + "tickets", 409, ""));
    assertEquals("Alta no confirmada: correo en conflicto. Consultá asistencia.", failure(api + "enroll", 409, ""));
    // An INVALID_REFRESH_TOKEN error is read as an ended session only on the token endpoint; the
    // same body from the API is treated as a generic failure.
    assertEquals("Tu sesión ya no es válida. Volvé a ingresar.", failure("https://securetoken.googleapis.com/v1/token",
        400, "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}"));
    assertEquals("Servicio no disponible. No se confirmó la operación; reintentá más tarde.", failure(api + "enroll", 400,
        "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}"));
    // A redirect status also counts as a service failure.
    assertEquals("Servicio no disponible. No se confirmó la operación; reintentá más tarde.", failure(api + "cases", 302, ""));
    // Even a 200 from this connection, and any plain http URL, end in the secure-connection
    // message.
    assertEquals("No pudimos completar la conexión segura. Revisá Internet y reintentá.", failure(api + "cases", 200, ""));
    assertEquals("No pudimos completar la conexión segura. Revisá Internet y reintentá.",
        failure("http://api.soltanix.example/api/cases", 200, ""));
  }
}
