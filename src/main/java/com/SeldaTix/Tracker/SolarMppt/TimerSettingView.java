/*
 * A row that shows and edits one on/off timer: on and off times as HH:mm text with a switch for
 * each, plus a weekday repeat selector. setTimer builds a fresh Timer from the one passed in, so
 * picks in the time dialog or the weekday view change only that copy and set a changed flag. The
 * owning screen reads isChanged and getTimer to decide what to save. setTimer has to be called
 * before the user edits the row; without a timer, a tap on a time setting does nothing.
 */
package com.SeldaTix.Tracker.SolarMppt;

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
import com.SeldaTix.Tracker.view.WeekdaySelectView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TimerSettingView extends FrameLayout implements View.OnClickListener {
    private TextView mOnTime;
    private TextView mOffTime;
    private Switch mOnSwitch;
    private Switch mOffSwitch;

    private WeekdaySelectView mWeekdayView;
    private Timer mTimer;
    private View mRootView;
    /**
     * Set by a weekday change or a time pick and cleared nowhere in this class, so once set it
     * stays true for the life of the view.
     */
    private boolean isChanged;

    public TimerSettingView(Context context) {
        this(context, null);
    }

    public TimerSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isChanged = false;

        initView();
    }

    private void initView() {
        // Inflated without a parent, then added as the only child of this FrameLayout at the end
        // of initView.
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.timer_list_item, null);
        mOnTime = mRootView.findViewById(R.id.on_time);
        mOffTime = mRootView.findViewById(R.id.off_time);
        mOnSwitch = mRootView.findViewById(R.id.on_switch);
        mOffSwitch = mRootView.findViewById(R.id.off_switch);
        mRootView.findViewById(R.id.on_time_setting).setOnClickListener(this);
        mRootView.findViewById(R.id.off_time_setting).setOnClickListener(this);

        mWeekdayView = mRootView.findViewById(R.id.weekday);
        mWeekdayView.setSelectChangeListener(new WeekdaySelectView.SelectChangeListener() {
            @Override
            public void onSelectChanged(List<Timer.Weekday> selections) {
                // Replaces the copy's repeat days with the current selection.
                mTimer.setRepeat(selections);
                isChanged = true;
            }
        });

        // Both switch listeners only log; toggling a switch changes neither the timer nor the
        // changed flag.
        mOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("test", "on onCheckedChanged " + isChecked);
            }
        });
        mOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("test", "off onCheckedChanged " + isChecked);
            }
        });
        addView(mRootView);
    }

    public Timer getTimer() {
        return mTimer;
    }

    public void setTimer(Timer timer) {
        // Builds a new Timer from the given one's times and enable flags, so time edits leave the
        // caller's timer alone until it is written back.
        mTimer = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        mTimer.setRepeat(timer.getRepeat());
        mWeekdayView.setWeekday(mTimer.getRepeat());

        setTimerView(mTimer);
    }

    private void setTimerView(Timer timer) {
        // Formats only hour and minute on a 24-hour clock; for example, 7:05 pm shows as 19:05. A
        // disabled side shows --:-- with its switch unchecked.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        if (timer.isOnEnable()) {
            mOnSwitch.setChecked(true);
            mOnTime.setText(sdf.format(timer.getOnTime()));
        } else {
            mOnSwitch.setChecked(false);
            mOnTime.setText("--:--");
        }

        if (timer.isOffEnable()) {
            mOffSwitch.setChecked(true);
            mOffTime.setText(sdf.format(timer.getOffTime()));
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
        int id = v.getId();
        switch (id) {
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
        if (null != mTimer) {
            final Calendar calendar = Calendar.getInstance();
            // The dialog opens at the side's stored time even when that side is disabled; the date
            // part of that time carries over.
            calendar.setTime(is_on ? mTimer.getOnTime() : mTimer.getOffTime());

            TimePickerDialog dialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only hour and minute change. Example: stored 08:30, picked 21:15, result is
                    // the same date at 21:15 with the seconds unchanged.
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                    if (is_on) {
                        mTimer.setOnTime(calendar.getTime());
                        // Picking a time also enables that side, so the row then shows the new
                        // time with its switch checked.
                        mTimer.setOnEnable(true);
                    } else {
                        mTimer.setOffTime(calendar.getTime());
                        mTimer.setOffEnable(true);
                    }
                    setTimerView(mTimer);
                    isChanged = true;
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            dialog.show();
        }
    }
}
