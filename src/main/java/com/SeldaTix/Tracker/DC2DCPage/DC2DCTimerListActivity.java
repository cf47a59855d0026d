/*
 * Lists the timers of a device handed in through the static setDevice and sends edits back to it.
 * The list adapter is rebuilt from getTimers on each resume and on each timerupdate broadcast,
 * with this activity as the item listener. onSave shows the progress view and passes the timer to
 * the device. The broadcast handler hides the progress view again once the device reports it is
 * connected.
 */
package com.SeldaTix.Tracker.DC2DCPage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.DC2DCPage.view.TimerListAdapter;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.view.TimerListItemClickListener;

public class DC2DCTimerListActivity extends AppCompatActivity implements TimerListItemClickListener, View.OnClickListener{

    public static final int TIMER_SETTING_REQUEST = 3;
    private static Device mDevice;
    private View mProgressView;
    private ListView mTimerListView;

    public static void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dc2dc_timerlist);
        mProgressView = findViewById(R.id.progress);
        mTimerListView = findViewById(R.id.timer_list);
        // mDevice must be set before this screen is created. While it is not connected the
        // progress view stays visible until a timerupdate broadcast finds it connected.
        if (mDevice.isConnected()) {
            mProgressView.setVisibility(View.GONE);
        } else {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("test", "timerListActivity onResume");
        // A new adapter on each resume, so timer changes made while away show when the screen
        // returns.
        TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
        adapter.setOnTimerListItemClickListener(this);
        mTimerListView.setAdapter(adapter);
        registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.timerupdate"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onSave(int index, Timer timer) {
        mProgressView.setVisibility(View.VISIBLE);
        // The progress view stays up until a timerupdate broadcast arrives while the device is
        // connected.
        mDevice.setTimer(index, timer);
    }

    @Override
    public void onCancel(int index) {
    }


    DataChangeReceiver mBroadcast = new DataChangeReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // runOnUiThread puts the view changes on the main thread, and runs them at once when
            // already there.
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  if (mDevice.isConnected()) {
                                      mProgressView.setVisibility(View.GONE);
                                  }
                                  // Builds a fresh adapter instead of updating the old one, so the
                                  // click listener is set again on each new adapter.
                                  TimerListAdapter adapter = new TimerListAdapter(mDevice.getTimers());
                                  mTimerListView.setAdapter(adapter);
                                  adapter.setOnTimerListItemClickListener(DC2DCTimerListActivity.this);
                                  mTimerListView.requestLayout();
                              }
                          }
            );
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
