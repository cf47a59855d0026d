/*
 * Scans for Bluetooth Low Energy peripherals and reports each newly seen one whose advertised name
 * is one of five fixed names to the caller's DiscoverCallback, wrapped in a Device of the matching
 * module type. startDiscover picks the scan API by platform level: a BluetoothLeScanner with a
 * ScanCallback on Lollipop and later, or the adapter's startLeScan on a background thread before
 * that. It also registers a receiver for classic discovery broadcasts. The scan callback, onLeScan
 * and the ACTION_FOUND broadcast all feed foundDevice, which filters by name and drops addresses
 * already seen since the last start. stopDiscover undoes the scan and the receiver registration,
 * and isDiscover makes a repeated start or stop return at once.
 */
package com.SeldaTix.Tracker.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.utillity.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleService extends DeviceDiscoverService implements BluetoothAdapter.LeScanCallback{

    /**
     * True from the start of a scan until stopDiscover; the pre-Lollipop scan thread reads it
     * under this object's lock.
     */
    private boolean isDiscover = false;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;
    private Context mContext;
    /**
     * Devices already reported since the last startDiscover, used to drop repeat sightings by
     * hardware address.
     */
    private List<BluetoothDevice> mBLEDeviceList;
    private static BleService mService;
    private DiscoverCallback mDiscoverCallback;
    private static final String TAG = BleService.class.getSimpleName();
    /**
     * Advertised names that foundDevice accepts; each maps to one Device.DeviceModule value in its
     * switch.
     */
    private static final String DEVICE_NAME = "PIRC";
    private static final String DEVICE_NAME_DC2DC = "DC_TO_DC_150W";
    private static final String DEVICE_NAME_WIND = "WIND_MPPT";
    private static final String DEVICE_NAME_Solar = "SOLAR_MPPT";
    private static final String DEVICE_NAME_streetlamp = "APP INVERTER";
    private static final int CONVERTER_SERVICE_UUID = 0x1821;

    public BleService(Context context) {
        mContext = context;
        initDevices();
    }

    /**
     * Only the first call reaches the system service, since mBluetoothManager stays cached
     * afterwards; a missing manager or adapter is only logged, and the device list is rebuilt on
     * every call.
     */
    private void initDevices() {
        if (mBluetoothManager == null) {
            isDiscover = false;
            mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.e(TAG, "Unable to initialize BluetoothManager.");
            } else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Logger.e(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }
        mBLEDeviceList = new ArrayList<>();
    }

    @Override
    public void startDiscover(DiscoverCallback callback) {
        Logger.d(TAG, "startDiscover " + isDiscover);
        if (isDiscover) {
            return;
        }
        // Set before the scan is started so that a second call made in the meantime returns early;
        // it is reset below when no scanner exists.
        isDiscover = true;
        mDiscoverCallback = callback;
        // Clearing lets devices seen in an earlier session be reported again.
        mBLEDeviceList.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bleScanner = mBluetoothAdapter
                    .getBluetoothLeScanner();
            // The adapter is off, so there is no scanner; a later start may run once it is on.
            if (bleScanner == null) {
                isDiscover = false;
                return;
            }
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter matches every advertisement, so the name filtering happens in
            // foundDevice instead.
            ScanFilter filter = new ScanFilter.Builder()
                    .build();
            List<ScanFilter> filters = Arrays.asList(filter);
            // Built once and reused, because stopScan must be given the same callback instance
            // that startScan received.
            if (mScanCallback == null) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            foundDevice(result.getDevice());
                        }
                    }
                };
            }
            bleScanner.startScan(filters, settings, mScanCallback);
        } else {
            // The older API takes this object as its LeScanCallback, so results arrive in
            // onLeScan.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A stop that came before this thread ran leaves nothing to start.
                    synchronized (BleService.this) {
                        if (isDiscover) {
                            mBluetoothAdapter.startLeScan(BleService.this);
                        }
                    }
                }
            }).start();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized void stopDiscover() {
        if (!isDiscover) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bleScanner = mBluetoothAdapter
                    .getBluetoothLeScanner();
            // With the adapter switched off there is no scanner, and the system has ended the scan.
            if (bleScanner != null) {
                bleScanner.stopScan(mScanCallback);
            }
        } else {
            mBluetoothAdapter.stopLeScan(this);
        }
        isDiscover = false;
        // Balances the registration made at the end of startDiscover; both happen only while
        // isDiscover is true.
        mContext.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state and discovery start or finish broadcasts land in empty branches; only
            // ACTION_FOUND reaches foundDevice.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                foundDevice(device);
            }
        }
    };

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        foundDevice(device);
    }

    /**
     * Reports a device at most once per scan session. Example: if a DEVICE_NAME_WIND device is
     * seen first by the scan callback and then by an ACTION_FOUND broadcast, the first call stores
     * its address and sends a wind-module Device, and the second call finds the same address and
     * returns.
     */
    private void foundDevice(BluetoothDevice device) {
        // A device that advertises no name cannot be matched, so it is skipped.
        if (device == null || device.getName() == null) {
            return;
        }
        if (!device.getName().equals(DEVICE_NAME) &&
                !device.getName().equals(DEVICE_NAME_DC2DC)&&
                !device.getName().equals(DEVICE_NAME_WIND)&&
                !device.getName().equals(DEVICE_NAME_streetlamp)&&
                !device.getName().equals(DEVICE_NAME_Solar)) {
            return;
        }
        for (BluetoothDevice d : mBLEDeviceList) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        // Stored before the callback runs, so any later sighting of this address is dropped.
        mBLEDeviceList.add(device);
        Device dev = null;
        switch (device.getName()) {
            case DEVICE_NAME:
                dev = new Device(mContext, device, Device.DeviceModule.Hybrid);
                break;
            case DEVICE_NAME_DC2DC:
                dev = new Device(mContext, device, Device.DeviceModule.DC2DC);
                break;
            case DEVICE_NAME_WIND:
                dev = new Device(mContext, device, Device.DeviceModule.wind);
                break;
            case DEVICE_NAME_streetlamp:
                dev = new Device(mContext, device, Device.DeviceModule.streetLamp);
                break;
            case DEVICE_NAME_Solar:
                dev = new Device(mContext, device, Device.DeviceModule.Solar);
                break;
        }
        // The name check above lets only the five names through, and the switch has a case for
        // each, so dev is set by this point.
        mDiscoverCallback.onDeviceDiscover(dev);
    }

    @Override
    public void connectToDevice(Device device) {

    }

    @Override
    public void disconnectDevice(Device device) {

    }
}
