/*
 * Edits the three on/off timers of a shared Device and sends the changed ones back to it. The
 * device comes in through the static setDevice, and each resume loads its timers into three
 * TimerSettingView rows. Save writes only the rows marked as changed and counts them. It then
 * either goes straight back to the control screen or shows a progress view until that many
 * timer-update broadcasts have arrived.
 */
package com.SeldaTix.Tracker.SolarMppt;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;

public class SolarTimerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rows in layout order; row i edits and saves device timer i.
     */
    private TimerSettingView[] mTimers;
    /**
     * Number of timer writes still waiting for an update broadcast; raised on save and lowered by
     * the receiver.
     */
    private int update_count;

    private View mProgressView;
    private static Device mSelectedDevice;

    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_solar_timer);

        mTimers = new TimerSettingView[3];
        mTimers[0] = findViewById(R.id.timer1);
        mTimers[1] = findViewById(R.id.timer2);
        mTimers[2] = findViewById(R.id.timer3);

        mProgressView = findViewById(R.id.progress);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The device's timer array must have at least as many entries as there are rows; setTimer
        // works on its own copy, so edits stay local until saved.
        for (int i = 0; i< mTimers.length; i++) {
            mTimers[i].setTimer(mSelectedDevice.getTimers()[i]);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.digisine.hybridinverter.receiver.timerupdate");
        registerReceiver(mBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause to pair with onResume; a broadcast that arrives while
        // paused is not seen.
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    private void goSolarActivity() {
        // Passes the device back through the control screen's static setter before starting it.
        SolarControlActivity.setDevice(mSelectedDevice);
        startActivity(new Intent(SolarTimerActivity.this, SolarControlActivity.class));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
                goSolarActivity();
                break;
            case R.id.saveTv:
                for (int i = 0; i< mTimers.length; i++) {
                    if (mTimers[i].isChanged()) {
                        mSelectedDevice.setTimer(i, mTimers[i].getTimer());
                        update_count++;
                    }
                }
                // Example: two changed rows raise the count to 2, so the screen waits for two
                // broadcasts; with no changed rows it leaves at once.
                if (update_count == 0) {
                    goSolarActivity();
                } else {
                    mProgressView.setVisibility(View.VISIBLE);
                }
            default:
                break;
        }
    }

    // waits for one update broadcast per changed timer before leaving
    private final DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.digisine.hybridinverter.receiver.timerupdate".equals(intent.getAction())
                    && (null != mSelectedDevice)) {
                update_count--;
                // Leaves only when the count reaches exactly zero, hiding the progress view first.
                if (update_count == 0) {
                    mProgressView.setVisibility(View.GONE);
                    goSolarActivity();
                }
            }
        }
    };
}
