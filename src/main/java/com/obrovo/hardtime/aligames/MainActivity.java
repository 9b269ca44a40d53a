package com.obrovo.hardtime.aligames;

import android.app.Activity;
import android.os.Bundle;

import com.dalvolor.renren.GpsLocation;
import com.dalvolor.renren.LogcatHelper;

/**
 * The launcher: starts saving this process's log and hands location fixes to the game engine.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogcatHelper.getInstance().init(this);
        GpsLocation.getInstance().init(this);
        GpsLocation.getInstance().initLocation();
    }

    @Override
    protected void onDestroy() {
        GpsLocation.getInstance().closeLocation();
        LogcatHelper.getInstance().stop();
        super.onDestroy();
    }
}
