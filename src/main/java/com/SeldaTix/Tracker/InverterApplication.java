/*
 * Sets up the shared activity lifecycle tracker and the logger once, when the application process
 * starts.
 */
package com.SeldaTix.Tracker;

import android.app.Application;

import com.SeldaTix.Tracker.utillity.Logger;

public class InverterApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        LifeCycleCallbacks.init(this);
        Logger.configLogger(this);

    }
}
