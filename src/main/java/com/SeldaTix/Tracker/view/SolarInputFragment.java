/*
 * Displays the charge side of the selected device: voltage and current each appear as a gauge and
 * as a number, followed by charge power and a running total. onViewCreated finds the six views and
 * zeroes them. Each onDeviceUpdate stores the device in the inherited mSelectedDevice and copies
 * its readings into those views. Both steps read the same view fields, so updates only draw once
 * the view has been created.
 */
package com.SeldaTix.Tracker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeldaTix.Tracker.DC2DCPage.view.FloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourFloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.PowerPercentageView;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

public class SolarInputFragment extends DataFragment {

    private PowerPercentageView mVPercentageView;
    private PowerPercentageView mAPercentageView;

    private FloatNumberView mVTextView;
    private FloatNumberView mATextView;

    private FourFloatNumberView mWTextView;
    private FourFloatNumberView mKWTextView;

    public SolarInputFragment() {
    }

    @Override
    public void onDeviceUpdate(Device device) {
        // Passing null clears the stored device, and updateView then skips all drawing, so the
        // last shown values remain.
        mSelectedDevice = device;
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.solar_input_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mVPercentageView = view.findViewById(R.id.solar_inputV);
        mAPercentageView = view.findViewById(R.id.solar_inputA);

        mVTextView = view.findViewById(R.id.solar_input_voltage);
        mATextView = view.findViewById(R.id.solar_input_ampere);

        mWTextView = view.findViewById(R.id.solar_input_wattage);
        mKWTextView = view.findViewById(R.id.solar_input_lifewattage);

        init_();
    }

    private void init_() {
        // The views start at zero so nothing stale shows before the first update.
        mVPercentageView.setPercentage(0f);
        mVTextView.setValue(0f);

        mAPercentageView.setPercentage(0f);
        mATextView.setValue(0f);

        mWTextView.setValue(0f);
        mKWTextView.setValue(0f);
    }

    private void updateView(){
        if(mSelectedDevice!=null){
            // The gauge gets the raw battery voltage, not a value scaled here to a 0–100 range.
            // Any mapping to a fill level is left to PowerPercentageView.
            mVPercentageView.setPercentage(mSelectedDevice.getBatteryVoltage());
            mVTextView.setValue(mSelectedDevice.getBatteryVoltage());

            // Same pattern as the voltage: the raw charge current feeds both the gauge and the
            // number.
            mAPercentageView.setPercentage(mSelectedDevice.getChargeCurrent());
            mATextView.setValue(mSelectedDevice.getChargeCurrent());

            mWTextView.setValue(mSelectedDevice.getChargePower());
            // getTotalPower is cast to float because FourFloatNumberView.setValue takes a float,
            // as the 0f calls in init_ show.
            mKWTextView.setValue((float) mSelectedDevice.getTotalPower());
        }
    }
}
