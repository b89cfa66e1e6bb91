/*
 * Builds and checks a confirmed ticket payload of exactly five keys: confirmed true, a 32-hex
 * request_id, a topic from TOPICS, a description and a location. The same validatePayload guards
 * payloads that TicketFlow stores and reloads.
 */
package ar.soltanix.escucha;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Builds only the allow-listed Escucha customer fields for an explicit confirmation. */
public final class TicketDraft {
  public static final List<String> TOPICS =
      Collections.unmodifiableList(
          Arrays.asList("Residuos", "Alumbrado", "Calles", "Agua", "Transporte", "Otro tema"));

  private TicketDraft() {}

  public static JSONObject confirmed(String topic, String description, String location) {
    try {
      JSONObject payload =
          new JSONObject()
              .put("confirmed", true)
              .put(
                  "request_id",
                  UUID.randomUUID().toString().replace("-", ""))
              .put("topic", topic)
              .put("description", description)
              .put("location", location);
      // Its IllegalArgumentException propagates; only a JSONException from put becomes an
      // AssertionError.
      validatePayload(payload);
      return payload;
    } catch (org.json.JSONException impossible) {
      throw new AssertionError(impossible);
    }
  }

  public static void validatePayload(JSONObject payload) {
    try {
      // Exactly five keys, so an extra field fails, and a missing key makes get throw into the
      // same message.
      if (payload.length() != 5
          || !Boolean.TRUE.equals(payload.get("confirmed"))
          || !(payload.get("request_id") instanceof String)
          || !(payload.get("topic") instanceof String)
          || !(payload.get("description") instanceof String)
          || !(payload.get("location") instanceof String)
          || !payload.getString("request_id").matches("[0-9a-f]{32}")
          || !TOPICS.contains(payload.getString("topic"))
          || !validText(payload.getString("description"), 3000, true)
          || !validText(payload.getString("location"), 700, false)) throw new IllegalArgumentException();
    } catch (Exception malformedPayload) {
      throw new IllegalArgumentException(
          "Revisá el tema, descripción (1–3000 caracteres) y referencia (hasta 700), sin caracteres de control.");
    }
  }

  /** Checks the code-point length and rejects control characters and lone surrogates. */
  private static boolean validText(String value, int maxCodePoints, boolean required) {
    if (value.codePointCount(0, value.length()) > maxCodePoints) return false;
    boolean visible = false;
    for (int index = 0; index < value.length(); ) {
      int codePoint = value.codePointAt(index);
      index += Character.charCount(codePoint);
      // Rejects C0 controls other than newline and tab, DEL, and lone surrogates, which
      // codePointAt returns unpaired.
      if ((codePoint < 0x20 && codePoint != '\n' && codePoint != '\t')
          || codePoint == 0x7f
          || (codePoint >= 0xd800 && codePoint <= 0xdfff)) return false;
      if (!Character.isWhitespace(codePoint)
          && !Character.isSpaceChar(codePoint)
          && codePoint != 0x85) visible = true;
    }
    // Only required text needs a visible character: "  \n" fails as a description but passes as a
    // location.
    return !required || visible;
  }
}
