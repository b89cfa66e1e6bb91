/*
 * Talks to Firebase identity endpoints and a customer-support API through an injected transport
 * function. The transport takes a request described as a JSON object (url, method, and a body,
 * form or bearer) and returns the parsed JSON reply. Password sign-in, Google sign-in and refresh
 * each get a login result, then call lookup, and verifiedSession checks both to build the Session.
 * Ticket, enroll, list and detail calls go through api, which needs a live Session, and each reply
 * is checked field by field and copied into a new object holding only the checked fields.
 */
package ar.soltanix.escucha;

import java.util.function.Consumer;
import java.util.function.Function;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerClient {
    /**
     * Origin of the support API, checked by EndpointConfig.require; api appends request paths to
     * it directly.
     */
    private final String origin;
    private final String firebaseKey;
    private final Function<JSONObject, JSONObject> transport;

    /**
     * Fails with IllegalStateException on a non-public origin or on a key outside 1–200 letters,
     * digits, underscores and hyphens; the key is later pasted unencoded into query strings, where
     * these characters need no escaping.
     */
    public CustomerClient(String origin, String firebaseKey, Function<JSONObject, JSONObject> transport) {
        this.origin = EndpointConfig.require(origin);
        if (!firebaseKey.matches("[A-Za-z0-9_-]{1,200}"))
            throw new IllegalStateException("Falta configuración pública Firebase.");
        this.firebaseKey = firebaseKey;
        this.transport = transport;
    }

    @SneakyThrows
    private JSONObject firebase(String action, JSONObject body) {
        return this.transport.apply(new JSONObject().put("url",
                "https://identitytoolkit.googleapis.com/v1/accounts:" + action + "?key=" + this.firebaseKey)
                .put("method", "POST").put("body", body));
    }

    @SneakyThrows
    public Session signIn(String email, String password) {
        JSONObject login = firebase("signInWithPassword",
                new JSONObject().put("email", email).put("password", password).put("returnSecureToken", true));
        return verifiedSession(login, firebase("lookup", new JSONObject().put("idToken", login.getString("idToken"))));
    }

    @SneakyThrows
    public Session signInGoogle(String googleIdToken) {
        // Rejects anything not shaped as three dot-separated base64url segments, or longer than
        // 8192 characters, before any request; the token goes unencoded into postBody, so only
        // these characters get through.
        if (googleIdToken == null || !googleIdToken.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                || googleIdToken.length() > 8192)
            throw new SecurityException("Credencial Google inválida. Volvé a seleccionar tu cuenta.");
        JSONObject login = firebase("signInWithIdp",
                new JSONObject().put("postBody", "id_token=" + googleIdToken + "&providerId=google.com")
                        .put("requestUri", "https://auth-portal.example")
                        .put("returnSecureToken", true).put("returnIdpCredential", false));
        // The reply must name google.com as provider, carry isNewUser only as a boolean and
        // needConfirmation only as false, and hold no MFA, pending-token or error field; any other
        // shape ends sign-in without a session.
        if (!"google.com".equals(login.opt("providerId"))
                || login.has("isNewUser") && !(login.opt("isNewUser") instanceof Boolean)
                || login.has("needConfirmation") && !Boolean.FALSE.equals(login.opt("needConfirmation"))
                || login.has("mfaPendingCredential") || login.has("pendingToken") || login.has("errorMessage"))
            throw new SecurityException(
                    "No se confirmó el acceso con Google. Reintentá con el método de acceso de tu cuenta; no se habilitó tu perfil de atención.");
        return verifiedSession(login,
                firebase("lookup", new JSONObject().put("idToken", login.getString("idToken"))));
    }

    /**
     * Overload whose rotation callback ignores the new refresh token.
     */
    public Session refresh(String uid, String refreshToken) {
        return refresh(uid, refreshToken, token -> {
        });
    }

    /**
     * Exchanges the refresh token at the secure token endpoint as a form post, then rebuilds a
     * login object with the signIn field names so verifiedSession checks it like a fresh sign-in.
     * The reply must be for this uid, match the fixed expected project_id and be a Bearer token.
     */
    @SneakyThrows
    public Session refresh(String uid, String refreshToken, Consumer<String> rotation) {
        if (uid == null || uid.isEmpty() || refreshToken == null || !refreshToken.matches("[A-Za-z0-9._~-]{1,8192}"))
            throw new SecurityException("Sesión inválida. Volvé a ingresar.");
        JSONObject result = this.transport.apply(new JSONObject()
                .put("url", "https://securetoken.googleapis.com/v1/token?key=" + this.firebaseKey)
                .put("method", "POST")
                .put("form", "grant_type=refresh_token&refresh_token=" + refreshToken));
        // All four fields must be JSON strings; a numeric expires_in fails here.
        for (String field : new String[]{"id_token", "refresh_token", "expires_in", "user_id"})
            if (!(result.opt(field) instanceof String))
                throw new SecurityException("Respuesta de sesión inválida.");
        if (!uid.equals(result.opt("user_id")) || !"YOUR_FIREBASE_PROJECT_NUMBER".equals(result.opt("project_id"))
                || !"Bearer".equals(result.opt("token_type")))
            throw new SecurityException("No se confirmó la identidad de la sesión.");
        // Maps the token endpoint's snake_case names to the localId, idToken, refreshToken and
        // expiresIn names that verifiedSession reads.
        JSONObject login = new JSONObject().put("localId", result.get("user_id"))
                .put("idToken", result.get("id_token")).put("refreshToken", result.get("refresh_token"))
                .put("expiresIn", result.get("expires_in"));
        if (!result.getString("refresh_token").matches("[A-Za-z0-9._~-]{1,8192}")
                || !result.getString("id_token").matches("[A-Za-z0-9._~-]{1,8192}")
                || !result.getString("expires_in").matches("[0-9]{1,5}"))
            throw new SecurityException("Respuesta de sesión inválida.");
        // The caller gets the new refresh token as soon as its format passes, before lookup runs,
        // so it holds the rotated value even if the later verification throws.
        rotation.accept(result.getString("refresh_token"));
        return verifiedSession(login,
                firebase("lookup", new JSONObject().put("idToken", login.get("idToken"))));
    }

    /**
     * Runs the session's beforeOperation hook first, so a hook that renews token or expiresAt is
     * what the expiry check and the bearer header see; a null session is reported as expired.
     */
    @SneakyThrows
    private JSONObject api(Session session, String method, String path, JSONObject body) {
        if (session != null)
            session.beforeOperation.run();
        if (session == null || System.currentTimeMillis() >= session.expiresAt)
            throw new SecurityException("Tu sesión venció. Volvé a ingresar.");
        JSONObject request = new JSONObject().put("url", this.origin + path).put("method", method).put("bearer",
                session.token);
        if (body != null)
            request.put("body", body);
        return this.transport.apply(request);
    }

    /**
     * Returns a JSON array string of origin, API key and uid, so it differs whenever any of the
     * three differs.
     */
    String journalScope(Session session) {
        return new JSONArray().put(this.origin).put(this.firebaseKey).put(session.uid).toString();
    }

    /**
     * Validates the payload locally, posts it, and accepts any positive ticket id in the reply
     * because expectedId is 0.
     */
    public JSONObject submitTicket(Session session, JSONObject payload) {
        TicketDraft.validatePayload(payload);
        return receipt(api(session, "POST", "/api/tickets", payload), 0L);
    }

    /**
     * Ids run from 1 to 9,999,999,999, the range receipt also enforces, and the reply must carry
     * this exact id.
     */
    public JSONObject ticketReceipt(Session session, long id) {
        if (id <= 0 || id > 9_999_999_999L)
            throw new IllegalArgumentException("Comprobante inválido.");
        return receipt(api(session, "GET", "/api/tickets/" + id, null), id);
    }

    /**
     * Any problem (missing key, wrong type or failed rule) is caught and rethrown as one
     * IllegalStateException asking the user to keep the submission for retry. Status must be
     * confirmed, the id an integral JSON number (a string "5" fails even though getLong would
     * parse it), number 1–32 digits and title at most 200 code points; expectedId 0 skips the id
     * match.
     */
    static JSONObject receipt(JSONObject response, long expectedId) {
        try {
            JSONObject raw = response.getJSONObject("ticket");
            Object idValue = raw.get("id");
            long id = raw.getLong("id");
            if (!"confirmed".equals(response.get("status")) || !(idValue instanceof Integer || idValue instanceof Long)
                    || id <= 0 || id > 9_999_999_999L || expectedId != 0L && id != expectedId
                    || !(raw.get("number") instanceof String) || !(raw.get("title") instanceof String)
                    || !raw.getString("number").matches("[0-9]{1,32}")
                    || raw.getString("title").codePointCount(0, raw.getString("title").length()) > 200)
                throw new IllegalStateException();
            return new JSONObject().put("id", id).put("number", raw.getString("number"))
                    .put("title", raw.getString("title"));
        } catch (Exception ignored) {
            throw new IllegalStateException(
                    "No se confirmó el reporte. Conservá el envío para reintentar con la misma referencia.");
        }
    }

    /**
     * Returns normally only when the reply echoes this session's uid and the three expected
     * states; optString turns a missing key into an empty string, so an absent field also fails.
     */
    public void enroll(Session session) {
        JSONObject response = api(session, "POST", "/api/enroll", new JSONObject());
        if (!session.uid.equals(response.optString("uid")) || !"verified".equals(response.optString("firebase_identity"))
                || !"ready".equals(response.optString("canonical_customer"))
                || !"requires_confirmation".equals(response.optString("ticket_submission")))
            throw new SecurityException("El servidor no confirmó tu alta Customer.");
    }

    @SneakyThrows
    public JSONObject list(Session session, int page) {
        // The reply must report the same page and a next_page that is null or page plus one: for
        // page 3 only null or 4 passes.
        if (page < 1 || page > 100_000)
            throw new IllegalArgumentException("Página inválida.");
        JSONObject response = api(session, "GET", "/api/cases?page=" + page, null);
        if (response.getInt("page") != page
                || !response.isNull("next_page") && response.getInt("next_page") != page + 1)
            throw new SecurityException("Respuesta inválida del servidor.");
        JSONArray raw = response.getJSONArray("cases");
        JSONArray cases = new JSONArray();
        // publicRow reduces each row to id, number, topic, state and created_at, dropping any
        // other server fields.
        for (int i = 0; i < raw.length(); i++)
            cases.put(publicRow(raw.getJSONObject(i)));
        return new JSONObject().put("cases", cases).put("page", page).put("next_page", response.get("next_page"));
    }

    @SneakyThrows
    public JSONObject detail(Session session, long id) {
        if (id <= 0)
            throw new IllegalArgumentException("Caso inválido.");
        JSONObject raw = api(session, "GET", "/api/cases/" + id, null).getJSONObject("case");
        JSONObject card = publicRow(raw);
        // publicRow has already checked the id, and here it must also equal the requested one.
        if (card.getLong("id") != id)
            throw new SecurityException("Respuesta inválida del servidor.");
        // A null description stays JSON null instead of failing getString.
        card.put("description", raw.isNull("description") ? JSONObject.NULL : raw.getString("description"));
        JSONArray source = raw.getJSONArray("replies"), replies = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject reply = source.getJSONObject(i);
            // Each reply keeps only body and created_at; a missing or non-string value in either
            // throws.
            replies.put(new JSONObject().put("body", reply.getString("body"))
                    .put("created_at", reply.getString("created_at")));
        }
        return card.put("replies", replies);
    }

    /**
     * Copies only a positive id, a number of 1–32 digits, and topic, state and created_at into a
     * new object; a missing field throws from getLong or getString.
     */
    @SneakyThrows
    private static JSONObject publicRow(JSONObject row) {
        long id = row.getLong("id");
        String number = row.getString("number");
        if (id <= 0 || !number.matches("[0-9]{1,32}"))
            throw new SecurityException("Respuesta inválida del servidor.");
        JSONObject card = new JSONObject().put("id", id).put("number", number);
        for (String field : new String[]{"topic", "state", "created_at"})
            card.put(field, row.getString(field));
        return card;
    }

    /**
     * Builds a Session only when lookup returns exactly one user whose localId equals the login's,
     * whose email is verified and who is not disabled. Lifetime is expiresIn minus 60 seconds,
     * capped at 3300: "3600" gives 3300 s, "600" gives 540 s, and "60" gives 0 and is rejected.
     */
    @SneakyThrows
    public static Session verifiedSession(JSONObject login, JSONObject lookup) {
        if (lookup.optJSONArray("users") == null || lookup.getJSONArray("users").length() != 1)
            throw new SecurityException("Identidad ambigua.");
        for (String field : new String[]{"localId", "idToken", "expiresIn"})
            if (!(login.opt(field) instanceof String))
                throw new SecurityException("Sesión inválida.");
        // refreshToken may be absent, but if present it must be a string in the token alphabet.
        if (login.has("refreshToken") && (!(login.opt("refreshToken") instanceof String)
                || !login.getString("refreshToken").matches("[A-Za-z0-9._~-]{1,8192}")))
            throw new SecurityException("Sesión inválida.");
        JSONObject user = lookup.getJSONArray("users").getJSONObject(0);
        String uid = login.getString("localId"), token = login.getString("idToken");
        if (uid.isEmpty() || uid.length() > 128 || !uid.equals(user.opt("localId"))
                || !Boolean.TRUE.equals(user.opt("emailVerified"))
                || user.has("disabled") && !Boolean.FALSE.equals(user.opt("disabled")))
            throw new SecurityException(
                    "Necesitás un correo verificado. Verificá tu cuenta desde la web y volvé a ingresar.");
        if (!token.matches("[A-Za-z0-9._~-]{1,8192}"))
            throw new SecurityException("Sesión inválida.");
        if (!login.getString("expiresIn").matches("[0-9]{1,5}"))
            throw new SecurityException("Vencimiento inválido.");
        long seconds = Math.min(3300L, Long.parseLong(login.getString("expiresIn")) - 60L);
        if (seconds <= 0)
            throw new SecurityException("Sesión vencida.");
        Session session = new Session(uid, token, System.currentTimeMillis() + seconds * 1000L, user.optString("email", ""));
        session.refreshToken = login.optString("refreshToken", "");
        // Name and photo come only from the first google.com provider entry; control characters
        // are stripped from the name, and a name over 200 or a photo URL over 2048 characters is
        // skipped, leaving the empty default.
        JSONArray providers = user.optJSONArray("providerUserInfo");
        if (providers != null) {
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.optJSONObject(i);
                if (provider != null && "google.com".equals(provider.opt("providerId"))) {
                    if (provider.opt("displayName") instanceof String
                            && provider.getString("displayName").length() <= 200)
                        session.displayName = provider.getString("displayName")
                                .replaceAll("[\\p{Cntrl}]", "").trim();
                    if (provider.opt("photoUrl") instanceof String && provider.getString("photoUrl").length() <= 2048)
                        session.photoUrl = provider.getString("photoUrl");
                    break;
                }
            }
        }
        return session;
    }

    /**
     * Holds the verified identity; token and expiresAt are volatile so a renewal written on one
     * thread is seen by api on another.
     */
    public static final class Session {
        public final String uid, email;
        String refreshToken = "", displayName = "", photoUrl = "";
        /**
         * Hook that api runs before each request; the default does nothing.
         */
        Runnable beforeOperation = () -> {
        };
        volatile String token;
        volatile long expiresAt;

        /**
         * Leaves email empty.
         */
        Session(String uid, String token, long expiresAt) {
            this(uid, token, expiresAt, "");
        }

        Session(String uid, String token, long expiresAt, String email) {
            this.uid = uid;
            this.token = token;
            this.expiresAt = expiresAt;
            this.email = email;
        }
    }
}
