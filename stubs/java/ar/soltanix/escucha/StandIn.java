/*
 * Keeps every token, enrolment and ticket in memory only, so all of it is lost when the JVM ends;
 * only the first start() in a JVM builds the instance and listener, and each request is routed
 * under the instance lock, with any failure answered as a JSON error carrying the Failure status,
 * or 400.
 */
package ar.soltanix.escucha;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server on 127.0.0.1:443 (TLS, the key store that the build makes) for Firebase Auth, a
 * sign-in service; the Escucha API; and Georef. It works over stubs/data.json. Settings, read at
 * each request: stubs.tokenSeconds (token lifetime), stubs.googleAccount (the device's Google
 * account, empty for none), stubs.lostTicketAnswers (how many ticket answers are lost after the
 * ticket is stored).
 */
public final class StandIn {
  private static StandIn running;
  private final JSONObject data;
  private final Map<String, Object[]> idTokens = new HashMap<>();
  private final Map<String, String> refreshTokens = new HashMap<>();
  private final Set<String> enrolled = new HashSet<>();
  private final Map<String, JSONObject> tickets = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  private StandIn() throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
  }

  static synchronized void start() throws Exception {
    if (running != null) return;
    running = new StandIn();
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    try {
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
      server.createContext("/", running::handle);
      server.start();
    } catch (BindException another) {
      // Another sandbox of this JVM already serves.
    }
  }

  static StandIn get() { return running; }

  /** The device's Google account: its e-mail and a three-part token for that audience; null with none. */
  synchronized String[] googleToken(String audience) {
    try {
      JSONObject account = account("uid", System.getProperty("stubs.googleAccount", data.optString("googleAccount")));
      if (account == null || !account.has("google")) return null;
      Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
      JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
          .put("sub", account.getJSONObject("google").getString("sub")).put("email", account.getString("email"));
      // Unlike a real Google ID token, which is an RS256-signed JWT, this one declares alg none
      // and ends in random bytes, and signInWithIdp here reads only its middle part.
      return new String[] {account.getString("email"), base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8))
          + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "." + token()};
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static final class Failure extends Exception {
    final int status;

    Failure(int status, String code) { super(code); this.status = status; }
  }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    int status = 200;
    JSONObject answer;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (this) {
        answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
            params(exchange.getRequestURI().getRawQuery()), body,
            exchange.getRequestHeaders().getFirst("Authorization"));
      }
    } catch (Exception e) {
      status = e instanceof Failure ? ((Failure) e).status : 400;
      answer = error(status, e instanceof Failure ? e.getMessage() : "INVALID_ARGUMENT");
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * Firebase Auth error bodies also carry an errors array; this one has only code and message.
   */
  private static JSONObject error(int status, String code) {
    try {
      return new JSONObject().put("error", new JSONObject().put("code", status).put("message", code));
    } catch (Exception impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static Map<String, String> params(String raw) throws Exception {
    Map<String, String> values = new HashMap<>();
    if (raw != null)
      for (String pair : raw.split("&")) {
        int at = pair.indexOf('=');
        if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
      }
    return values;
  }

  private JSONObject route(String method, String path, Map<String, String> query, String body, String bearer) throws Exception {
    if (path.startsWith("/v1/")) {
      if (!data.getString("key").equals(query.get("key"))) throw new Failure(400, "API_KEY_INVALID");
      if (path.equals("/v1/token")) return refresh(params(body));
      JSONObject in = new JSONObject(body);
      switch (path) {
        case "/v1/accounts:signInWithPassword": {
          JSONObject account = account("email", in.optString("email"));
          if (in.optString("email").isEmpty()) throw new Failure(400, "MISSING_EMAIL");
          if (account == null || !in.optString("password").equals(account.optString("password", null)))
            throw new Failure(400, "INVALID_LOGIN_CREDENTIALS");
          return issue(account).put("email", account.getString("email")).put("registered", true);
        }
        case "/v1/accounts:lookup": {
          JSONObject account = account("uid", live(in.optString("idToken")));
          if (account == null) throw new Failure(400, "INVALID_ID_TOKEN");
          JSONObject user = new JSONObject().put("localId", account.getString("uid"))
              .put("email", account.getString("email")).put("emailVerified", account.getBoolean("emailVerified"));
          JSONObject google = account.optJSONObject("google");
          user.put("providerUserInfo", new JSONArray().put(google == null
              ? new JSONObject().put("providerId", "password").put("email", account.getString("email"))
              : new JSONObject().put("providerId", "google.com").put("displayName", google.getString("displayName"))
                  .put("photoUrl", google.getString("photoUrl"))));
          return new JSONObject().put("users", new JSONArray().put(user));
        }
        case "/v1/accounts:signInWithIdp": {
          Map<String, String> post = params(in.getString("postBody"));
          String[] parts = post.getOrDefault("id_token", "").split("\\.");
          JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
          JSONObject account = account("googleSub", claims.getString("sub"));
          if (parts.length != 3 || !"google.com".equals(post.get("providerId")) || account == null
              || !data.getString("googleClientId").equals(claims.getString("aud")))
            throw new Failure(400, "INVALID_IDP_RESPONSE");
          // An unknown Google sub is refused here and isNewUser is always false, whereas Firebase
          // Auth signs in a new Google user by creating the account.
          return issue(account).put("providerId", "google.com").put("isNewUser", false);
        }
        default:
          throw new Failure(404, "NOT_FOUND");
      }
    }
    if (path.equals("/georef/api/v2.0/ubicacion")) {
      double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
      // Real Georef also answers with provincia, municipio and ids; here only departamento.nombre
      // comes back, chosen by whether the point falls inside the data's partido polygon.
      return new JSONObject().put("ubicacion", new JSONObject().put("lat", lat).put("lon", lon).put("departamento",
          new JSONObject().put("nombre", inside(lat, lon) ? "Soltanix" : "Otro partido")));
    }
    if (path.startsWith("/api/")) return api(method, path, query, body, live(bearer == null ? "" : bearer.replaceFirst("^Bearer ", "")));
    throw new Failure(404, "NOT_FOUND");
  }

  private JSONObject api(String method, String path, Map<String, String> query, String body, String uid) throws Exception {
    if (uid == null) throw new Failure(401, "UNAUTHENTICATED");
    if (method.equals("POST") && path.equals("/api/enroll")) {
      if (!account("uid", uid).getBoolean("emailVerified")) throw new Failure(403, "EMAIL_NOT_VERIFIED");
      enrolled.add(uid);
      return new JSONObject().put("uid", uid).put("firebase_identity", "verified").put("canonical_customer", "ready")
          .put("ticket_submission", "requires_confirmation");
    }
    if (!enrolled.contains(uid)) throw new Failure(403, "NOT_A_CUSTOMER");
    JSONArray all = data.getJSONArray("cases"), own = new JSONArray();
    for (int i = all.length() - 1; i >= 0; i--)
      if (uid.equals(all.getJSONObject(i).getString("uid"))) own.put(all.getJSONObject(i));
    if (method.equals("GET") && path.equals("/api/cases")) {
      int page = Integer.parseInt(query.get("page")), size = data.getInt("pageSize");
      JSONArray rows = new JSONArray();
      for (int i = (page - 1) * size; i < Math.min(own.length(), page * size); i++) {
        JSONObject row = own.getJSONObject(i);
        rows.put(new JSONObject().put("id", row.getLong("id")).put("number", row.getString("number"))
            .put("topic", row.getString("topic")).put("state", row.getString("state")).put("created_at", row.getString("created_at")));
      }
      return new JSONObject().put("page", page).put("next_page", own.length() > page * size ? page + 1 : JSONObject.NULL)
          .put("cases", rows);
    }
    if (method.equals("GET") && path.matches("/api/cases/[0-9]{1,10}"))
      for (int i = 0; i < own.length(); i++)
        if (path.equals("/api/cases/" + own.getJSONObject(i).getLong("id")))
          return new JSONObject().put("case", new JSONObject(own.getJSONObject(i).toString()));
    if (method.equals("POST") && path.equals("/api/tickets")) {
      JSONObject in = new JSONObject(body);
      String key = uid + "/" + in.getString("request_id");
      if (in.length() != 5 || !in.getBoolean("confirmed") || !in.getString("request_id").matches("[0-9a-f]{32}"))
        throw new Failure(400, "INVALID_ARGUMENT");
      if (!tickets.containsKey(key)) {
        long id = all.getJSONObject(all.length() - 1).getLong("id") + 1;
        String description = in.getString("description").trim().split("\n")[0];
        JSONObject ticket = new JSONObject().put("id", id).put("number", String.format("2026%06d", id)).put("title",
            in.getString("topic") + ": " + description.substring(0, Math.min(80, description.length())));
        all.put(new JSONObject().put("id", id).put("uid", uid).put("number", ticket.get("number")).put("topic", in.getString("topic"))
            .put("state", "Recibido").put("created_at", OffsetDateTime.now(ZoneOffset.ofHours(-3)).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("description", in.getString("description")).put("location", in.getString("location")).put("replies", new JSONArray()));
        tickets.put(key, ticket);
      }
      int lost = Integer.getInteger("stubs.lostTicketAnswers", 0);
      if (lost > 0) {
        System.setProperty("stubs.lostTicketAnswers", Integer.toString(lost - 1));
        throw new Failure(503, "UNAVAILABLE");
      }
      return new JSONObject().put("status", "confirmed").put("ticket", tickets.get(key));
    }
    if (method.equals("GET") && path.startsWith("/api/tickets/"))
      for (Map.Entry<String, JSONObject> ticket : tickets.entrySet())
        if (ticket.getKey().startsWith(uid + "/") && path.equals("/api/tickets/" + ticket.getValue().getLong("id")))
          return new JSONObject().put("status", "confirmed").put("ticket", ticket.getValue());
    throw new Failure(404, "NOT_FOUND");
  }

  synchronized boolean inside(double lat, double lon) {
    JSONArray area = data.optJSONArray("partido");
    boolean in = false;
    for (int i = 0, j = area.length() - 1; i < area.length(); j = i++) {
      double ai = area.optJSONArray(i).optDouble(0), oi = area.optJSONArray(i).optDouble(1);
      double aj = area.optJSONArray(j).optDouble(0), oj = area.optJSONArray(j).optDouble(1);
      if ((oi > lon) != (oj > lon) && lat < (aj - ai) * (lon - oi) / (oj - oi) + ai) in = !in;
    }
    return in;
  }

  private JSONObject account(String field, String value) throws Exception {
    JSONArray accounts = data.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      String own = field.equals("googleSub")
          ? account.has("google") ? account.getJSONObject("google").getString("sub") : null
          : account.optString(field, null);
      if (value != null && value.equals(own)) return account;
    }
    return null;
  }

  /** The uid of a live id token, or null. */
  private String live(String token) {
    Object[] entry = idTokens.get(token);
    return entry == null || System.currentTimeMillis() >= (Long) entry[1] ? null : (String) entry[0];
  }

  private long lifetime() throws Exception {
    return Long.getLong("stubs.tokenSeconds", data.getLong("tokenSeconds"));
  }

  private String token() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private JSONObject issue(JSONObject account) throws Exception {
    // Firebase Auth issues signed JWTs as id tokens; these are random opaque strings, valid only
    // in this JVM's map, with their lifetime read again on each call.
    String uid = account.getString("uid"), id = token(), refresh = token();
    idTokens.put(id, new Object[] {uid, System.currentTimeMillis() + lifetime() * 1000});
    refreshTokens.put(refresh, uid);
    return new JSONObject().put("localId", uid).put("idToken", id).put("refreshToken", refresh)
        .put("expiresIn", Long.toString(lifetime()));
  }

  private JSONObject refresh(Map<String, String> form) throws Exception {
    String uid = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
    if (!"refresh_token".equals(form.get("grant_type")) || uid == null) throw new Failure(400, "INVALID_REFRESH_TOKEN");
    JSONObject login = issue(account("uid", uid));
    return new JSONObject().put("id_token", login.get("idToken")).put("refresh_token", login.get("refreshToken"))
        .put("expires_in", login.get("expiresIn")).put("user_id", uid)
        .put("project_id", "YOUR_FIREBASE_PROJECT_NUMBER").put("token_type", "Bearer");
  }
}
