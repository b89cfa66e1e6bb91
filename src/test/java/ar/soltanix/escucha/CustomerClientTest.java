package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CustomerClientTest {
  static final String ORIGIN = "https://api.soltanix.example";

  static JSONObject json(String text) throws Exception {
    return new JSONObject(text);
  }

  static String refused(Runnable call) {
    try {
      call.run();
    } catch (RuntimeException e) {
      return e.getMessage();
    }
    fail("accepted");
    return null;
  }

  static String sessionRefused(String login, String lookup) {
    return refused(() -> {
      try {
        CustomerClient.verifiedSession(json(login), json(lookup));
      } catch (Exception e) {
        throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
      }
    });
  }

  @Test
  public void verifiedSessionAcceptsOneVerifiedUserAndRefusesTheRest() throws Exception {
    String login = "{localId:'u1',idToken:'t1',refreshToken:'r1',expiresIn:'3600'}";
    CustomerClient.Session session = CustomerClient.verifiedSession(json(login), json(
        "{users:[{localId:'u1',email:'a@b.example',emailVerified:true,providerUserInfo:"
            + "[{providerId:'password'},{providerId:'google.com',displayName:'Ana\\u0007 ',photoUrl:'https://p'}]}]}"));
    assertEquals("Ana", session.displayName);
    assertTrue(Math.abs(session.expiresAt - System.currentTimeMillis() - 3_300_000L) < 5_000);
    String user = "{users:[{localId:'u1',emailVerified:true}]}";
    assertEquals("Identidad ambigua.", sessionRefused(login, "{users:[]}"));
    assertEquals("Identidad ambigua.", sessionRefused(login, "{users:[{localId:'u1'},{localId:'u1'}]}"));
    assertEquals("Sesión inválida.", sessionRefused("{idToken:'t1',expiresIn:'3600'}", user));
    assertTrue(sessionRefused(login, "{users:[{localId:'u1',emailVerified:false}]}").startsWith("Necesitás un correo verificado"));
    assertTrue(sessionRefused(login, "{users:[{localId:'u1',emailVerified:true,disabled:true}]}").startsWith("Necesitás"));
    assertTrue(sessionRefused(login, "{users:[{localId:'u2',emailVerified:true}]}").startsWith("Necesitás"));
    assertEquals("Sesión vencida.", sessionRefused(login.replace("3600", "60"), user));
    assertEquals("Vencimiento inválido.", sessionRefused(login.replace("3600", "1e3"), user));
  }

  @Test
  public void refreshRefusesBadTokensAndForeignAnswersBeforeRotating() throws Exception {
    List<String> rotated = new ArrayList<>();
    Function<JSONObject, JSONObject> answer = request -> {
      try {
        if (request.getString("url").contains("lookup"))
          return json("{users:[{localId:'u1',emailVerified:true}]}");
        return json("{id_token:'t2',refresh_token:'r2',expires_in:'3600',user_id:'u1',"
            + "project_id:'YOUR_FIREBASE_PROJECT_NUMBER',token_type:'Bearer'}");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    };
    CustomerClient client = new CustomerClient(ORIGIN, "escucha-local-key", answer);
    assertEquals("Sesión inválida. Volvé a ingresar.", refused(() -> client.refresh("u1", "r 1", rotated::add)));
    assertEquals("No se confirmó la identidad de la sesión.", refused(() -> client.refresh("u9", "r1", rotated::add)));
    assertTrue(rotated.isEmpty());
    CustomerClient missing = new CustomerClient(ORIGIN, "escucha-local-key", request -> new JSONObject());
    assertEquals("Respuesta de sesión inválida.", refused(() -> missing.refresh("u1", "r1", rotated::add)));
    assertEquals("t2", client.refresh("u1", "r1", rotated::add).token);
    assertEquals(List.of("r2"), rotated);
    assertEquals("Falta configuración pública Firebase.",
        refused(() -> new CustomerClient(ORIGIN, "key with spaces", answer)));
  }

  /** A client whose server answers whatever answer[0] holds. */
  static CustomerClient answering(String[] answer) {
    return new CustomerClient(ORIGIN, "escucha-local-key", request -> {
      try {
        return json(answer[0]);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  public void listDetailAndEnrollRefuseAnswersThatDoNotFit() throws Exception {
    String[] answer = {""};
    CustomerClient client = answering(answer);
    CustomerClient.Session session = new CustomerClient.Session("u1", "t1", System.currentTimeMillis() + 600_000);
    String invalid = "Respuesta inválida del servidor.";
    String row = "{id:1,number:'12',topic:'Agua',state:'Recibido',created_at:'2026-12-01',uid:'u1'}";
    for (String wrong : new String[] {"{page:2,next_page:null,cases:[]}", "{page:1,next_page:3,cases:[]}",
        "{page:1,next_page:null,cases:[" + row.replace("'12'", "'12a'") + "]}"}) {
      answer[0] = wrong;
      assertEquals(wrong, invalid, refused(() -> client.list(session, 1)));
    }
    assertEquals("Página inválida.", refused(() -> client.list(session, 0)));
    answer[0] = "{page:1,next_page:2,cases:[" + row + "]}";
    assertEquals("{\"id\":1,\"number\":\"12\",\"topic\":\"Agua\",\"state\":\"Recibido\",\"created_at\":\"2026-12-01\"}",
        client.list(session, 1).getJSONArray("cases").get(0).toString());
    answer[0] = "{case:" + row.replace("}", ",description:null,replies:[{body:'b',created_at:'c',author:'x'}]}") + "}";
    JSONObject card = client.detail(session, 1);
    assertTrue(card.isNull("description"));
    assertEquals("[{\"body\":\"b\",\"created_at\":\"c\"}]", card.getJSONArray("replies").toString());
    assertEquals(invalid, refused(() -> client.detail(session, 2)));
    String enrolled = "{uid:'u1',firebase_identity:'verified',canonical_customer:'ready',ticket_submission:'requires_confirmation'}";
    answer[0] = enrolled;
    client.enroll(session);
    for (String wrong : new String[] {enrolled.replace("'u1'", "'u2'"), enrolled.replace("'ready'", "'pending'")}) {
      answer[0] = wrong;
      assertEquals("El servidor no confirmó tu alta Customer.", refused(() -> client.enroll(session)));
    }
    session.expiresAt = System.currentTimeMillis();
    assertEquals("Tu sesión venció. Volvé a ingresar.", refused(() -> client.enroll(session)));
  }
}
