/*
 * Shows a map bundled in the app's assets inside a `WebView`, served under a fixed https origin by
 * intercepting requests, and parses the point the page reports. `resource` answers every request.
 * Listed asset files are served with a content security policy. GET subresources to the tile and
 * georef services that pass `allowedRemote` are let through by returning null. Everything else
 * gets an empty 403. `create` applies restrictive settings, installs a client that routes
 * interception to `resource`, loads `URL`, and restores an initial point once after the bundled
 * page finishes. `confirmedPoint` and `confirmedLocation` turn a page message into a validated
 * point or nothing.
 */
package ar.soltanix.escucha;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Local bundled map only: no executable remote script or remote application origin. */
final class MapPanel {
  static final String ORIGIN="https://appassets.androidplatform.net";
  static final String URL=ORIGIN+"/map/index.html";
  /**
   * The whole remainder after `/map/` must match exactly, so "index.html?x=1" or any subdirectory
   * is blocked.
   */
  private static final Set<String> ASSETS=new HashSet<>(Arrays.asList(
      "index.html","map.js","map.css","leaflet-1.9.4.js","leaflet-1.9.4.css"));
  /**
   * Attached to each served asset: images may come only from the tile host or data URIs, and
   * fetches may go only to the georef host.
   */
  static final String CSP="default-src 'none'; "
      +"script-src 'self'; style-src 'self' 'unsafe-inline'; img-src https://tile.openstreetmap.org data:; "
      +"connect-src https://apis.datos.gob.ar; base-uri 'none'; "
      +"form-action 'none'; frame-src 'none'";
  private MapPanel(){}

  static boolean allowedRemote(String value) {
    Uri uri=Uri.parse(value);
    // Any explicit port is rejected, even 443, as is any URL with credentials or a fragment.
    if(!"https".equals(uri.getScheme())||uri.getUserInfo()!=null||uri.getPort()!=-1||uri.getFragment()!=null)return false;
    if("tile.openstreetmap.org".equals(uri.getHost()))
      return uri.getQuery()==null&&uri.getPath().matches("/[0-9]{1,2}/[0-9]{1,7}/[0-9]{1,7}\\.png");
    // Georef requests must hit one of two exact paths, but a query string is allowed here.
    return "apis.datos.gob.ar".equals(uri.getHost())&&("/georef/api/v2.0/ubicacion".equals(uri.getPath())||"/georef/api/v2.0/direcciones".equals(uri.getPath()));
  }

  /** Describes a confirmed point, or returns an empty string when there is none. */
  static String confirmedLocation(String message){
    Point point=confirmedPoint(message); return point==null?"":point.location();
  }

  /** Reads a point marked as inside with finite, in-range numeric coordinates; null otherwise. */
  static Point confirmedPoint(String message){
    try{
      // Messages longer than 2000 characters are rejected before any parsing.
      if(message==null||message.length()>2000)return null;
      JSONObject point=new JSONObject(message);
      // `get` throws on a missing `lat` or `lon`, which yields null, and `instanceof Number`
      // rejects numeric strings such as "-34.6".
      if(!"inside".equals(point.optString("validation"))||!(point.get("lat") instanceof Number)||!(point.get("lon") instanceof Number))return null;
      double lat=point.getDouble("lat"),lon=point.getDouble("lon");
      // For example, lat 91 or a non-finite value yields null.
      return Double.isFinite(lat)&&Double.isFinite(lon)&&Math.abs(lat)<=90&&Math.abs(lon)<=180?new Point(lat,lon):null;
    }catch(Exception ignored){return null;}
  }

  static final class Point {
    final double lat,lon;
    /**
     * The private constructor means points are created only through `confirmedPoint`, so every
     * instance holds validated coordinates.
     */
    private Point(double lat,double lon){this.lat=lat;this.lon=lon;}
    String location(){
      // `Locale.ROOT` keeps a dot as the decimal separator on every device locale, e.g. -34.6037
      // prints as "-34.603700".
      return String.format(Locale.ROOT,"Punto confirmado: %.6f, %.6f · Partido de Soltanix según Georef (validación administrativa, no catastral).",lat,lon);
    }
    /**
     * Only finite values reach here, so `Double.toString` always yields a valid JavaScript number
     * literal.
     */
    String restoreScript(){return "window.restorePoint("+Double.toString(lat)+","+Double.toString(lon)+")";}
  }

  private static WebResourceResponse blocked(){
    return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  static WebResourceResponse resource(Context context, WebResourceRequest request) {
    String target=request.getUrl().toString();
    // Non-GET requests are refused before any URL check.
    if(!"GET".equals(request.getMethod()))return blocked();
    if(target.startsWith(ORIGIN+"/map/")) {
      String name=target.substring((ORIGIN+"/map/").length());
      if(!ASSETS.contains(name))return blocked();
      try{
        // Only .html, .css and .js names are in `ASSETS`, so this three-way choice covers each of
        // them.
        String type=name.endsWith(".html")?"text/html":name.endsWith(".css")?"text/css":"text/javascript";
        Map<String,String> headers=new HashMap<>();
        headers.put("Content-Security-Policy",CSP);
        headers.put("Referrer-Policy","strict-origin-when-cross-origin");
        headers.put("X-Content-Type-Options","nosniff");
        // A missing asset throws `IOException` and gets the same 403 as a disallowed name.
        return new WebResourceResponse(type,"UTF-8",200,"OK",headers,
            context.getAssets().open("map/"+name));
      }catch(IOException e){return blocked();}
    }
    // Remote requests pass only as allow-listed subresources, never as top-level navigation.
    return request.isForMainFrame()||!allowedRemote(target)?blocked():null;
  }

  /**
   * No initial point, and the page always counts as active.
   */
  static WebView create(Context context){return create(context,null,()->true);}

  static WebView create(Context context, Point initial, BooleanSupplier active){
    WebView web=new WebView(context); WebSettings settings=web.getSettings();
    settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setDomStorageEnabled(false); settings.setGeolocationEnabled(false); settings.setSaveFormData(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Text zoom follows the system font scale, e.g. 1.3 becomes 130.
    settings.setCacheMode(WebSettings.LOAD_DEFAULT); settings.setTextZoom(Math.round(context.getResources().getConfiguration().fontScale*100));
    settings.setUserAgentString(settings.getUserAgentString()+" SoltanixEscucha/0.4.0 (+https://municipio.example)");
    CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    web.setWebViewClient(new WebViewClient(){
      // Kept per client, so the initial point is restored at most once even if the page loads
      // again.
      private boolean restored;
      // The tag is cleared on every page start and set to `URL` only when the bundled page
      // finished while active, so it marks a ready map.
      @Override public void onPageStarted(WebView view,String url,Bitmap icon){view.setTag(null);}
      @Override public void onPageFinished(WebView view,String url){
        if(URL.equals(url)&&active.getAsBoolean())view.setTag(URL);
        if(!restored&&initial!=null&&URL.equals(url)&&active.getAsBoolean()){restored=true;view.evaluateJavascript(initial.restoreScript(),null);}
      }
      // Returning true cancels every in-page navigation; the initial `loadUrl` does not pass
      // through this callback.
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return MapPanel.resource(context,request);}
    });
    web.loadUrl(URL);
    return web;
  }
}
