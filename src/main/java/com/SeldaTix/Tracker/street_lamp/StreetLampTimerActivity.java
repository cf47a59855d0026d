/*
 * Shows the timers of the shared `Device` as a list, adds a timer through `TimerSettingActivity`
 * and removes timers by swipe. `setDevice` must run before the activity is created, because
 * `onCreate` reads `mDevice` at once. Each change to the device shows the progress view. The view
 * is hidden, and the list rebuilt, when a timer-update broadcast arrives. That broadcast is
 * received only between `onResume` and `onPause`. A returned timer is refused when its shifted
 * hour and minute equal those of a timer already on the device, and the add button is refused once
 * three or more timers exist.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer_sl;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;

import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

public class StreetLampTimerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so every instance of this screen works on the same device set through `setDevice`.
     */
    private static Device mDevice;
    private View mProgressView;
    private ListView mTimerListView;
    /**
     * Passed to `startActivityForResult` in `onClick` and matched again in `onActivityResult`.
     */
    public static final int TIMER_SETTING_REQUEST = 3;

    public static void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d("test", "StreetLampTimerActivity onActivityResult");
        Log.d("test", "requestCode = "+requestCode+"resultCode = "+resultCode+"data = "+data);
        // Only an OK result that carries extras is handled; back from the settings screen sets no
        // result, so nothing is added.
        if (requestCode == TIMER_SETTING_REQUEST && resultCode == RESULT_OK
                && data != null && data.getExtras() != null) {
            // Stays visible until the timer-update broadcast hides it, except in the duplicate
            // branch below, which hides it itself.
            mProgressView.setVisibility(View.VISIBLE);
            // The "data" key matches the bundle key `TimerSettingActivity` uses when it returns
            // the timer.
            Timer_sl timer_sl = data.getExtras().getParcelable("data");
            Log.d("test", "repeat "+timer_sl.getRepeat());
            Calendar c1 = Calendar.getInstance();
            c1.setTime(timer_sl.getTime());
            // Listed timers hold the hour as sent to the lamp (Device.updateTimer), so the new
            // timer's local hour is shifted the same way before the times are compared.
            int timeZone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (ZonedDateTime.now().getOffset().getTotalSeconds() / 3600) : 8;
            // Example: local 20:xx at offset +8 gives (20 - 8 + 16 + 24) % 24 = 4, and
            // `TimerListAdapter` maps 4 back to 4 + 8 - 16 = -4, wrapped to 20. The added 24 keeps
            // the sum non-negative for any whole-hour offset from -12 to +14.
            c1.set(Calendar.HOUR_OF_DAY, (c1.get(Calendar.HOUR_OF_DAY) - timeZone + 16 + 24) % 24);

            // Reject a new timer whose time matches an existing one
            for (Timer_sl timer : mDevice.getTimers_sl()) {
                Calendar c2 = Calendar.getInstance();
                c2.setTime(timer.getTime());
                // Only hour and minute are compared; power, enable state and repeat days are
                // ignored, so an ON and an OFF timer at the same minute still clash.
                if (c2.get(Calendar.HOUR_OF_DAY) == c1.get(Calendar.HOUR_OF_DAY) && c2.get(Calendar.MINUTE) == c1.get(Calendar.MINUTE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(R.string.timer_existed));
                    builder.setNegativeButton(getString(R.string.dialog_confirm), null).show();
                    mProgressView.setVisibility(View.GONE);
                    return;
                }
            }

            // The list is not refreshed here; it is rebuilt when the timer-update broadcast
            // arrives.
            mDevice.addTimer(timer_sl, true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_lamp_timer);

        mProgressView = findViewById(R.id.progress);
        mTimerListView = findViewById(R.id.timer_list);
        // With isFake true the adapter shifts each stored hour back to local time for display.
        mTimerListView.setAdapter(new TimerListAdapter(mDevice, mDevice.getTimers_sl(), true));

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        mTimerListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Every row may be swiped away.
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                Log.d("test", "onDismiss  " + reverseSortedPositions);
                                mProgressView.setVisibility(View.VISIBLE);
                                for (int position : reverseSortedPositions) {
                                    // Each position is looked up in `getTimers_sl()` at the moment
                                    // of its removal.
                                    mDevice.removeTimer(mDevice.getTimers_sl().get(position));
                                }
                                // The list is rebuilt at once, but the progress view stays until
                                // the update broadcast hides it.
                                mTimerListView.setAdapter(new TimerListAdapter(mDevice, mDevice.getTimers_sl(), true));
                            }
                        });
        mTimerListView.setOnTouchListener(touchListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The same action string is checked again in the receiver; registration lasts only while
        // the screen is resumed.
        registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.timerupdate"), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.add:
                // Three timers is the ceiling; the fourth add is refused with a dialog.
                if (mDevice.getTimers_sl().size() >= 3) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.timer_limit_mess))
                            .setNegativeButton(getString(R.string.dialog_confirm), null).show();
                } else {
                    Log.d("test", "Add onClick go TimerSettingActivity");
                    Intent intent = new Intent(this, TimerSettingActivity.class);
                    // The settings screen reads its timer from a static field, so it must be set
                    // before the start; the new timer begins at the current date and time.
                    TimerSettingActivity.setTimer(new Timer_sl(new Date(), true));
                    startActivityForResult(intent, TIMER_SETTING_REQUEST);
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.digisine.hybridinverter.receiver.timerupdate".equals(intent.getAction())) {
                // Broadcasts that arrive before a device is set are ignored.
                if (mDevice == null) {
                    return;
                }

                // View changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressView.setVisibility(View.GONE);
                        mTimerListView.setAdapter(new TimerListAdapter(mDevice, mDevice.getTimers_sl(), true));
                    }
                });
            }
        }
    };

}
