/*
 * Checks LocationFix's freshness rule and its per-run callbacks as providers switch off. It also
 * checks how MapPanel parses the page's confirmed point, which remote URLs it allows, and what it
 * serves the WebView. Each test first installs the host, so both providers are on and location
 * permissions are granted.
 */
package ar.soltanix.escucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocationFix and MapPanel rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
  @Before
  public void host() throws Exception {
    Host.install();
  }

  @Test
  public void locationTakesOnlyFreshFixesOfItsLatestRunAndFailsWhenTheLastProviderGoes() {
    // The window is inclusive at 30 s: a fix exactly 30_000_000_000 ns old passes and one a
    // nanosecond older fails. A fix stamped after now fails, and so does a current fix with a NaN
    // latitude.
    long now = SystemClock.elapsedRealtimeNanos();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(-34.6);
    fix.setElapsedRealtimeNanos(now - 30_000_000_000L);
    assertTrue(LocationFix.fresh(fix, now));
    fix.setElapsedRealtimeNanos(now - 30_000_000_001L);
    assertFalse(LocationFix.fresh(fix, now));
    fix.setElapsedRealtimeNanos(now + 1);
    assertFalse(LocationFix.fresh(fix, now));
    fix.setElapsedRealtimeNanos(now);
    fix.setLatitude(Double.NaN);
    assertFalse(LocationFix.fresh(fix, now));

    LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    LocationFix location = new LocationFix(manager, new Handler(Looper.getMainLooper()));
    List<String> seen = new ArrayList<>();
    location.start(true, found -> seen.add("first"), seen::add);
    // Starting again replaces the earlier run, so when the fix arrives only the second run's
    // callback fires and "first" never appears.
    location.start(true, found -> seen.add("second"), seen::add);
    Host.fix(-34.6, -58.5);
    // The fix is delivered through the main-looper handler, so nothing reaches the callbacks until
    // the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    location.start(true, found -> seen.add("third"), seen::add);
    // GPS is still on, so losing the network provider leaves the third run waiting with no
    // message.
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("second"), seen);
    // Turning off the last enabled provider makes the running third run report its failure
    // message. A run started with false while every provider is off then fails at once with the
    // second message.
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(Looper.getMainLooper()).idle();
    location.start(false, found -> seen.add("fourth"), seen::add);
    assertEquals(List.of("second", "Ubicación desactivada. Podés elegir en el mapa o escribir una referencia.",
        "Activá la ubicación del dispositivo o elegí el punto manualmente."), seen);
  }

  /**
   * Builds a bare request with no headers, no redirect and no gesture, so only the URL, method and
   * frame flag vary.
   */
  static WebResourceResponse resource(String url, String method, boolean mainFrame) {
    return MapPanel.resource(RuntimeEnvironment.getApplication(), new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  @Test
  public void mapConfirmsOnlyInsidePointsAndServesOnlyItsAssetsAndRemotes() {
    MapPanel.Point point = MapPanel.confirmedPoint("{\"validation\":\"inside\",\"lat\":-34.61,\"lon\":-58.45}");
    assertEquals("window.restorePoint(-34.61,-58.45)", point.restoreScript());
    // Each of these is refused: an outside point, a string latitude, latitude 91, a missing
    // longitude, the literal null, a null string, and an object padded past 2000 characters. The
    // unquoted keys rely on org.json's lenient parsing.
    for (String wrong : new String[] {"{validation:'outside',lat:1,lon:1}", "{validation:'inside',lat:'1',lon:1}",
        "{validation:'inside',lat:91,lon:1}", "{validation:'inside',lat:1}", "null", null,
        "{validation:'inside',lat:1,lon:1,pad:'" + "x".repeat(2000) + "'}"})
      assertNull(wrong, MapPanel.confirmedPoint(wrong));
    assertTrue(MapPanel.allowedRemote("https://tile.openstreetmap.org/12/1381/2469.png"));
    assertTrue(MapPanel.allowedRemote("https://apis.datos.gob.ar/georef/api/v2.0/ubicacion?lat=1&lon=2"));
    // Only exact URL shapes pass; an explicit port, a query or fragment, plain http, another
    // Georef endpoint or another host is refused.
    for (String refused : new String[] {"https://tile.openstreetmap.org:443/1/1/1.png", "https://tile.openstreetmap.org/1/1/1.png?x",
        "http://apis.datos.gob.ar/georef/api/v2.0/ubicacion", "https://apis.datos.gob.ar/georef/api/v2.0/provincias",
        "https://apis.datos.gob.ar/georef/api/v2.0/ubicacion#x", "https://evil.example/1/1/1.png"})
      assertFalse(refused, MapPanel.allowedRemote(refused));
    WebResourceResponse page = resource(MapPanel.URL, "GET", true);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals(MapPanel.CSP, page.getResponseHeaders().get("Content-Security-Policy"));
    assertEquals(200, resource(MapPanel.ORIGIN + "/map/leaflet-1.9.4.js", "GET", false).getStatusCode());
    // A bundled asset requested with a query, or the page requested with POST, gets 403 instead of
    // the file.
    assertEquals(403, resource(MapPanel.ORIGIN + "/map/map.js?x", "GET", false).getStatusCode());
    assertEquals(403, resource(MapPanel.URL, "POST", true).getStatusCode());
    // An allowed remote requested as a subresource returns null, which lets the WebView fetch it
    // itself; the same URL as a main frame gets 403.
    assertNull(resource("https://tile.openstreetmap.org/1/1/1.png", "GET", false));
    assertEquals(403, resource("https://tile.openstreetmap.org/1/1/1.png", "GET", true).getStatusCode());
  }
}
