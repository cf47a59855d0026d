/*
 * An editor for one Timer. It shows the on and off times as HH:mm, or --:-- when that side is
 * disabled, along with their switches and the repeat weekdays. setTimer builds a separate Timer
 * from the given one, and getTimer returns that working copy. Picking a time in the dialog or
 * changing the weekdays edits the copy and raises the isChanged flag. Toggling a switch only logs,
 * changing neither the timer nor the flag.
 */
package com.SeldaTix.Tracker.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TimerSettingView extends FrameLayout implements View.OnClickListener {

    private View mRootView;

    private TextView mOnTime;
    private Switch mOnSwitch;
    private Switch mOffSwitch;

    private TextView mOffTime;

    private WeekdaySelectView mWeekdayView;

    /**
     * The working copy. It stays null until setTimer is called.
     */
    private Timer mTimer;

    /**
     * Set true by weekday changes and by confirmed time picks. Nothing in this class sets it back
     * to false.
     */
    private boolean isChanged = false;

    public TimerSettingView(Context context) {
        this(context, null);
    }

    public TimerSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent and then added as the only child at the end of initView.
        mRootView = inflater.inflate(R.layout.timer_list_item, null);

        mOnTime = mRootView.findViewById(R.id.on_time);
        mOffTime = mRootView.findViewById(R.id.off_time);

        mOnSwitch = mRootView.findViewById(R.id.on_switch);
        mOffSwitch = mRootView.findViewById(R.id.off_switch);

        mRootView.findViewById(R.id.on_time_setting).setOnClickListener(this);
        mRootView.findViewById(R.id.off_time_setting).setOnClickListener(this);

        mWeekdayView = mRootView.findViewById(R.id.weekday);
        mWeekdayView.setSelectChangeListener(new WeekdaySelectView.SelectChangeListener() {
            @Override
            public void onSelectChanged(List<Timer.Weekday> selectList) {
                // The weekday view hands over its full current selection, which replaces the
                // copy's repeat list.
                mTimer.setRepeat(selectList);
                isChanged = true;
            }
        });

        mOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switches are not wired to the timer. Flipping one, or setChecked in
                // setTimerView, only writes a log line.
                Log.d("test", "on onCheckedChanged " + isChecked);
            }
        });

        mOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("test", "off onCheckedChanged " + isChecked);
            }
        });

        this.addView(mRootView);
    }

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer timer) {
        // Edits go to this new Timer object rather than to the caller's timer. The caller reads
        // the edited state back through getTimer.
        mTimer = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        mTimer.setRepeat(timer.getRepeat());
        // setWeekday does not call the weekday listener, so loading a timer leaves isChanged
        // false.
        mWeekdayView.setWeekday(mTimer.getRepeat());

        setTimerView(mTimer);
    }

    private void setTimerView(Timer timer) {
        // A 24-hour pattern, for example 7:05 pm shows as 19:05. It uses the default locale and
        // time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        if (timer.isOnEnable()) {
            mOnSwitch.setChecked(true);
            mOnTime.setText(timeFormat.format(timer.getOnTime()));
        } else {
            mOnSwitch.setChecked(false);
            // A disabled side shows the placeholder even though a time is still stored.
            mOnTime.setText("--:--");

        }

        if (timer.isOffEnable()) {
            mOffSwitch.setChecked(true);
            mOffTime.setText(timeFormat.format(timer.getOffTime()));
        } else {
            mOffTime.setText("--:--");
            mOffSwitch.setChecked(false);
        }
    }

    public boolean isChanged() {
        return isChanged;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.on_time_setting:
                showTimerDialog(true);
                break;
            case R.id.off_time_setting:
                showTimerDialog(false);
                break;
            default:
                break;
        }
    }

    private void showTimerDialog(final boolean is_on) {
        // Before setTimer there is no time to edit, so clicks on the time rows are ignored.
        if (mTimer == null) {
            return;
        }

        final Calendar calendar = Calendar.getInstance();
        // The picker starts from the stored time for that side, even when that side is disabled.
        calendar.setTime(is_on ? mTimer.getOnTime() : mTimer.getOffTime());

        // The last constructor argument, true, selects the 24-hour picker. onTimeSet runs later,
        // and only if the user confirms.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute change; the stored date, seconds and milliseconds carry
                // over. For example, a stored 08:30:15 picked to 21:00 becomes 21:00:15 on the
                // same day.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                if (is_on) {
                    mTimer.setOnTime(calendar.getTime());
                    // Choosing a time also enables that side, so setTimerView then checks its
                    // switch and shows the new time.
                    mTimer.setOnEnable(true);
                } else {
                    mTimer.setOffTime(calendar.getTime());
                    mTimer.setOffEnable(true);
                }
                setTimerView(mTimer);
                isChanged = true;
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        timePickerDialog.show();
    }
}
