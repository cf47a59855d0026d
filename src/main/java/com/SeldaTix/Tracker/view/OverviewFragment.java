/*
 * Main dashboard page that mirrors an inverter's front panel: power button, LCD backdrop and
 * light, output readings, mode LEDs, AC/DC priority switch, charge currents, battery voltage and
 * gauge, charging LEDs and a single status line. onDeviceUpdate stores the device in
 * mSelectedDevice, inherited from DataFragment, and calls updateView. updateView also runs at the
 * end of onCreateView, so whichever of the two happens last fills the screen. Each call rewrites
 * every widget from the device and keeps no other state. Button taps are not acted on here; they
 * are passed to the OnInverterClickListener set by the host.
 */
package com.SeldaTix.Tracker.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

public class OverviewFragment extends DataFragment implements View.OnClickListener {

    private View mRootView;
    private View lcdBackground;
    private ImageView lcdLight;
    private TextView outputVoltage;
    private TextView outputFrq;
    private TextView outputPower;
    private TextView acChargeCurrent;
    private TextView pvChargeCurrent;
    private TextView batteryVoltage;
    private ImageView batteryPercentage;
    private ImageView led_inverter;
    private ImageView led_bypass;
    private ImageView led_ac_first;
    private ImageView led_dc_first;
    private ImageView status_image;
    private TextView status_text;
    private ImageView led_ac_charging;
    private ImageView led_pv_charging;

    private ImageView mPowerView;
    private ImageView mAcDcSwitch;

    /**
     * Must be set through setOnInverterClickListener before either button can be tapped, since
     * onClick calls it directly.
     */
    private OnInverterClickListener mListener;

    /**
     * The fragment changes nothing itself on a tap. The screen changes only when a new device
     * arrives through onDeviceUpdate.
     */
    public interface OnInverterClickListener {
        void onPowerClick();

        void onAcDcClick();
    }

    public void setOnInverterClickListener(OnInverterClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.page_overview, container, false);

        mPowerView = mRootView.findViewById(R.id.btn_power);
        mPowerView.setOnClickListener(this);
        lcdBackground = mRootView.findViewById(R.id.lcd_background);
        lcdLight = mRootView.findViewById(R.id.light_image);
        outputVoltage = mRootView.findViewById(R.id.ac_out_text);
        outputFrq = mRootView.findViewById(R.id.ac_out_frq);
        outputPower = mRootView.findViewById(R.id.ac_out_power);
        acChargeCurrent = mRootView.findViewById(R.id.ac_text);
        pvChargeCurrent = mRootView.findViewById(R.id.pv_text);
        batteryVoltage = mRootView.findViewById(R.id.battery_text);
        batteryPercentage = mRootView.findViewById(R.id.battery_image);
        led_inverter = mRootView.findViewById(R.id.inverter_led);
        led_bypass = mRootView.findViewById(R.id.bypass_led);
        led_ac_first = mRootView.findViewById(R.id.ac_first_led);
        led_dc_first = mRootView.findViewById(R.id.dc_first_led);
        led_ac_charging = mRootView.findViewById(R.id.ac_charging_led);
        led_pv_charging = mRootView.findViewById(R.id.pv_charging_led);
        status_image = mRootView.findViewById(R.id.status_image);
        status_text = mRootView.findViewById(R.id.status_text);

        mAcDcSwitch = mRootView.findViewById(R.id.btn_ac_dc);
        mAcDcSwitch.setOnClickListener(this);

        // Fills the widgets if a device was delivered before the view existed; otherwise
        // updateView returns early and the next onDeviceUpdate fills them.
        updateView();

        return mRootView;
    }

    @Override
    public void onDeviceUpdate(Device device) {
        mSelectedDevice = device;

        updateView();
    }

    private void updateView() {
        // Both checks are needed. A device may arrive before the view is built, and the view may
        // be built before any device arrives.
        if ((mSelectedDevice == null) || (mRootView == null)) {
            return;
        }

        // There are three panel states. Powered and healthy shows the readings and mode LEDs.
        // Powered with isError keeps the LCD lit but turns the light off and blanks the readings
        // and LEDs. Powered off switches everything off. The widgets after this block are updated
        // in all three states.
        if (mSelectedDevice.getPower()) {
            if (!mSelectedDevice.isError()) {
                mPowerView.setImageResource(R.drawable.power_on);
                lcdBackground.setBackgroundResource(R.drawable.lcd_on);
                lcdLight.setImageResource(R.drawable.light_on);
                outputVoltage.setText(String.format("%.1f V", mSelectedDevice.getOutputVoltage()));
                outputFrq.setText(String.format("%.1f Hz", mSelectedDevice.getOutputFrequency()));
                outputPower.setText(String.format("%.1f W", mSelectedDevice.getOutputPower()));
                // Exactly one of the inverter and bypass LEDs is lit: bypass on means inverter
                // off, and the reverse.
                if (mSelectedDevice.isByPass()) {
                    led_inverter.setImageResource(R.drawable.led_off);
                    led_bypass.setImageResource(R.drawable.led_on);
                }
                else {
                    led_inverter.setImageResource(R.drawable.led_on);
                    led_bypass.setImageResource(R.drawable.led_off);
                }
                // The same one-of-two rule holds for the AC-first and DC-first LEDs.
                if (mSelectedDevice.isACFirst()) {
                    led_ac_first.setImageResource(R.drawable.led_on);
                    led_dc_first.setImageResource(R.drawable.led_off);
                }
                else {
                    led_ac_first.setImageResource(R.drawable.led_off);
                    led_dc_first.setImageResource(R.drawable.led_on);
                }
            }
            else {
                mPowerView.setImageResource(R.drawable.power_on);
                lcdBackground.setBackgroundResource(R.drawable.lcd_on);
                lcdLight.setImageResource(R.drawable.light_off);
                // Readings are blanked rather than set to zero, so a faulted unit shows no values.
                outputVoltage.setText("");
                outputFrq.setText("");
                outputPower.setText("");

                led_inverter.setImageResource(R.drawable.led_off);
                led_bypass.setImageResource(R.drawable.led_off);
                led_ac_first.setImageResource(R.drawable.led_off);
                led_dc_first.setImageResource(R.drawable.led_off);
            }
        }
        else {
            mPowerView.setImageResource(R.drawable.power_off);
            lcdBackground.setBackgroundResource(R.drawable.lcd_off);
            lcdLight.setImageResource(R.drawable.light_off);
            outputVoltage.setText("");
            outputFrq.setText("");
            outputPower.setText("");

            led_inverter.setImageResource(R.drawable.led_off);
            led_bypass.setImageResource(R.drawable.led_off);
            led_ac_first.setImageResource(R.drawable.led_off);
            led_dc_first.setImageResource(R.drawable.led_off);
        }

        // The switch image follows isACFirst even when the unit is off or faulted, unlike the
        // AC-first and DC-first LEDs above.
        if (mSelectedDevice.isACFirst()) {
            mAcDcSwitch.setImageResource(R.drawable.ac_on);
        }
        else {
            mAcDcSwitch.setImageResource(R.drawable.dc_on);
        }

        acChargeCurrent.setText(String.format("%.1f A", mSelectedDevice.getAcChargeCurrent()));
        pvChargeCurrent.setText(String.format("%.1f A", mSelectedDevice.getPvChargeCurrent()));
        // The battery label is filled from getInputVoltage.
        batteryVoltage.setText(String.format("%.1f V", mSelectedDevice.getInputVoltage()));

        // Five bands of 20 points: 80 and up is battery1, 60 to 79 battery2, 40 to 59 battery3, 20
        // to 39 battery4 and below 20 battery5. For example, 65 fails the first test and matches
        // the second, giving battery2.
        if (mSelectedDevice.getBatteryPercentage() >= 80) {
            batteryPercentage.setImageResource(R.drawable.battery1);
        }
        else if ((mSelectedDevice.getBatteryPercentage() < 80) && (mSelectedDevice.getBatteryPercentage() >= 60)) {
            batteryPercentage.setImageResource(R.drawable.battery2);
        }
        else if ((mSelectedDevice.getBatteryPercentage() < 60) && (mSelectedDevice.getBatteryPercentage() >= 40)) {
            batteryPercentage.setImageResource(R.drawable.battery3);
        }
        else if ((mSelectedDevice.getBatteryPercentage() < 40) && (mSelectedDevice.getBatteryPercentage() >= 20)) {
            batteryPercentage.setImageResource(R.drawable.battery4);
        }
        else if (mSelectedDevice.getBatteryPercentage() < 20) {
            batteryPercentage.setImageResource(R.drawable.battery5);
        }

        if (mSelectedDevice.isAcCharging()) {
            led_ac_charging.setImageResource(R.drawable.led_on);
        }
        else {
            led_ac_charging.setImageResource(R.drawable.led_off);
        }

        if (mSelectedDevice.isPvCharging()) {
            led_pv_charging.setImageResource(R.drawable.led_on);
        }
        else {
            led_pv_charging.setImageResource(R.drawable.led_off);
        }

        // Output status takes priority, so a charge problem is shown only when the output status
        // is NORMAL. An overload together with a low PV voltage shows the overload text. When both
        // statuses are NORMAL, the final branch shows the output NORMAL text.
        if (mSelectedDevice.getStatus() != Device.InverterOutputStatus.NORMAL) {
            switch (mSelectedDevice.getStatus()) {
                case NORMAL:
                    setStatus(StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
                    break;
                case HIGH_TEMPERATURE:
                    setStatus(StatusLevel.WARRING, Device.InverterOutputStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    setStatus(StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    setStatus(StatusLevel.WARRING, Device.InverterOutputStatus.BATTERY_HIGH.text());
                    break;
                case OUTPUT_POWER_OVERLOAD:
                    setStatus(StatusLevel.ERROR, Device.InverterOutputStatus.OUTPUT_POWER_OVERLOAD.text());
                    break;
                case HIGH_OUTPUT_VOLTAGE:
                    setStatus(StatusLevel.ERROR, Device.InverterOutputStatus.HIGH_OUTPUT_VOLTAGE.text());
                    break;
                case LOW_OUTPUT_VOLTAGE:
                    setStatus(StatusLevel.ERROR, Device.InverterOutputStatus.LOW_OUTPUT_VOLTAGE.text());
                    break;
                case SHORT_CIRCUIT:
                    setStatus(StatusLevel.ERROR, Device.InverterOutputStatus.SHORT_CIRCUIT.text());
                    break;
            }
        }
        else if (mSelectedDevice.getChargeStatus() != Device.ChargeStatus.NORMAL) {
            // Temperature, battery and PV voltage conditions map to WARRING, and short circuit and
            // charge error map to ERROR. Any other value falls to default, which shows the generic
            // unknown-error string at WARRING.
            switch (mSelectedDevice.getChargeStatus()) {
                case NORMAL:
                    setStatus(StatusLevel.NORMAL, Device.ChargeStatus.NORMAL.text());
                    break;
                case HIGH_TEMPERATURE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.HIGH_TEMPERATURE.text());
                    break;
                case BATTERY_LOW:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.BATTERY_LOW.text());
                    break;
                case BATTERY_HIGH:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.BATTERY_HIGH.text());
                    break;
                case SHORT_CIRCUIT:
                    setStatus(StatusLevel.ERROR, Device.ChargeStatus.SHORT_CIRCUIT.text());
                    break;
                case PV_HIGH_VOLTAGE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.PV_HIGH_VOLTAGE.text());
                    break;
                case PV_LOW_VOLTAGE:
                    setStatus(StatusLevel.WARRING, Device.ChargeStatus.PV_LOW_VOLTAGE.text());
                    break;
                case CHARGE_ERROR:
                    setStatus(StatusLevel.ERROR, Device.ChargeStatus.CHARGE_ERROR.text());
                    break;
                default:
                    setStatus(StatusLevel.WARRING, getString(R.string.mess_unkonwn_error));
            }
        }
        else {
            setStatus(StatusLevel.NORMAL, Device.InverterOutputStatus.NORMAL.text());
        }
    }

    /**
     * Uses the same level-to-badge mapping as OutputPowerView.setStatus (green, orange or red),
     * but on this page's own status widgets.
     */
    private void setStatus(StatusLevel level, String text) {
        switch (level) {
            case NORMAL:
                status_image.setImageResource(R.drawable.status_g);
                break;
            case WARRING:
                status_image.setImageResource(R.drawable.status_o);
                break;
            case ERROR:
                status_image.setImageResource(R.drawable.status_r);
                break;
        }

        status_text.setText(text);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both buttons, so the tapped view's id decides which callback runs.
        int id = v.getId();
        switch (id) {
            case R.id.btn_power:
                mListener.onPowerClick();
                break;
            case R.id.btn_ac_dc:
                mListener.onAcDcClick();
                break;
        }
    }

    /**
     * Package-private twin of OutputPowerView.StatusLevel, used only by this fragment's setStatus.
     */
    enum StatusLevel {
        NORMAL, WARRING, ERROR
    }
}
