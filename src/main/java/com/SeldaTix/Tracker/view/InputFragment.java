/*
 * Shows the AC and PV charging readings of the selected device: two PowerView gauges, formatted
 * voltage, frequency, current and power labels, and a status on both gauges chosen from the charge
 * status. onCreateView inflates the page, sets the gauge maxima and draws once; onDeviceUpdate
 * stores the new device and redraws. updateView does nothing until the views exist, so an update
 * that arrives before onCreateView only stores the device.
 */
package com.SeldaTix.Tracker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

public class InputFragment extends DataFragment {
    /**
     * These views are set in onCreateView and stay null before it.
     */
    private View mRootView;
    private PowerView mAcChart;
    private PowerView mPvChart;

    @Override
    public void onDeviceUpdate(Device device) {
        // The device is stored even while no views exist, so a later onCreateView draws it.
        mSelectedDevice = device;
        updateView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.page_input, container, false);
        mAcChart = mRootView.findViewById(R.id.ac_chart);
        // Gauge maxima: the AC gauge is scaled to 10 and the PV gauge to 16, against the currents
        // passed to setPower.
        mAcChart.setMax(10);
        mPvChart = mRootView.findViewById(R.id.pv_chart);
        mPvChart.setMax(16);
        // updateView reads mSelectedDevice without a null check, so setDevice must run before this
        // view is created.
        updateView();
        return mRootView;
    }

    private void updateView() {
        // All views are assigned together in onCreateView, so mAcChart alone shows whether they
        // exist.
        if (mAcChart != null) {
            mAcChart.setPower(mSelectedDevice.getAcChargeCurrent());
            TextView textView = mRootView.findViewById(R.id.ac_voltage);
            // String.format rounds to one decimal in the default locale, e.g. 229.96 becomes
            // "230.0V"; the decimal separator follows the locale.
            textView.setText(String.format("%.1fV", mSelectedDevice.getAcChargeVoltage()));
            textView = mRootView.findViewById(R.id.ac_charge_frq);
            textView.setText(String.format("%.1fHz", mSelectedDevice.getAcChargeFrequency()));
            textView = mRootView.findViewById(R.id.ac_power);
            textView.setText(String.format("%.1fW", mSelectedDevice.getAcChargePower()));

            mPvChart.setPower(mSelectedDevice.getPvChargeCurrent());
            textView = mRootView.findViewById(R.id.pv_voltage);
            textView.setText(String.format("%.1fV", mSelectedDevice.getPvChargeVoltage()));
            textView = mRootView.findViewById(R.id.pv_current);
            textView.setText(String.format("%.1fA", mSelectedDevice.getPvInputCurrent()));
            textView = mRootView.findViewById(R.id.pv_charge_power);
            // The PV power label is input voltage times PV charge current, e.g. 24.0 × 5.5 shows
            // "132.0W".
            textView.setText(String.format("%.1fW", mSelectedDevice.getInputVoltage() * mSelectedDevice.getPvChargeCurrent()));

            // SHORT_CIRCUIT and CHARGE_ERROR mark both gauges as ERROR, NORMAL marks both NORMAL,
            // and the other listed states show as WARRING with their own text.
            switch (mSelectedDevice.getChargeStatus()) {
                case NORMAL:
                    mPvChart.setStatus(PowerView.StatusLevel.NORMAL, Device.ChargeStatus.NORMAL.text());
                    mAcChart.setStatus(PowerView.StatusLevel.NORMAL, Device.ChargeStatus.NORMAL.text());
                    break;
                case HIGH_TEMPERATURE:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.BATTERY_LOW.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.BATTERY_HIGH.text());
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.BATTERY_HIGH.text());
                    break;
                case SHORT_CIRCUIT:
                    mPvChart.setStatus(PowerView.StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    mAcChart.setStatus(PowerView.StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
                case PV_HIGH_VOLTAGE:
                    // PV_HIGH_VOLTAGE flags only the PV gauge; the AC gauge keeps the NORMAL
                    // status and text.
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING, Device.ChargeStatus.PV_HIGH_VOLTAGE.text());
                    mAcChart.setStatus(PowerView.StatusLevel.NORMAL, Device.ChargeStatus.NORMAL.text());
                    break;
                case CHARGE_ERROR:
                    mPvChart.setStatus(PowerView.StatusLevel.ERROR, Device.ChargeStatus.CHARGE_ERROR.text());
                    mAcChart.setStatus(PowerView.StatusLevel.ERROR, Device.ChargeStatus.CHARGE_ERROR.text());
                    break;
                // Any other charge status shows the unknown-error string as a warning on both
                // gauges.
                default:
                    mPvChart.setStatus(PowerView.StatusLevel.WARRING, getString(R.string.mess_unkonwn_error));
                    mAcChart.setStatus(PowerView.StatusLevel.WARRING, getString(R.string.mess_unkonwn_error));
                    break;
            }
        }
    }
}
