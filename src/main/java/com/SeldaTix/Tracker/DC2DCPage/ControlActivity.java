/*
 * Shows live readings for one device that the caller hands in through the static setDevice before
 * this screen starts, and keeps it polled or reconnecting. onResume posts an immediate status poll
 * and, when the device is not connected, the connecting animation, then registers for the
 * datachange broadcast. Each broadcast reschedules the poll or the animation and calls updateView,
 * which either fills the gauges and power switch from the device or asks it to connect. All three
 * pieces post to one Handler. Back disconnects the device; edit opens SettingsActivity with the
 * same device, but only while connected.
 */
package com.SeldaTix.Tracker.DC2DCPage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.DC2DCPage.view.FloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.PowerPercentageView;
import com.SeldaTix.Tracker.DC2DCPage.view.PowerView2;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;

public class ControlActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is set before startActivity and seen by every instance; the runnables, the
     * receiver and updateView all read this one reference.
     */
    private static Device mSelectedDevice;
    private Device.InverterStatus mCurrentStatus;
    private ImageView mONOFFButton;
    private FourNumberView mPowerTextView;
    private TextView mStatusText;
    private PowerView2 mPowerView;
    private View mProgressView;
    private View mStatusView;
    private ImageButton mBtnConfirm;
    private FloatNumberView mInputVoltageView;
    private PowerPercentageView mPowerPercentageView;
    private FloatNumberView mOutputCurrentView;
    private TextView mConnectingText;
    /**
     * The current frame of the connecting label. updateConnecting advances it before showing it,
     * so the first frame shown is CONNECTING2, "Connecting.. ".
     */
    private Connecting mConnectingStatus = Connecting.CONNECTING1;
    private static int reconnectCount;

    private Switch openSwitch;
    private Boolean testBool = true;


    /**
     * Created with the activity, so it uses the main thread's looper; the posted runnables run on
     * the UI thread and can touch views.
     */
    private Handler mHandle = new Handler();

    /**
     * Runs once per post and never reposts itself; the 3 s repeat comes only from the datachange
     * receiver scheduling it again. When the device is not connected it only logs.
     */
    private Runnable updateDataHandler = new Runnable() {
        @Override
        public void run() {
            if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                mSelectedDevice.updateStatus();
            }
            if (mSelectedDevice != null && !mSelectedDevice.isConnected()) {
                Log.d("test", "reconnect");
            }
        }
    };

    /**
     * Connecting animation: disables the power button and steps the label "Connecting.  " ->
     * "Connecting.. " -> "Connecting..." -> back to the first, every 500 ms. It reposts itself
     * until updateView sees the device connected or the screen pauses.
     */
    private Runnable updateConnecting = new Runnable() {
        @Override
        public void run() {
            mONOFFButton.setEnabled(false);
            mONOFFButton.setImageResource(R.drawable.connecting);
            mConnectingText.setVisibility(View.VISIBLE);
            switch (mConnectingStatus) {
                case CONNECTING1:
                    mConnectingStatus = Connecting.CONNECTING2;
                    break;
                case CONNECTING2:
                    mConnectingStatus = Connecting.CONNECTING3;
                    break;
                case CONNECTING3:
                    mConnectingStatus = Connecting.CONNECTING1;
                    break;
                default:
                    break;
            }
            mConnectingText.setText(mConnectingStatus.getText());
            reconnectCount--;
            mHandle.postDelayed(updateConnecting, 500);
        }
    };

    /**
     * On datachange: when connected, restart the 3 s poll; when not, drop the pending poll and
     * start the connecting animation. Removing before posting keeps at most one poll and one
     * animation pending. Any other action returns before the view is touched.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.digisine.hybridinverter.receiver.datachange")) {
                // There is no null check here, so a device must have been set before onResume
                // registered this receiver.
                if (mSelectedDevice.isConnected()) {
                    mHandle.removeCallbacks(updateDataHandler);
                    mHandle.postDelayed(updateDataHandler, 3000);
                } else {
                    mHandle.removeCallbacks(updateDataHandler);
                    mHandle.removeCallbacks(updateConnecting);
                    mHandle.postDelayed(updateConnecting, 500);
                }
            } else {
                return;
            }

            // Runs after the scheduling above. When the device is not connected, updateView calls
            // connect() while the animation just posted keeps running.
            if ("com.digisine.hybridinverter.receiver.datachange".equals(intent.getAction())) {
                updateView();
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (mSelectedDevice != null) {
                    // Disconnects before finishing, so leaving this screen also drops the device
                    // link.
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
            case R.id.edit_btn:
                // A tap on edit is ignored unless a device is set and connected.
                if (mSelectedDevice == null || !mSelectedDevice.isConnected()) {
                    return;
                }
                // SettingsActivity reads its device from a static field, so the field must be set
                // before startActivity.
                SettingsActivity.setDevice(mSelectedDevice);
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Must be called before this activity resumes. onResume skips the poll when the device is
     * null, but the receiver and updateView use it without a check.
     */
    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_control);

        mPowerView = findViewById(R.id.power_view);
        mPowerTextView = findViewById(R.id.power_text);
        mPowerPercentageView = findViewById(R.id.power_percentage);
        mInputVoltageView = findViewById(R.id.input_voltage);
        mOutputCurrentView = findViewById(R.id.output_current);
        mProgressView = findViewById(R.id.progress);
        mStatusView = findViewById(R.id.error_status);
        mStatusText = findViewById(R.id.error_text);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mConnectingText = findViewById(R.id.text_connecting);
        mONOFFButton = findViewById(R.id.btn_power);
        mONOFFButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The new power state shows only after a datachange broadcast leads updateView to
                // redraw the switch image.
                if (mSelectedDevice != null) {
                    mSelectedDevice.switchOnOff();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSelectedDevice != null) {
            mHandle.removeCallbacks(updateDataHandler);
            // Uses post rather than postDelayed, so the first poll runs right after resuming
            // instead of 3 s later.
            mHandle.post(updateDataHandler);

            if (!mSelectedDevice.isConnected()) {
                mHandle.removeCallbacks(updateConnecting);
                mHandle.postDelayed(updateConnecting, 500);
            }
        }
        // Registered as not exported, so only broadcasts from within the app are delivered, and
        // only while the screen is resumed.
        registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.datachange"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        // Pairs with onResume; an unregister without a matching register throws. onResume starts
        // the animation again while the device is still not connected.
        mHandle.removeCallbacks(updateDataHandler);
        mHandle.removeCallbacks(updateConnecting);
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    private void updateView() {
        // If connected, stops the animation and redraws every gauge from the device. If not, it
        // only asks the device to connect and leaves the views as they are.
        if (mSelectedDevice.isConnected()) {
            mHandle.removeCallbacks(updateConnecting);
            mConnectingText.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            Log.d("test", "power "+ mSelectedDevice.getPower());
            // A green switch image means power on; the default image means power off.
            if(mSelectedDevice.getPower())
                mONOFFButton.setImageResource(R.drawable.greenswitch);
            else
                mONOFFButton.setImageResource(R.drawable.defaultswitch);

            mONOFFButton.setEnabled(true);
            mInputVoltageView.setValue(mSelectedDevice.getInputVoltage());
            mOutputCurrentView.setValue(mSelectedDevice.getOutputCurrent());
            mPowerView.setPower(mSelectedDevice.getOutputPower());
            // The percentage gauge is given the output current cast to int, so 7.9 is shown as 7.
            mPowerPercentageView.setPercentage((int) mSelectedDevice.getOutputCurrent());
            // The cast drops the fraction, so 123.6 becomes 123.
            mPowerTextView.setPower((int) mSelectedDevice.getOutputPower());
        } else {
            mSelectedDevice.connect();
        }
    }

    /**
     * Three label frames cycled by updateConnecting. Each is padded with trailing spaces to 13
     * characters, so the text width stays fixed.
     */
    private enum Connecting {
        CONNECTING1("Connecting.  "),
        CONNECTING2("Connecting.. "),
        CONNECTING3("Connecting...");

        String mText;

        Connecting(String text) {
            mText = text;
        }

        String getText() {
            return mText;
        }

    }
}
