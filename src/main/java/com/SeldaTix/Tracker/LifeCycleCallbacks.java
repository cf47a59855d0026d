/*
 * Watches every activity of the app and ties the connection of one remembered device to whether
 * any activity is in front. A resumed activity starts a retry loop that connects every 30 seconds
 * until the device reports connected. A paused activity schedules a check 500 ms later that stops
 * retrying and disconnects, unless another activity resumed meanwhile or pause() is in force. init
 * must run before getInstance or get, which return null until then.
 */
package com.SeldaTix.Tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.SeldaTix.Tracker.module.Device;

public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static LifeCycleCallbacks instance;
    public static final long CHECK_DELAY = 500;
    private boolean isForeground = false;
    private boolean isPause = false;
    private Handler handler = new Handler();
   private Device mCurrentConnectedDevice;

    private LifeCycleCallbacks() {
    }

    public static LifeCycleCallbacks getInstance() {
        return instance;
    }

    public void setConnectedDevice(Device d){
        mCurrentConnectedDevice = d;
    }

    public void reconnect()
    {
        // Cancels any pending retry first so repeated resumes never run two retry loops at once.
        handler.removeCallbacks(reconnectRunnable);
        if(mCurrentConnectedDevice != null && !mCurrentConnectedDevice.isConnected()) {
            handler.post(reconnectRunnable);
        }
    }

    public static void init(Application application) {
        // Keeps a second init from registering the callbacks twice.
        if (instance == null){
            instance = new LifeCycleCallbacks();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static LifeCycleCallbacks get() {
        return instance;
    }

    public void pause()
    {
        isPause = true;
    }

    public void resume() {
        isPause = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("test",""+mCurrentConnectedDevice);
            // Ends by itself once the device reports connected at check time; until then it calls
            // connect and tries again 30 seconds later.
            if(mCurrentConnectedDevice != null && !mCurrentConnectedDevice.isConnected()) {
                mCurrentConnectedDevice.connect();
                handler.postDelayed(reconnectRunnable, 30000);
            }

        }
    };

    @Override
    public void onActivityResumed(Activity activity) {
        isForeground = true;
        Log.d("test","wonActivityResumed "+mCurrentConnectedDevice);
        if(mCurrentConnectedDevice!= null) {
            Log.d("test","onActivityResumed connected " +mCurrentConnectedDevice.isConnected());
        }
        reconnect();
    }


    @Override
    public void onActivityPaused(Activity activity) {
        isForeground = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: moving from one activity to another pauses the first and resumes the
                // second within 500 ms, so isForeground is true again here and the link is kept.
                if(!isForeground && !isPause){
                    handler.removeCallbacks(reconnectRunnable);
                    if(mCurrentConnectedDevice != null) {
                        mCurrentConnectedDevice.disconnect();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
