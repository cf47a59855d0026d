/*
 * Shows a compact summary of the selected device: a battery icon picked from its battery
 * percentage, an on/off button, and the total power as a whole number. onCreateView inflates the
 * layout, and onViewCreated looks up the views and zeroes the readout. Each onDeviceUpdate stores
 * the device in the inherited mSelectedDevice and redraws. The view fields are only assigned in
 * onViewCreated, so updateView relies on that having run first.
 */
package com.SeldaTix.Tracker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.SeldaTix.Tracker.DC2DCPage.view.FourNumberView;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

public class SampleModeFragment extends DataFragment {

    private FourNumberView mTotalWattTextView;
    private ImageView mBatteryView;
    private ImageButton mOpen;

    public SampleModeFragment() {
    }

    @Override
    public void onDeviceUpdate(Device device) {
        // A null device is stored as well; updateView then draws nothing, so the screen keeps its
        // previous values.
        mSelectedDevice = device;
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_mode_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotalWattTextView = view.findViewById(R.id.solar_totalwatttext);
        mBatteryView = view.findViewById(R.id.batteryImage);
        mOpen = view.findViewById(R.id.btn_solar_on);
        mOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the first device update do nothing. After a click, the icon
                // changes only when a later update reports a different getPower state.
                if (mSelectedDevice != null) {
                    mSelectedDevice.switchOnOff();
                }
            }
        });

        init_();
    }

    private void init_() {

        mTotalWattTextView.setPower(0);
    }

    private void updateView() {
        if (mSelectedDevice != null) {
            // For example, 80 gives battery_high, 50 gives battery_mid and 20 gives battery_low,
            // because the three branches split at 75 and 35.
            if (mSelectedDevice.getBatteryPercentage() >= 75) {
                mBatteryView.setImageResource(R.drawable.battery_high);
            } else if (mSelectedDevice.getBatteryPercentage() >= 35 && mSelectedDevice.getBatteryPercentage() < 75) {
                mBatteryView.setImageResource(R.drawable.battery_mid);
            } else if (mSelectedDevice.getBatteryPercentage() < 35) {
                mBatteryView.setImageResource(R.drawable.battery_low);
            }

            if (mSelectedDevice.getPower()) {
                mOpen.setImageResource(R.drawable.load_on);
            } else {
                mOpen.setImageResource(R.drawable.load_off);
            }

            // The cast to int drops any fraction before FourNumberView.setPower shows the value.
            mTotalWattTextView.setPower((int) mSelectedDevice.getTotalPower());
        }
    }
}
