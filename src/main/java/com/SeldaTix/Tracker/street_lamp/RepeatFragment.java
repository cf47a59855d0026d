/*
 * Shows seven weekday checkboxes and keeps a Timer_sl's repeat days in step with them.
 * onCreateView maps each checkbox to its Weekday and makes this fragment its listener. Each check
 * change then adds that day to the timer or removes it. setTimer has to be called before any check
 * change, because the handler uses the timer without a null test.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeldaTix.Tracker.DC2DCPage.view.Checkbox;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer_sl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RepeatFragment extends Fragment implements Checkbox.OnCheckedChangeListener {

    private Timer_sl mTimer;

    /**
     * Lookup from each checkbox to the weekday it stands for; it is rebuilt on every onCreateView,
     * so it holds only the current view's boxes.
     */
    private Map<Checkbox, Timer_sl.Weekday> mCheckboxMap;

    /**
     * Stays true for the fragment's lifetime, so the boxes are forced to checked only on the first
     * resume and later resumes keep the user's choices.
     */
    private boolean isInit = false;

    public void setTimer(Timer_sl timer) {
        mTimer = timer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.repeat_list, container, false);
        mCheckboxMap = new HashMap<>();
        Checkbox checkBox = view.findViewById(R.id.check_sun);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.SUN);
        checkBox = view.findViewById(R.id.check_mon);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.MON);
        checkBox = view.findViewById(R.id.check_tue);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.TUE);
        checkBox = view.findViewById(R.id.check_wed);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.WED);
        checkBox = view.findViewById(R.id.check_thu);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.THU);
        checkBox = view.findViewById(R.id.check_fri);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.FRI);
        checkBox = view.findViewById(R.id.check_sat);
        checkBox.setOnCheckedChangeListener(this);
        mCheckboxMap.put(checkBox, Timer_sl.Weekday.SAT);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isInit) {
            Set<Checkbox> keys = mCheckboxMap.keySet();
            for (Checkbox checkbox : keys) {
                // The starting state is every day selected.
                checkbox.setChecked(true);
            }
            isInit = true;
        }
    }

    @Override
    public void onCheckedChanged(Checkbox checkbox, boolean state) {
        // Example: unchecking the Monday box calls removeRepeat(Weekday.MON), and checking it
        // again calls addRepeat(Weekday.MON).
        if (state) {
            mTimer.addRepeat(mCheckboxMap.get(checkbox));
        } else {
            mTimer.removeRepeat(mCheckboxMap.get(checkbox));
        }
    }
}
