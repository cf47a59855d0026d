/*
 * An Android list adapter that draws one editable row per Timer: on and off times, each with an
 * enable switch, a weekday repeat picker, and a save/cancel bar. getView gives each row a working
 * copy of its Timer, and the switches, time pickers and repeat dialog change that copy and show
 * the bar. Save passes the copy and the row position to the listener's onSave, while cancel resets
 * the copy and the views from the original Timer. setTimer copies a Timer into a row's views, with
 * isInit muting the switch listeners while it runs. Save does nothing until
 * setOnTimerListItemClickListener has been called.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer;
import com.SeldaTix.Tracker.view.TimerListItemClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Rows are inflated from timer_list_item2 and edits reach the outside only through
 * TimerListItemClickListener.onSave.
 */
public class TimerListAdapter extends BaseAdapter {
    /**
     * Backing array indexed by row position, the same index used for isInit; getView reads the
     * Timer at that position but never writes into this array.
     */
    private Timer[] mTimerList;

    public boolean isAdd;
    // true while a row is being drawn, so the switch listeners don't show the save bar
    public boolean[] isInit;

    /**
     * Null until setOnTimerListItemClickListener is called; while null, the save button returns
     * early and keeps the save bar showing.
     */
    private TimerListItemClickListener mTimerListItemClickListener;

    /**
     * timers must be non-null. isInit gets one flag per timer; getView sets it around each
     * render, so rendering is silent.
     */
    public TimerListAdapter(Timer[] timers) {
        mTimerList = timers;
        Log.d("test", "timers = " + timers);
        mTimerListItemClickListener = null;
        isAdd = true;
        // Sized from timers.length so isInit[position] lines up with mTimerList[position]; every
        // flag starts true and each getView clears its own after drawing.
        isInit = new boolean[timers.length];
        for (int i = 0; i < isInit.length; i++) {
            isInit[i] = true;
        }
    }

    @Override
    public int getCount() {
        // Row count equals the array length; an empty array gives an empty list.
        return mTimerList.length;
    }

    @Override
    public Object getItem(int position) {
        return mTimerList[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the array order and is not tied to any
        // Timer value.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final Timer timer = mTimerList[position];
        // Working copy built from the original's four fields plus its repeat; every control in the
        // row edits this copy, so the original is still there for cancel to restore from.
        final Timer changed_timer = new Timer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
        changed_timer.setRepeat(timer.getRepeat());

        // Each call inflates a fresh row without a parent, ignoring the recycled view, so every
        // listener below closes over this row's own views and changed_timer.
        final View rootView = View.inflate(parent.getContext(), R.layout.timer_list_item2, null);
        final View check_view = rootView.findViewById(R.id.check_layout);

        ImageView check_img = rootView.findViewById(R.id.timer_check);
        ImageView cancel_img = rootView.findViewById(R.id.timer_cancel);

        Switch timer_on_switch = rootView.findViewById(R.id.timer_on_switch);
        Switch timer_off_switch = rootView.findViewById(R.id.timer_off_switch);

        final Button on_timer_view = rootView.findViewById(R.id.on_time);
        final Button off_timer_view = rootView.findViewById(R.id.off_time);

        // Updates the copy, the time button's enabled state and its text; the save bar appears
        // only for a user toggle, not for the setChecked made during drawing.
        timer_on_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changed_timer.setOnEnable(isChecked);
                on_timer_view.setEnabled(isChecked);
                setOnTimerView(rootView, changed_timer);
                // This check is skipped while the row renders, when isInit[position] is true.
                if (!isInit[position])
                    check_view.setVisibility(View.VISIBLE);
            }
        });

        timer_off_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Same flow as the on switch, applied to the off enable flag and the off time
                // button.
                changed_timer.setOffEnable(isChecked);
                off_timer_view.setEnabled(isChecked);
                setOffTimerView(rootView, changed_timer);
                if (!isInit[position])
                    check_view.setVisibility(View.VISIBLE);
            }
        });

        // Save hands the edited copy, not the list's Timer, to onSave together with this row's
        // position.
        check_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("test", "check_button " + mTimerListItemClickListener);
                if (mTimerListItemClickListener == null)
                    return;
                // The empty-set check runs only after a listener is known to exist, so nothing in
                // the copy changes when save is ignored.
                if (changed_timer.getRepeat().size() == 0)
                    changed_timer.setRepeat(255);

                mTimerListItemClickListener.onSave(position, changed_timer);
                // INVISIBLE hides the bar but keeps its layout space, whereas cancel uses GONE,
                // which removes it from the layout.
                check_view.setVisibility(View.INVISIBLE);
            }
        });

        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the copy field by field, so later edits in this row start again from the
                // original values.
                changed_timer.setTimer(timer.getOnTime(), timer.isOnEnable(), timer.getOffTime(), timer.isOffEnable());
                changed_timer.setRepeat(timer.getRepeat());
                // Redraws from the original; isInit[position] is false at this point, so if
                // setChecked flips a switch its listener runs and shows the bar before the next
                // line hides it.
                setTimer(rootView, timer);
                check_view.setVisibility(View.GONE);
            }
        });

        on_timer_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current clock time in 24-hour mode, not at the timer's
                // stored on time.
                Calendar calendar = Calendar.getInstance();

                TimePickerDialog dlg = new TimePickerDialog(parent.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Only hour and minute are set, so the date, seconds and milliseconds stay
                        // at now; picking 7 and 30 gives today at 07:30 plus the current seconds,
                        // shown as "07:30".
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        changed_timer.setOnTime(calendar.getTime());

                        setOnTimerView(rootView, changed_timer);
                        // Picking a time always shows the save bar, without the isInit check the
                        // switch listeners use.
                        check_view.setVisibility(View.VISIBLE);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dlg.setTitle(R.string.timer_on_title);
                dlg.show();

                // The dialog's buttons are set only after show(), because an AlertDialog has no
                // buttons to return from getButton before then.
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });

        off_timer_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();

                TimePickerDialog dlg = new TimePickerDialog(parent.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        changed_timer.setOffTime(calendar.getTime());

                        setOffTimerView(rootView, changed_timer);
                        check_view.setVisibility(View.VISIBLE);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dlg.setTitle(R.string.timer_off_title);
                dlg.show();

                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });

        // Tapping the weekday strip opens the repeat dialog, which edits changed_timer's repeat
        // set directly.
        View weekdays = rootView.findViewById(R.id.weekdays);
        weekdays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRepeatView(rootView, changed_timer);
            }
        });

        // setChecked in setTimer fires the switch listeners, so isInit[position] is true around it
        // on every draw of the row, the first and each later one, and drawing never shows the
        // save bar.
        isInit[position] = true;
        setTimer(rootView, timer);
        isInit[position] = false;

        return rootView;
    }

    /**
     * Builds a dialog with one box per weekday, each initially checked when the day is in the
     * timer's repeat set.
     */
    private void showRepeatView(final View parent, final Timer timer) {
        final Context context = parent.getContext();
        final View check_view = parent.findViewById(R.id.check_layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.repeat_dialog_title);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.repeat_list, null);
        Checkbox weekday_chk;

        weekday_chk = layout.findViewById(R.id.check_sun);
        // The initial state is set before the listener is attached, so this setChecked does not
        // change the set.
        if (timer.getRepeat().contains(Timer.Weekday.SUN))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        // Each box's listener adds or removes its day from the set returned by getRepeat as soon
        // as it is toggled, before OK or Cancel is pressed.
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.SUN);
                else
                    timer.getRepeat().remove(Timer.Weekday.SUN);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_mon);
        if (timer.getRepeat().contains(Timer.Weekday.MON))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.MON);
                else
                    timer.getRepeat().remove(Timer.Weekday.MON);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_tue);
        if (timer.getRepeat().contains(Timer.Weekday.TUE))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.TUE);
                else
                    timer.getRepeat().remove(Timer.Weekday.TUE);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_wed);
        if (timer.getRepeat().contains(Timer.Weekday.WED))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.WED);
                else
                    timer.getRepeat().remove(Timer.Weekday.WED);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_thu);
        if (timer.getRepeat().contains(Timer.Weekday.THU))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.THU);
                else
                    timer.getRepeat().remove(Timer.Weekday.THU);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_fri);
        if (timer.getRepeat().contains(Timer.Weekday.FRI))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.FRI);
                else
                    timer.getRepeat().remove(Timer.Weekday.FRI);
            }
        });

        weekday_chk = layout.findViewById(R.id.check_sat);
        if (timer.getRepeat().contains(Timer.Weekday.SAT))
            weekday_chk.setChecked(true);
        else
            weekday_chk.setChecked(false);
        weekday_chk.setOnCheckedChangeListener(new Checkbox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
                if (isChecked)
                    timer.getRepeat().add(Timer.Weekday.SAT);
                else
                    timer.getRepeat().remove(Timer.Weekday.SAT);
            }
        });

        builder.setView(layout);
        // Cancel only closes the dialog, so any days already toggled stay in the set and the row's
        // day markers are not redrawn.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK redraws the day markers from the now-edited set and shows the save bar.
                setRepeatView(parent, timer);
                check_view.setVisibility(View.VISIBLE);
            }
        });
        AlertDialog builderDialog = builder.create();
        builderDialog.show();
    }

    private void setOnTimerView(View parent, final Timer timer) {
        // Shows the on time as 24-hour "HH:mm", or "--:--" when the on timer is disabled.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        Button on_timer_view = parent.findViewById(R.id.on_time);
        if (timer.isOnEnable()) {
            on_timer_view.setText(dateFormat.format(timer.getOnTime()));
        } else {
            on_timer_view.setText("--:--");
            // This only ever disables. Re-enabling is left to the switch listener, which calls
            // setEnabled(isChecked) before this method.
            on_timer_view.setEnabled(false);
        }
    }

    private void setOffTimerView(View parent, Timer timer) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        Button off_timer_view = parent.findViewById(R.id.off_time);
        if (timer.isOffEnable()) {
            off_timer_view.setText(dateFormat.format(timer.getOffTime()));
        } else {
            off_timer_view.setText("--:--");
            // Like the on button, this path only disables; the off switch listener re-enables the
            // button before calling here.
            off_timer_view.setEnabled(false);
        }
    }

    /**
     * Loops over every Weekday value, maps each of the seven cases to its marker view and sets its
     * visibility from the repeat set.
     */
    private void setRepeatView(View parent, final Timer timer) {
        for (Timer.Weekday weekday_val : Timer.Weekday.values()) {
            View weekday_img = null;
            switch (weekday_val) {
                case SUN:
                    weekday_img = parent.findViewById(R.id.item_sun);
                    break;

                case MON:
                    weekday_img = parent.findViewById(R.id.item_mon);
                    break;

                case TUE:
                    weekday_img = parent.findViewById(R.id.item_tue);
                    break;

                case WED:
                    weekday_img = parent.findViewById(R.id.item_wed);
                    break;

                case THU:
                    weekday_img = parent.findViewById(R.id.item_thu);
                    break;

                case FRI:
                    weekday_img = parent.findViewById(R.id.item_fri);
                    break;

                case SAT:
                    weekday_img = parent.findViewById(R.id.item_sat);
                    break;
            }

            // An empty set shows all markers; otherwise only the days in the set stay visible, so
            // a set of MON and FRI leaves item_mon and item_fri shown and the rest GONE.
            if (timer.getRepeat().size() == 0)
                weekday_img.setVisibility(View.VISIBLE);
            else if (timer.getRepeat().contains(weekday_val))
                weekday_img.setVisibility(View.VISIBLE);
            else
                weekday_img.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: texts are drawn first, then the switches, whose listeners may redraw the
     * texts and enabled states, and finally the day markers.
     */
    private void setTimer(View parent, final Timer timer) {
        setOnTimerView(parent, timer);
        setOffTimerView(parent, timer);

        Switch on_switch = parent.findViewById(R.id.timer_on_switch);
        // setChecked runs the listener only when the switch's state actually changes, so a switch
        // already matching the timer leaves the button's enabled state as it was.
        on_switch.setChecked(timer.isOnEnable());
        Switch off_switch = parent.findViewById(R.id.timer_off_switch);
        off_switch.setChecked(timer.isOffEnable());

        setRepeatView(parent, timer);
    }

    /**
     * Replaces any earlier listener; rows already drawn read the field at click time, so they use
     * the new one as well.
     */
    public void setOnTimerListItemClickListener(TimerListItemClickListener listener) {
        mTimerListItemClickListener = listener;
    }
}
