/*
 * Shows the selected device's output readings on one page: an OutputPowerView gauge for power,
 * text fields for voltage, frequency and current, and a status badge picked from the device's
 * output status. The device arrives through onDeviceUpdate and is kept in mSelectedDevice, which
 * is inherited from DataFragment. updateView redraws from that device when the view is first built
 * and again on each later update. An update that arrives before onCreateView is only stored,
 * because updateView returns while mChart is still null. The timer button passes the same device
 * on to TimerActivity.
 */
package com.SeldaTix.Tracker.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.TimerActivity;
import com.SeldaTix.Tracker.module.Device;

public class OutputFragment extends DataFragment implements View.OnClickListener {

    private View mRootView;
    private OutputPowerView mChart;

    @Override
    public void onDeviceUpdate(Device device) {
        mSelectedDevice = device;

        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.page_output, container, false);
        mChart = mRootView.findViewById(R.id.out_chart);
        // Sets the gauge scale to 1500 in code, replacing any powerMax the layout gave, so 750 W
        // puts the needle at 50%.
        mChart.setMax(1500);
        Button timerBtn = mRootView.findViewById(R.id.btn_timer);
        timerBtn.setOnClickListener(this);

        updateView();
        return mRootView;
    }

    private void updateView() {
        // mChart is only assigned in onCreateView, so this check lets onDeviceUpdate run before
        // the view exists without touching any widget.
        if (mChart == null) {
            return;
        }

        mChart.setPower(mSelectedDevice.getOutputPower());
        ((TextView) mRootView.findViewById(R.id.output_voltage)).setText(String.format("%.1f", mSelectedDevice.getOutputVoltage()));
        ((TextView) mRootView.findViewById(R.id.output_frq)).setText(String.format("%.1f", mSelectedDevice.getOutputFrequency()));
        ((TextView) mRootView.findViewById(R.id.output_current)).setText(String.format("%.1f", mSelectedDevice.getOutputCurrent()));

        // Temperature and battery conditions map to WARRING, while overload, voltage faults and
        // short circuit map to ERROR. A status not listed here leaves the badge as it was.
        switch (mSelectedDevice.getStatus()) {
            case NORMAL:
                mChart.setStatus(OutputPowerView.StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
                break;
            case HIGH_TEMPERATURE:
                mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.HIGH_TEMPERATURE.text());
                break;
            case BATTERY_LOW:
                mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_LOW.text());
                break;
            case BATTERY_HIGH:
                mChart.setStatus(OutputPowerView.StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_HIGH.text());
                break;
            case OUTPUT_POWER_OVERLOAD:
                mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.OUTPUT_POWER_OVERLOAD.text());
                break;
            case HIGH_OUTPUT_VOLTAGE:
                mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.HIGH_OUTPUT_VOLTAGE.text());
                break;
            case LOW_OUTPUT_VOLTAGE:
                mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.LOW_OUTPUT_VOLTAGE.text());
                break;
            case SHORT_CIRCUIT:
                mChart.setStatus(OutputPowerView.StatusLevel.ERROR, Device.InverterOutputStatus.SHORT_CIRCUIT.text());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The device is stored through a static setter before the activity starts, so
        // TimerActivity can read it once it is created.
        TimerActivity.setDevice(mSelectedDevice);

        Intent intent = new Intent(this.getActivity(), TimerActivity.class);
        startActivity(intent);
    }
}
