/*
 * Control screen for one street-lamp Device, handed over through the static setDevice before the
 * activity starts. It shows the device's name, icon and power state, and on resume it posts a poll
 * that asks a connected device to update its status. Each DATA_CHANGE broadcast then either
 * schedules the next poll three seconds later or, once the device reports it is disconnected,
 * disconnects and closes the screen. Every such broadcast also refreshes the power indicator.
 * Clicks toggle power, open the settings screen, or disconnect and leave.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;

public class StreetLampControlActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so the value set through setDevice is there when onCreate runs; onCreate reads it
     * without a null test, so setDevice must come first.
     */
    private static Device mSelectedDevice;
    private TextView mNameView;
    private ImageView mIconView;
    private View mStatusView;
    /**
     * Created while the activity is built on the main thread, so the runnables it runs can touch
     * views.
     */
    private Handler mHandle = new Handler();

    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "streetLamp control onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_street_lamp_control);
        mStatusView = findViewById(R.id.device_status);
        mIconView = findViewById(R.id.device_img);
        mNameView = findViewById(R.id.streetLamp_device_name);
        mNameView.setText(mSelectedDevice.getName());
        if (mSelectedDevice.getIcon() != null) {
            mIconView.setImageBitmap(mSelectedDevice.getIcon());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSelectedDevice != null) {
            // Name and icon may have changed in the settings screen.
            mNameView.setText(mSelectedDevice.getName());
            if (mSelectedDevice.getIcon() != null) {
                mIconView.setImageBitmap(mSelectedDevice.getIcon());
            }
            // Removing first keeps no more than one poll pending each time the screen resumes.
            mHandle.removeCallbacks(updateDataHandler);
            mHandle.post(updateDataHandler);
        }
        // Paired with the unregister call in onPause, so broadcasts reach this screen only while
        // it is in the foreground; RECEIVER_NOT_EXPORTED keeps other apps from delivering to it.
        registerReceiver(mBroadcast, new IntentFilter(DataChangeReceiver.DATA_CHANGE), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        // Stopping the poll here means no status request goes out while the screen is hidden.
        mHandle.removeCallbacks(updateDataHandler);
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    /**
     * One poll step that does not reschedule itself; the next run is posted by the receiver when a
     * DATA_CHANGE broadcast arrives.
     */
    private Runnable updateDataHandler = new Runnable() {

        @Override
        public void run() {
            if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                mSelectedDevice.updateStatus();
            }
            if (mSelectedDevice != null && !mSelectedDevice.isConnected()) {
                Log.d("test","reconnect");
            }
        }
    };

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("test", "mBroadcast control");
            // Example: while the device stays connected, each broadcast replaces any pending poll
            // with one due 3000 ms later, so polling follows about three seconds behind the last
            // data change.
            if (intent.getAction().equals(DataChangeReceiver.DATA_CHANGE)) {
                if (mSelectedDevice.isConnected()) {
                    mHandle.removeCallbacks(updateDataHandler);
                    mHandle.postDelayed(updateDataHandler, 3000);
                } else {
                    mHandle.removeCallbacks(updateDataHandler);
                    if (mSelectedDevice != null) {
                        mSelectedDevice.disconnect();
                    }
                    finish();
                }
            }

            // Runs after the branch above, so the indicator is refreshed even when the screen is
            // finishing.
            if (DataChangeReceiver.DATA_CHANGE.equals(intent.getAction())) {
                updateView();
            }
        }
    };

    private void updateView() {
        Log.d("test", "updateView");
        if (mSelectedDevice != null) {

            if (mSelectedDevice.getPowerState()) {
                mStatusView.setBackgroundResource(R.drawable.status_on);
            } else {
                mStatusView.setBackgroundResource(R.drawable.status_off);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (mSelectedDevice != null) {
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
            case R.id.device_status:
                Log.d("test","mSelectedDevice.getPowerState() = "+mSelectedDevice.getPowerState());
                if (mSelectedDevice != null) {
                    // Sends the opposite of the last known state; the indicator changes only when
                    // updateView runs on a later DATA_CHANGE.
                    mSelectedDevice.setPowerState(!mSelectedDevice.getPowerState());
                }
                break;
            case R.id.edit_btn:
                // Settings open only for a connected device, which is handed over through the same
                // kind of static setter this screen uses.
                if(mSelectedDevice != null && mSelectedDevice.isConnected()){
                    StreetLampSettingActivity.setDevice(mSelectedDevice);
                    startActivity(new Intent(StreetLampControlActivity.this, StreetLampSettingActivity.class));
                }
                break;
        }
    }
}
