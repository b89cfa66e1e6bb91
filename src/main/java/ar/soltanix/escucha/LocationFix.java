/*
 * Requests one recent location fix and reports exactly one result per `start`: the network
 * provider is always used, and GPS as well when `high` is set. `start` cancels any earlier
 * request, captures the current `generation`, registers a listener on the main looper for each
 * enabled provider, and posts a 20-second timeout. `cancel` bumps `generation` and removes both
 * the timeout and the listener. Callbacks from an earlier `start`, or arriving after a result,
 * then see a different generation and do nothing. Stale or out-of-range fixes are ignored while
 * listening continues.
 */
package ar.soltanix.escucha;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

/** Foreground one-shot listener; callbacks are isolated by an instance generation. */
final class LocationFix {
  /**
   * 30 seconds expressed in nanoseconds, to match `elapsedRealtimeNanos`.
   */
  private static final long MAX_AGE_NS=30_000_000_000L;
  private final LocationManager manager; private final Handler handler;
  private LocationListener listener; private Runnable timeout; private int generation;
  LocationFix(LocationManager manager, Handler handler){this.manager=manager; this.handler=handler;}

  void start(boolean high, Consumer<Location> onFix, Consumer<String> onError) {
    cancel();
    // Captured after `cancel` has already incremented, so only this request's callbacks match.
    int epoch=generation;
    // `cancel` runs before `onError`, so any later callback of this request sees a new generation
    // and a second error cannot follow.
    Consumer<String> failure=message->{if(epoch==generation){cancel(); onError.accept(message);}};
    // `enabled` holds the providers registered at start; `active` holds those not currently
    // disabled. A provider re-enabled later is re-added only if it was registered.
    Set<String> active=new HashSet<>(), enabled=new HashSet<>();
    listener=new LocationListener(){
      @Override public void onLocationChanged(Location location){
        // A stale fix is dropped without cancelling, so the request waits for a later fix or the
        // timeout.
        if(epoch==generation&&fresh(location,SystemClock.elapsedRealtimeNanos())){cancel(); onFix.accept(location);}
      }
      @Override public void onStatusChanged(String provider,int status,Bundle extras){}
      @Override public void onProviderEnabled(String provider){if(epoch==generation&&enabled.contains(provider))active.add(provider);}
      @Override public void onProviderDisabled(String provider){
        if(epoch!=generation)return; active.remove(provider);
        // Fails only when every registered provider is off; with both providers requested,
        // disabling GPS alone keeps waiting on the network provider.
        if(active.isEmpty())failure.accept("Ubicación desactivada. Podés elegir en el mapa o escribir una referencia.");
      }
    };
    // A `RuntimeException` from the manager, such as a `SecurityException` when permission is
    // missing, becomes the permission message.
    try {
      for(String provider:(high?new String[]{LocationManager.NETWORK_PROVIDER,LocationManager.GPS_PROVIDER}:new String[]{LocationManager.NETWORK_PROVIDER}))
        if(manager.isProviderEnabled(provider)){
          manager.requestLocationUpdates(provider,0,0,listener,Looper.getMainLooper());
          active.add(provider); enabled.add(provider);
        }
      // With no enabled provider the error is immediate and no timeout is posted.
      if(active.isEmpty()){failure.accept("Activá la ubicación del dispositivo o elegí el punto manualmente.");return;}
      timeout=()->failure.accept("No pudimos obtener una ubicación reciente. Reintentá o elegí el lugar en el mapa.");
      handler.postDelayed(timeout,20000);
    } catch (RuntimeException e) { failure.accept("No pudimos acceder a la ubicación. Revisá el permiso o elegí el lugar manualmente."); }
  }

  void cancel() {
    generation++;
    if(timeout!=null){handler.removeCallbacks(timeout); timeout=null;}
    // Errors from `removeUpdates` are swallowed so the listener reference is still cleared.
    if(listener!=null){try{manager.removeUpdates(listener);}catch(RuntimeException ignored){} listener=null;}
  }

  static boolean fresh(Location fix, long nowRealtimeNs) {
    if(fix==null)return false;
    // Worked example: now at 100 s and a fix stamped at 75 s gives an age of 25 s, which is fresh.
    // A fix stamped after now gives a negative age and is rejected.
    long age=nowRealtimeNs-fix.getElapsedRealtimeNanos();
    return age>=0&&age<=MAX_AGE_NS&&Double.isFinite(fix.getLatitude())&&Double.isFinite(fix.getLongitude())&&Math.abs(fix.getLatitude())<=90&&Math.abs(fix.getLongitude())<=180;
  }
}
