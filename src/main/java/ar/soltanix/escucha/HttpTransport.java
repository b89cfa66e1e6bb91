/*
 * Sends one HTTPS request described by a JSON object and returns the response body parsed as JSON.
 * `apply` reads `url`, `method`, an optional `bearer` and either a `body` object or a `form`
 * string, then opens a connection through the injected factory and writes the payload with a fixed
 * length. A status outside 200–299 becomes a `SecurityException` or `IllegalStateException` with a
 * user message. A success must declare a JSON content type and is read up to a size limit. Every
 * other failure becomes one generic `IllegalStateException`, and the connection is disconnected on
 * every path.
 */
package ar.soltanix.escucha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** HTTPS JSON transport with fixed request rules and bounded reads. */
public final class HttpTransport implements Function<JSONObject, JSONObject> {
  /**
   * Response bodies of up to 1,048,576 bytes are accepted, and one byte more fails the read.
   */
  private static final int MAX=1024*1024;
  private final Function<URL, HttpsURLConnection> connections;

  public HttpTransport() {
    this(url -> {
      // An `IOException` here becomes `IllegalStateException`, which `apply` rethrows unchanged,
      // so the caller sees this connect message rather than the generic one.
      try { return (HttpsURLConnection)url.openConnection(); }
      catch (IOException e) { throw new IllegalStateException("No pudimos conectar."); }
    });
  }

  public HttpTransport(Function<URL, HttpsURLConnection> connections) {
    this.connections = connections;
  }

  @Override @SuppressWarnings("UseSpecificCatch")
  public JSONObject apply(JSONObject request) {
    HttpsURLConnection connection=null;
    try {
      // A missing `url` or `method` key, or a malformed URL, throws here and ends in the generic
      // failure message.
      URL url=new URL(request.getString("url"));
      // Plain `IOException` is used only as a route into the generic catch; non-https URLs and
      // URLs with embedded credentials never reach the factory.
      if(!"https".equals(url.getProtocol())||url.getUserInfo()!=null)throw new IOException();
      connection=connections.apply(url);
      // Redirects are not followed, so a 3xx status falls into the non-success branch and reports
      // the service as unavailable.
      connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
      connection.setConnectTimeout(15000); connection.setReadTimeout(45000);
      connection.setRequestMethod(request.getString("method"));
      connection.setRequestProperty("Accept","application/json");
      connection.setRequestProperty("Cache-Control","no-store");
      if(request.has("bearer"))connection.setRequestProperty("Authorization","Bearer "+request.getString("bearer"));
      if(request.has("body")||request.has("form")){
        // If both `form` and `body` are present, `form` wins.
        boolean form=request.has("form");
        // Form payloads go only to the token endpoint's exact host and path, and never together
        // with a bearer header.
        if(form&&(!"securetoken.googleapis.com".equals(url.getHost())||!"/v1/token".equals(url.getPath())||request.has("bearer")))throw new IOException();
        byte[] data=(form?request.getString("form"):request.getJSONObject("body").toString()).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Type",form?"application/x-www-form-urlencoded":"application/json");
        // The fixed length is the UTF-8 byte count, not the character count, so accented text such
        // as "é" counts as 2.
        connection.setDoOutput(true); connection.setFixedLengthStreamingMode(data.length);
        try(OutputStream out=connection.getOutputStream()){ out.write(data); }
      }
      int status=connection.getResponseCode();
      if(status<200||status>=300){
        // Stays empty unless a 400 from the token endpoint carries a string `error.message`, so
        // other statuses skip the session check below.
        String code="";
        // The token error body only refines the message; failures while reading it are ignored.
        if(status==400&&"securetoken.googleapis.com".equals(url.getHost())&&"/v1/token".equals(url.getPath()))
          try(InputStream errors=connection.getErrorStream();ByteArrayOutputStream body=new ByteArrayOutputStream()){
            if(errors!=null){
              // The error body is capped at 8192 bytes; exceeding it throws into the ignored catch
              // and leaves `code` empty.
              byte[]buffer=new byte[1024];int read;while((read=errors.read(buffer))!=-1){if(body.size()+read>8192)throw new IOException();body.write(buffer,0,read);}
              JSONObject error=new JSONObject(new String(body.toByteArray(),StandardCharsets.UTF_8)).optJSONObject("error");
              if(error!=null&&error.opt("message")instanceof String)code=error.getString("message");
            }
          }catch(Exception ignored){}
        // Token refresh errors that mean the session can no longer be used.
        if(Arrays.asList("TOKEN_EXPIRED","USER_DISABLED","USER_NOT_FOUND","INVALID_REFRESH_TOKEN").contains(code))
          throw new SecurityException("Tu sesión ya no es válida. Volvé a ingresar.");
        // The session codes are checked before the status mapping, so a 400 carrying
        // `INVALID_REFRESH_TOKEN` becomes a `SecurityException` rather than the generic
        // unavailable message.
        if(status==401||status==403) throw new SecurityException("Acceso denegado. Revisá tu cuenta e iniciá sesión nuevamente.");
        if(status==404) throw new IllegalStateException("Caso o servicio no disponible para esta cuenta.");
        // The 409 message depends on the path: the tickets path gets the resend advice and any
        // other path gets the email-conflict text.
        if(status==409) throw new IllegalStateException("/api/tickets".equals(url.getPath())
            ? "Reporte sin confirmar. Conservá y reintentá el mismo envío; si persiste, consultá asistencia con la referencia."
            : "Alta no confirmada: correo en conflicto. Consultá asistencia.");
        throw new IllegalStateException("Servicio no disponible. No se confirmó la operación; reintentá más tarde.");
      }
      String type=connection.getContentType();
      // The match is a case-insensitive prefix, so "Application/JSON; charset=utf-8" passes and a
      // missing header fails.
      if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("application/json"))throw new IOException();
      try(InputStream in=connection.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
        // The size is checked before each write, so an oversized body fails without buffering past
        // the cap.
        byte[] buffer=new byte[8192]; int read; while((read=in.read(buffer))!=-1){if(out.size()+read>MAX)throw new IOException(); out.write(buffer,0,read);}
        return new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));
      }
    } catch (IllegalStateException | SecurityException e) { throw e; }
    catch (Exception e) { throw new IllegalStateException("No pudimos completar la conexión segura. Revisá Internet y reintentá."); }
    finally { if(connection!=null)connection.disconnect(); }
  }
}
