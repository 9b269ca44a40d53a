package com.dalvolor.renren;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game engine's native library, which this project does not hold: it receives
 * GpsLocation's four native calls under Robolectric, keeps them in order in {@link #calls} and logs them.
 */
@Implements(GpsLocation.class)
public class ShadowGpsLocation {
    private static final String TAG = "GameEngine";

    /** What the engine received, in order, as "method(arguments)". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void receive(String call) {
        calls.add(call);
        Log.i(TAG, call);
    }

    @Implementation
    protected static void nativeOnLocationChanged(double latitude, double longtitude) {
        receive("nativeOnLocationChanged(" + latitude + ", " + longtitude + ")");
    }

    @Implementation
    protected static void nativeOnProviderEnabled(String provider) {
        receive("nativeOnProviderEnabled(" + provider + ")");
    }

    @Implementation
    protected static void nativeOnProviderDisabled(String provider) {
        receive("nativeOnProviderDisabled(" + provider + ")");
    }

    @Implementation
    protected static void nativeOnStatusChanged(String provider, int status) {
        receive("nativeOnStatusChanged(" + provider + ", " + status + ")");
    }
}
