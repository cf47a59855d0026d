/*
 * Hosts `TimerSettingFragment` to edit a timer handed in through the static `setTimer` before
 * launch. The fragment gets the same object, so its time and power edits are what "next" returns.
 * "Next" adds every `Weekday` value to the timer's repeat set. It then returns the timer as
 * RESULT_OK under the key "data". "Back" finishes without a result.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer_sl;

public class TimerSettingActivity extends FragmentActivity implements View.OnClickListener {

    private int mShowFragment;
    private TimerSettingFragment mTimerSettingFragment;
    private RepeatFragment mRepeatFragment;
    private TextView mNextButton;
    /**
     * Static, so it must be set through `setTimer` before the activity starts.
     */
    private static Timer_sl mTimer;

    public static void setTimer(Timer_sl timer) {
        mTimer = timer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("test", "TimerSettingActivity onCreate");

        setContentView(R.layout.timer_add);

        mNextButton = findViewById(R.id.next);

        // Set to 1 here.
        mShowFragment = 1;
        //Add TimerSettingFragment by default
        mTimerSettingFragment = new TimerSettingFragment();
        mTimerSettingFragment.setTimer(mTimer);
        // Uses the framework fragment manager because `TimerSettingFragment` is an
        // android.app.Fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment, mTimerSettingFragment).commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                // No result is set, so the caller receives RESULT_CANCELED and adds nothing.
                finish();
                break;
            case R.id.next:

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", mTimer);
                // Each returned timer therefore repeats on every weekday the enum defines.
                for (Timer_sl.Weekday weekday : Timer_sl.Weekday.values()) {
                    mTimer.addRepeat(weekday);
                }
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }
}
