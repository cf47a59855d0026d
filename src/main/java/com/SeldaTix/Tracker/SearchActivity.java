/*
 * Scans for nearby devices, lists them for the user, connects to the one picked, and opens a
 * control screen chosen by the device's module name once a data-change broadcast shows the link is
 * up. onResume clears the list and any earlier connection and restarts discovery, and
 * onDiscoverFinish restarts it after each pass, so scanning runs until onPause stops it. A
 * selection starts a connect, a 10-second retry timer and the mBroadcast receiver; the receiver
 * cancels the timer, unregisters itself and launches the screen. mSelectedDevice, isConnected and
 * retry_count are shared by the lifecycle methods, the timer and the receiver. At creation it also
 * checks Play for an immediate app update.
 */
package com.SeldaTix.Tracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.SeldaTix.Tracker.DC2DCPage.ControlActivity;
import com.SeldaTix.Tracker.SolarMppt.SolarControlActivity;
import com.SeldaTix.Tracker.Windmill.WindControlActivity;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.service.DeviceDiscoverService;
import com.SeldaTix.Tracker.street_lamp.StreetLampControlActivity;
import com.SeldaTix.Tracker.utillity.DialogFactory;
import com.SeldaTix.Tracker.view.DeviceTableLayout;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class SearchActivity extends PermissionsActivity implements DeviceTableLayout.OnDeviceSelectListener, DeviceDiscoverService.DiscoverCallback {
    /**
     * Request code sent with ACTION_REQUEST_ENABLE; onActivityResult matches it to start discovery
     * when the user turns Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 5;
    /**
     * Shown at the end of onCreate; closed by the first discovered device or by a disconnect
     * callback.
     */
    AlertDialog progressDialog;
    private Handler mHandler;
    /**
     * Reconnect attempts made by retryRunnable; once it reaches 3 the runnable gives up with a
     * toast.
     */
    private int retry_count = 0;
    /**
     * Device the user picked and is connecting to, or null when none; read by onPause, the retry
     * runnable and the receiver.
     */
    private Device mSelectedDevice;
    private DeviceTableLayout tableLayout;
    private BluetoothAdapter mBtAdapter;
    private View mProgress;
    /**
     * Set once the receiver has launched a control screen, so later broadcasts do not launch it
     * again and onPause knows the receiver is already unregistered.
     */
    private boolean isConnected = false;
    private DeviceDiscoverService mDeviceDiscoverService;

    private AppUpdateManager mAppUpdateManager;

    /**
     * Request code under which the Play update flow returns its result.
     */
    private static final int RC_APP_UPDATE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        // isBluetoothDisabled treats a null adapter as disabled.
        mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);

        mAppUpdateManager = AppUpdateManagerFactory.create(this);


        // An immediate update is started only when one is available and the immediate type is
        // allowed; a failure to send the update intent is only logged.
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        mAppUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                SearchActivity.this, RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Built here but shown as the last step of onCreate, after the views and listener are set
        // up.
        progressDialog = DialogFactory.getDialogProgressBar(this, "Search for nearby devices. Please make sure they are powered on.").create();
        tableLayout = findViewById(R.id.device_list);
        mProgress = findViewById(R.id.progress);
        tableLayout.setOnDeviceSelectListener(this);
        // Created on the thread running onCreate, so retryRunnable runs on that same thread.
        mHandler = new Handler();
        findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, an immediate update that was already started and is still in progress
        // is brought back to the front.
        Task<AppUpdateInfo> appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        mAppUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                SearchActivity.this, RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Each return to this screen starts from an empty list, no spinner, and no launched
        // screen.
        tableLayout.removeAll();
        mProgress.setVisibility(View.GONE);
        isConnected = false;
        // When Bluetooth is off, the user is asked to enable it; without BLUETOOTH_CONNECT
        // granted, the method returns here and skips the disconnect and discovery below.
        if (!mBtAdapter.isEnabled()) {
            // Bluetooth is not enabled
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            // The answer arrives in onActivityResult, which starts discovery if the user agreed.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        mProgress.setVisibility(View.GONE);
        // Coming back from a control screen clears the app-wide connected device and disconnects
        // the earlier selection, so each visit begins unconnected.
        LifeCycleCallbacks.get().setConnectedDevice(null);
        if (mSelectedDevice != null) {
            mSelectedDevice.disconnect();
            mSelectedDevice = null;
        }
        mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);
        mDeviceDiscoverService.startDiscover(this);
    }

    @Override
    public void onPause() {
        // Discovery stops while the screen is hidden; onResume starts it again.
        if (mDeviceDiscoverService != null) {
            mDeviceDiscoverService.stopDiscover();
        }
        // A connection not yet confirmed is given up with the screen, as onResume drops the
        // selection: its retry and its receiver go now.
        if (mSelectedDevice != null && !isConnected) {
            mHandler.removeCallbacks(retryRunnable);
            unregisterReceiver(mBroadcast);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    onBluetoothEnabled();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Returns true when the adapter is missing or disabled
    private boolean isBluetoothDisabled() {
        return mBtAdapter == null || !mBtAdapter.isEnabled();
    }

    /**
     * Either asks the user to enable Bluetooth, with the result handled in onActivityResult, or
     * starts discovery straight away when it is already on.
     */
    private void checkEnableBt() {
        if (isBluetoothDisabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            onBluetoothEnabled();
        }
    }

    @Override
    public void onPermissionsGranted() {
        // Once permissions are granted, move on to enabling Bluetooth or discovering.
        checkEnableBt();
    }

    private void onBluetoothEnabled() {
        mDeviceDiscoverService.startDiscover(this);
    }

    @Override
    public void onDeviceSelected(Device device) {
        // The spinner stays until the receiver confirms the connection or the retries run out.
        mProgress.setVisibility(View.VISIBLE);
        mSelectedDevice = device;
        device.connect();
        // The first retry check comes 10 seconds after the connect; the runnable reposts itself
        // for later checks.
        mHandler.postDelayed(retryRunnable, 10000);
        // Registered for each selection and unregistered by the receiver once the connection is
        // confirmed, or by onPause before that.
        registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.datachange"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDeviceDiscover(Device device) {
        Log.d("test", "found");
        // The first device found closes the searching dialog.
        progressDialog.dismiss();
        tableLayout.addDevice(device);

    }

    @Override
    public void onDeviceDisconnect(Device device) {
        progressDialog.dismiss();
    }

    @Override
    public void onDiscoverFinish() {
        // A new scan begins each time one ends, so the list keeps filling while the screen is
        // visible.
        mDeviceDiscoverService.startDiscover(this);
    }

    /**
     * Without confirmation, every 10 seconds the connection is dropped and reopened: with
     * retry_count at 0, 1 and 2 it reconnects at 10, 20 and 30 seconds, and the check at 40
     * seconds hides the spinner and shows mess_connect_fail.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (retry_count < 3) {
                mSelectedDevice.disconnect();
                retry_count++;
                mSelectedDevice.connect();
                mHandler.postDelayed(retryRunnable, 10000);
            } else {
                mProgress.setVisibility(View.GONE);
                Toast.makeText(SearchActivity.this, getResources().getText(R.string.mess_connect_fail), Toast.LENGTH_LONG).show();
            }
        }
    };

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only while a device is selected and reports itself
            // connected.
            if ("com.digisine.hybridinverter.receiver.datachange".equals(intent.getAction()) && mSelectedDevice != null) {
                if (mSelectedDevice.isConnected()) {
                    Log.d("test", "mBroadcast");
                    if (!isConnected) {
                        mHandler.removeCallbacks(retryRunnable);
                        mProgress.setVisibility(View.GONE);
                        unregisterReceiver(mBroadcast);
                        Intent mIntent = null;
                        // The module name picks the target screen: Hybrid, DC2DC, wind, Solar or
                        // streetLamp; each target receives the device through its static setDevice
                        // before it is started.
                        if (mSelectedDevice.getDeviceModule().name().equals("Hybrid")) {
                            DeviceInfoActivity.setDevice(mSelectedDevice);
                            mIntent = new Intent(SearchActivity.this, DeviceInfoActivity.class);
                        } else if (mSelectedDevice.getDeviceModule().name().equals("DC2DC")) {
                            ControlActivity.setDevice(mSelectedDevice);
                            mIntent = new Intent(SearchActivity.this, ControlActivity.class);
                        } else if (mSelectedDevice.getDeviceModule().name().equals("wind")) {
                            WindControlActivity.setDevice(mSelectedDevice);
                            mIntent = new Intent(SearchActivity.this, WindControlActivity.class);
                        } else if (mSelectedDevice.getDeviceModule().name().equals("Solar")) {
                            SolarControlActivity.setDevice(mSelectedDevice);
                            mIntent = new Intent(SearchActivity.this, SolarControlActivity.class);
                        } else if (mSelectedDevice.getDeviceModule().name().equals("streetLamp")) {
                            StreetLampControlActivity.setDevice(mSelectedDevice);
                            mIntent = new Intent(SearchActivity.this, StreetLampControlActivity.class);
                        }
                        Log.d("device","device name ="+mSelectedDevice.getDeviceModule().name()	);
                        // Recorded app-wide so onResume can clear it when the user returns.
                        LifeCycleCallbacks.get().setConnectedDevice(mSelectedDevice);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                        // Set last, after the screen is launched, so any further data-change
                        // broadcast is ignored.
                        isConnected = true;
                    }
                }
            }
        }
    };
}
