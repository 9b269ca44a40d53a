/*
 * Keeps one shared instance that picks an enabled location provider, stores the latest latitude
 * and longitude, and passes each location callback on to native code. init must run first because
 * initLocation and openGPSSettings reach the system through the stored activity. initLocation
 * reads the last known position, then starts a worker thread with its own Looper that registers
 * the listener. closeLocation removes that listener and quits the thread's looper. The coordinate
 * fields are written by showLocation and then read by onLocationChanged to build the native call.
 */
package com.dalvolor.renren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

public class GpsLocation {
    private static String TAG = "GpsLocation.java";
    /**
     * Created on the first getInstance call; exportInstance returns null until then.
     */
    private static GpsLocation instance;
    private static Activity activity;
	private Context context;
	private LocationManager locationManager;
	private TextView postionView;
	private LocationListener locationListener = null;
	/**
	 * Volatile because the worker thread writes it and closeLocation reads it from another thread.
	 */
	private volatile Looper looper;
	private String locationProvider;
	/**
	 * Both start at 0.0 and keep their last values whenever a null Location is passed to
	 * showLocation.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
    /**
     * These are 3000 ms and 10 metres, and they are read only when updates are requested, so
     * setters affect only a later registration.
     */
    private long minTime = 3 * 1000 ;
    private float minDistance = 10 ;
	
	private GpsLocation(){}
    public static GpsLocation getInstance(){
    	if(instance == null){
    		instance = new GpsLocation();
    	}
    	return instance;
    }

	public static Object exportInstance() {
		return instance;
	}
    
    public void init(Activity act){
    	activity = act;
    	context = activity.getApplicationContext();	
    }
    
    /**
     * Each callback logs, then forwards to native code; they run on the worker thread's looper.
     */
    public class GPSLocationListener implements LocationListener{

		 @Override
		 public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG,provider);
			nativeOnStatusChanged(provider,status);
		 }

		 @Override
		 public void onProviderEnabled(String provider) {
			 Log.d(TAG,provider);
			 nativeOnProviderEnabled(provider);
		 }

		 @Override
		 public void onProviderDisabled(String provider) {
			 Log.d(TAG,provider);
			 nativeOnProviderDisabled(provider);
		 }

		 @Override
		 public void onLocationChanged(Location location) {
			 Log.d(TAG, "Location changed");
			 // Fields are updated first so the native call gets the new coordinates; a null
			 // location resends the previous ones.
			 showLocation(location);
			 nativeOnLocationChanged(latitude,longitude);
		 }
		 
    }
    
    public void initLocation(){
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		//获取所有可用的位置提供器
		List<String> providers = locationManager.getProviders(true);
		// getProviders(true) lists only enabled providers, and GPS wins when both GPS and network
		// are enabled.
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
		    //如果是GPS
		    locationProvider = LocationManager.GPS_PROVIDER;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
		    //如果是NetWork
		    locationProvider = LocationManager.NETWORK_PROVIDER;
		}else{
			// With no provider, no listener is registered and locationProvider keeps its earlier
			// value.
			Log.e(TAG, "没有可用的位置提供器");
			return;
		}
		
		//获取Location
		Location location = locationManager.getLastKnownLocation(locationProvider);
		// getLastKnownLocation may return null, and showLocation then leaves the fields unchanged.
		showLocation(location);
		
		// The null check allows only one listener and thread at a time; closeLocation resets it so
		// a later call can register again.
		if (locationListener == null) {
			locationListener = new GPSLocationListener();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// requestLocationUpdates without a Looper argument delivers callbacks on the
					// calling thread's looper, so this worker thread needs one. loop() then blocks
					// here to deliver them until closeLocation() quits it.
					Looper.prepare();
					looper = Looper.myLooper();
					locationManager.requestLocationUpdates(locationProvider, minTime, minDistance , locationListener);
					Looper.loop();
				}
			}).start();
		}
    }
   
    
    public void closeLocation() {
		if (locationListener != null) {
			// Updates are removed before the looper quits, and quitting ends Looper.loop() so the
			// worker thread can finish.
			locationManager.removeUpdates(locationListener);
			locationListener = null;
			if (looper != null) {
				looper.quit();
			}
		}
    }
    
	/**
	 * 设置扫描间隔时间
	 */
	public void setScanSpan(long minTime){
		// Milliseconds, applied at the next initLocation registration.
		this.minTime = minTime;
	}
	
	/**
	 * 设置最小扫描距离
	 */
	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	public void openGPSSettings() {
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Opens the system location source settings from the activity stored by init.
        activity.startActivityForResult(viewIntent, 0);
    }

   

	/**
     * 保存地理位置经度和纬度信息
     */
    private void showLocation(Location location){
    	if(location != null){
	    	latitude = location.getLatitude();
	    	longitude = location.getLongitude();
    	}
    }
    
    /**
     * JNI derives the native symbol names from the package, class and method names, so renaming
     * any of them changes what the native side must export.
     */
    private static native void nativeOnLocationChanged(double latitude, double longtitude);
    private static native void nativeOnProviderEnabled(String provider);
    private static native void nativeOnProviderDisabled(String provider);
    private static native void nativeOnStatusChanged(String provider, int status);
     
}
