/*
 * Builds one list row for each `Timer_sl` in the list it is given. Each row holds an enable switch
 * that forwards user toggles to `Device.setTimerState`, the time in 24-hour form, ON or OFF text
 * for the power, and a visible marker for each repeat weekday. When isFake is true, the stored
 * hour is shifted by the current zone offset before display. This undoes the shift
 * `StreetLampTimerActivity` applies when it compares new timers. Rows are inflated anew on every
 * `getView` call.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer_sl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimerListAdapter extends BaseAdapter {

    /**
     * Count, items and rows all read this list directly.
     */
    private List<Timer_sl> mTimerList;
    private Device mDevice;
    private Boolean isFake = false;

    public TimerListAdapter(Device device, List<Timer_sl> list, Boolean isFake) {
        mDevice = device;
        mTimerList = list;
        this.isFake = isFake;
    }

    @Override
    public int getCount() {
        return mTimerList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTimerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after a removal the same id can name a different timer.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        final Timer_sl timer = mTimerList.get(position);
        View timerItem;
        // `convertView` is not reused, so every call inflates a fresh row.
        timerItem = View.inflate(parent.getContext(), R.layout.timer_list_item_sl, null);
        Switch enable = timerItem.findViewById(R.id.timer_enable);
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // `setChecked` below fires this listener. Because the new state then equals
                // `timer.isEnable()`, the guard stops that call from reaching the device; only
                // real user toggles do.
                if (isChecked != timer.isEnable()) {
                    mDevice.setTimerState(timer, isChecked, true);
                }
            }
        });
        enable.setChecked(timer.isEnable());
        TextView time = timerItem.findViewById(R.id.text_time);

        // "kk" gives hours 01 to 24, so midnight formats as "24". 24 + 8 - 16 = 16 gives the same
        // result as 0 + 8 - 16 = -8 wrapped to 16.
        DateFormat dateFormat = new SimpleDateFormat("kk:mm", Locale.getDefault());
        String timeText = dateFormat.format(timer.getTime());

        Log.d("test", "timeText = " + timeText);

        //adjust time
        if (isFake) {

            // When isFake, the shown hour is the stored hour plus the current zone offset minus
            // 16. Example: 10:30 at offset +8 gives 10 + 8 - 16 = 2, shown as "2:30".
            String[] split = dateFormat.format(timer.getTime()).split(":");
            TimeZone tz = TimeZone.getDefault();

            Log.d("test", "separated hour = " + split[0]);
            Log.d("test", "tz = " + tz);

            // `split[0]` is the hour field; `split[1]` keeps the minutes as zero-padded text.
            int hour = Integer.parseInt(split[0]);
            // Fallback UTC offset in hours when the current zone offset is unavailable
            int offset = 8;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ZonedDateTime now = ZonedDateTime.now();
                // Integer division drops part-hour offsets: +5:30 gives 5. The offset is taken for
                // the present moment, not for the timer's own date.
                offset = now.getOffset().getTotalSeconds() / 3600;
            }

            Log.d("test", "offset = " +  offset);

            int shownHour = hour + offset - 16;
            // Example: hour 3 at offset +8 gives -5, which wraps to 19; at offset -10 and hour 1,
            // -25 wraps twice, to 23.
            while (shownHour < 0) shownHour = 24 + shownHour;
            Log.d("test", " shownHour = " +  shownHour);
            // The shifted hour is not zero-padded, while the minutes keep their two digits.
            timeText = shownHour + ":" + split[1];
        }

        time.setText(timeText);

        TextView power = timerItem.findViewById(R.id.text_power);
        power.setText(timer.getPower() ? timerItem.getResources().getString(R.string.ON) : timerItem.getResources().getString(R.string.OFF));

        // Only days in the repeat set are made visible; this code never hides a marker.
        for (Timer_sl.Weekday weekday : timer.getRepeat()) {
            View repeat = null;
            switch (weekday) {
                case MON:
                    repeat = timerItem.findViewById(R.id.item_mon);
                    break;
                case TUE:
                    repeat = timerItem.findViewById(R.id.item_tue);
                    break;
                case WED:
                    repeat = timerItem.findViewById(R.id.item_wed);
                    repeat.setVisibility(View.VISIBLE);
                    break;
                case THU:
                    repeat = timerItem.findViewById(R.id.item_thu);
                    break;
                case FRI:
                    repeat = timerItem.findViewById(R.id.item_fri);
                    break;
                case SAT:
                    repeat = timerItem.findViewById(R.id.item_sat);
                    break;
                case SUN:
                    repeat = timerItem.findViewById(R.id.item_sun);
                    break;
                default:
                    break;
            }

            repeat.setVisibility(View.VISIBLE);
        }

        return timerItem;
    }
}
