/*
 * Checks GpsLocation against Robolectric's location service: which provider it registers with,
 * what reaches the engine through ShadowGpsLocation.calls, what request it makes and how it opens
 * location settings. Each test starts from a cleared call list and a freshly set-up activity
 * handed to init. Every test ends with closeLocation because the GpsLocation singleton outlives
 * the test. Registrations are checked with await, since a listener may appear after initLocation
 * returns.
 */
package com.dalvolor.renren;

import static com.obrovo.hardtime.aligames.MainActivityTest.await;
import static com.obrovo.hardtime.aligames.MainActivityTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.util.Log;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GpsLocationTest {
    /**
     * One instance for the whole JVM, so settings changed here carry into later tests unless they
     * are restored.
     */
    private final GpsLocation gps = GpsLocation.getInstance();
    private Activity activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // Earlier tests may have left engine calls in this static list.
        ShadowGpsLocation.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        gps.init(activity);
    }

    @After
    public void tearDown() {
        gps.closeLocation();
    }

    @Test
    public void prefersGpsThenNetworkAndRegistersNothingWithoutEither() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        gps.initLocation();
        // With GPS off and network on, exactly one listener should go to the network provider and
        // none to GPS.
        await(() -> locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 1);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        gps.closeLocation();

        // Turned off after closeLocation, so the listener is already gone and no disabled call
        // should reach the engine.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gps.initLocation();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // With neither provider enabled, initLocation should register nothing and log an error
        // under the tag GpsLocation.java instead.
        assertTrue(ShadowLog.getLogsForTag("GpsLocation.java").stream().anyMatch(log -> log.type == Log.ERROR));
        assertTrue(ShadowGpsLocation.calls.isEmpty());
    }

    @Test
    public void providerChangesAndStatusReachTheEngine() throws Exception {
        gps.initLocation();
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Switching GPS off and then on should reach the engine as a disabled call and then an
        // enabled call, in that order.
        await(() -> ShadowGpsLocation.calls.size() == 2);
        // Android 10 and later never call onStatusChanged: call it as older platforms do.
        LocationListener listener = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
        // The status value 2 should pass to the engine unchanged.
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, 2, null);
        assertEquals(Arrays.asList("nativeOnProviderDisabled(gps)", "nativeOnProviderEnabled(gps)",
                "nativeOnStatusChanged(gps, 2)"), ShadowGpsLocation.calls);
    }

    @Test
    public void closeStopsFixesAndTheNextRegistrationTakesNewSettings() throws Exception {
        gps.initLocation();
        await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        LocationRequest request = locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        // The defaults are a 3000 ms interval and a 10 m minimum distance.
        assertEquals(3000, request.getIntervalMillis());
        assertEquals(10f, request.getMinUpdateDistanceMeters(), 0f);

        gps.closeLocation();
        // These are set while no listener is registered, so only the next initLocation should use
        // them.
        gps.setScanSpan(5000);
        gps.setMinDistance(25);
        try {
            // This fix at 1.0, 2.0 is delivered before any listener exists, so it must never reach
            // the engine.
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 1.0, 2.0));
            gps.initLocation();
            await(() -> locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
            request = locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
            assertEquals(5000, request.getIntervalMillis());
            assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);

            // This puts the next fix a full 5000 ms after the earlier one. Because 3.0, 4.0 also
            // lies far more than 25 m from 1.0, 2.0, neither request limit can hold it back.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3.0, 4.0));
            await(() -> !ShadowGpsLocation.calls.isEmpty());
            assertEquals(Collections.singletonList("nativeOnLocationChanged(3.0, 4.0)"), ShadowGpsLocation.calls);
        } finally {
            // Restores the defaults so that later tests on the shared singleton see 3000 ms and 10
            // m again.
            gps.setScanSpan(3000);
            gps.setMinDistance(10);
        }
    }

    @Test
    public void openGpsSettingsStartsLocationSettingsForResult() {
        gps.openGPSSettings();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", started.intent.getAction());
        // The settings screen should be started for a result, with request code 0.
        assertEquals(0, started.requestCode);
    }
}
