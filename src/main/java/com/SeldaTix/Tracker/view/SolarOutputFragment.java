/*
 * Displays the load side of the selected device: load voltage and current as gauges and numbers,
 * load power, and the load percentage as a whole number. A progress view is made visible when the
 * view is created. It is hidden on the first onDeviceUpdate, whether or not that update carries a
 * device. onViewCreated must run before any update, because onDeviceUpdate uses the view fields
 * without checking them.
 */
package com.SeldaTix.Tracker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.SeldaTix.Tracker.DC2DCPage.view.FloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourFloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.PowerPercentageView;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

public class SolarOutputFragment extends DataFragment {

    private PowerPercentageView mVPercentageView;
    private PowerPercentageView mAPercentageView;
    private FloatNumberView mVTextView;
    private FloatNumberView mATextView;
    private FourFloatNumberView mWTextView;
    private FourNumberView mLoadTextView;
    /**
     * The loading indicator is visible from view creation until an update arrives.
     */
    private View mProgressView;

    public SolarOutputFragment() {
    }

    @Override
    public void onDeviceUpdate(Device device) {
        mSelectedDevice = device;
        // updateView draws nothing for a null device, but the progress view below is still hidden.
        // It therefore marks that an update came, not that data is on screen.
        updateView();

        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.solar_output_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressView = view.findViewById(R.id.progress);
        // The spinner is forced visible each time the view is recreated, so it reappears until the
        // next update.
        mProgressView.setVisibility(View.VISIBLE);

        mVPercentageView = view.findViewById(R.id.solar_outputV);
        mAPercentageView = view.findViewById(R.id.solar_outputA);

        mVTextView = view.findViewById(R.id.solar_output_voltage);
        mATextView = view.findViewById(R.id.solar_output_ampere);

        mWTextView = view.findViewById(R.id.solar_output_wattage);
        mLoadTextView = view.findViewById(R.id.solar_output_loading);

        init_();
    }

    private void init_() {
        mVPercentageView.setPercentage(0f);
        mVTextView.setValue(0f);

        mAPercentageView.setPercentage(0f);
        mATextView.setValue(0f);

        mWTextView.setValue(0f);
        mLoadTextView.setPower(0);
    }

    private void updateView() {
        if (mSelectedDevice != null) {
            // The gauge gets the raw load voltage with no scaling here.
            mVPercentageView.setPercentage(mSelectedDevice.getLoadVoltage());
            mVTextView.setValue(mSelectedDevice.getLoadVoltage());

            mAPercentageView.setPercentage(mSelectedDevice.getLoadCurrent());
            mATextView.setValue(mSelectedDevice.getLoadCurrent());

            mWTextView.setValue(mSelectedDevice.getLoadPower());
            // getLoadPercentage goes straight to the integer setPower readout, with no cast,
            // unlike the total power in the other fragments.
            mLoadTextView.setPower(mSelectedDevice.getLoadPercentage());
        }
    }
}
