/*
 * Caches the newest Location handed to one listener instance, which start registers on every
 * enabled provider. Callers check isStarted and isFound before reading location(), since
 * getInstance is null before start and location() is null before the first fix.
 */
package prinerel.sdk.base;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Keeps the last location fix that Android's LocationManager reports, once the app has started it.
 */
public class PrineRelLocation implements LocationListener {

    private static PrineRelLocation INSTANCE;
    private Location LOCATION;

    /**
     * Listens to every enabled provider. Without the location permission it only logs.
     */
    public static void start(Context _ctx) {
        // Each call replaces the instance, so a fix delivered to an earlier instance is no longer
        // visible through getInstance.
        INSTANCE = new PrineRelLocation();
        LocationManager manager = (LocationManager) _ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                // Zero time and zero distance ask for every update. Callbacks run on the main
                // looper, so LOCATION is written on the main thread.
                manager.requestLocationUpdates(provider, 0, 0, INSTANCE, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            PrineRelLog.log("No location permission: " + e.getMessage());
        }
    }

    public static boolean isStarted() {
        return INSTANCE != null;
    }

    public static PrineRelLocation getInstance() {
        return INSTANCE;
    }

    public boolean isFound() {
        return LOCATION != null;
    }

    public Location location() {
        return LOCATION;
    }

    @Override
    public void onLocationChanged(Location location) {
        LOCATION = location;
    }
}
