/*
 * Shares the polling and fix helpers used by the other test classes and runs MainActivity end to
 * end. Setup starts log saving and a GPS registration, two fixes flow through to
 * ShadowGpsLocation.calls, and destroy removes the listener again.
 */
package com.obrovo.hardtime.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dalvolor.renren.ShadowGpsLocation;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * LogcatHelper fixes its folder when it first loads in a JVM, so every test that may load it
     * gives the same external storage.
     */
    public static final Path EXTERNAL_STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

    /** Polls until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms until 5000 ms have passed, then checks once more. A condition that
        // turns true at the deadline still passes, and a timeout fails as an assertion.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A fix of the given provider, stamped now. */
    public static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both wall time and elapsed-realtime age are set. The elapsed time follows
        // ShadowSystemClock, so a fix made after advanceBy counts as later.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void startHandsEachGpsFixToTheEngineUntilDestroyed() throws Exception {
        // The static call list may still hold calls from other tests.
        ShadowGpsLocation.calls.clear();
        // Set before setup because MainActivity's onCreate starts LogcatHelper.
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("com.obrovo.hardtime.aligames", activity.getPackageName());
        // The log folder should hold at least one file as soon as setup returns.
        assertTrue(new File(EXTERNAL_STORAGE.toFile(), "wxgame/log").list().length > 0);

        ShadowLocationManager locations =
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);

        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.25, 121.5));
        // Three seconds match the default 3000 ms interval, so the second fix, far from the first,
        // is not held back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.75, 116.25));
        await(() -> ShadowGpsLocation.calls.size() == 2);
        assertEquals(Arrays.asList("nativeOnLocationChanged(31.25, 121.5)", "nativeOnLocationChanged(39.75, 116.25)"),
                ShadowGpsLocation.calls);

        controller.destroy();
        // onDestroy calls closeLocation, which should leave no GPS listener.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
