/*
 * Defines the discovery contract that callers program against: start and stop a scan with a
 * DiscoverCallback, and connect or disconnect a Device. getDiscoverService creates one shared
 * BleService on first use and returns that same instance afterwards, storing the latest context
 * statically on every call.
 */
package com.SeldaTix.Tracker.service;

import android.content.Context;

import com.SeldaTix.Tracker.module.Device;

public abstract class DeviceDiscoverService {

    private static final String TAG = DeviceDiscoverService.class.getSimpleName();

    static Context mContext;
    DiscoverCallback mDiscoverCallback;
    boolean isDiscover = false;
    public static DeviceDiscoverService mInstance;

    public static DeviceDiscoverService getDiscoverService(Context context) {
        mContext = context;
        if (mInstance == null) {
                mInstance = new BleService(context);
        }
        return mInstance;
    }

    /**
     * Receives discovery events; BleService calls onDeviceDiscover once for each newly seen
     * device.
     */
    public interface DiscoverCallback {
        void onDeviceDiscover(Device device);

        void onDeviceDisconnect(Device device);

        void onDiscoverFinish();
    }

    public abstract void startDiscover(DiscoverCallback callback);

    public abstract void stopDiscover();

    public abstract void connectToDevice(Device device);

    public abstract void disconnectDevice(Device device);
}
