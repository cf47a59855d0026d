/*
 * Edits the `Timer_sl` given through `setTimer`. The 24-hour picker writes each change into the
 * timer's time, and the on and off buttons set its power and swap text styles to mark the choice.
 * `setTimer` must be called before the view is used, because both listeners write into `mTimer`.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer_sl;

import java.util.Calendar;
import java.util.Date;

public class TimerSettingFragment extends Fragment implements View.OnClickListener {

    private TimePicker mTimerPicker;
    private Timer_sl mTimer;
    private TextView mButtonOn;
    private TextView mButtonOff;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View settingView = inflater.inflate(R.layout.time_setting, container, false);
        mTimerPicker = settingView.findViewById(R.id.timePicker);
        mTimerPicker.setIs24HourView(true);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

                // The calendar starts at now, so the stored Date keeps today's date and the
                // current seconds; only hour and minute are replaced. Picking 14:05 stores today
                // at 14:05 and the current seconds.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);

                Log.d("test", " time " +  c.getTime());
                Log.d("test", " hourOfDay " +  hourOfDay);
                Log.d("test", " minute " +  minute);

                // Until the picker moves, the timer keeps the time it was created with, such as
                // the current time for a timer started from the list screen.
                mTimer.setTime(c.getTime());
            }

        });

        mButtonOn = settingView.findViewById(R.id.btn_on);
        mButtonOn.setOnClickListener(this);
        mButtonOff = settingView.findViewById(R.id.btn_off);
        mButtonOff.setOnClickListener(this);
        return settingView;
    }

    public Date getDate() {
        Calendar c = Calendar.getInstance();
        // Sets year 0, month 0 (January) and day 0, which a lenient `Calendar` rolls to the last
        // day of the previous month. Seconds and milliseconds stay from the current time.
        c.set(0, 0, 0, mTimerPicker.getCurrentHour(), mTimerPicker.getCurrentMinute());
        return c.getTime();
    }

    public void setTimer(Timer_sl timer) {
        mTimer = timer;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_on:
                // The styles are swapped so only the chosen button shows as selected.
                mButtonOff.setTextAppearance(getActivity(), R.style.normalText);
                mButtonOn.setTextAppearance(getActivity(), R.style.selectedText);
                mTimer.setPower(true);
                break;
            case R.id.btn_off:
                mButtonOn.setTextAppearance(getActivity(), R.style.normalText);
                mButtonOff.setTextAppearance(getActivity(), R.style.selectedText);
                mTimer.setPower(false);
                break;
            default:
                break;
        }
    }
}
