/*
 * Shows live readings from one selected Device and lets the user toggle its brake. A caller hands
 * the device in through the static setter before the screen resumes. While the screen is resumed,
 * a Runnable on a Handler asks a connected device for a status update every 3000 ms. A receiver
 * for the app-local data-change broadcast (the action BaseModule.dataChange sends) redraws the
 * views and pushes the next poll back by 3000 ms. onPause stops both the polling and the receiver,
 * so neither runs while the screen is hidden.
 */
package com.SeldaTix.Tracker.Windmill;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.SeldaTix.Tracker.DC2DCPage.view.FloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourFloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.PowerPercentageView;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;

public class WindControlActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Static, so it can be set before the activity exists, and it is shared by every instance; it
	 * stays set after the activity finishes.
	 */
	private static Device mSelectedDevice;
	private PowerPercentageView mVPercentageView, mAPercentageView;

	private FourNumberView mLifeGeneratingWattageNumberView;
	private FourFloatNumberView mGeneratingWattageNumberView;
	private FloatNumberView mGeneratingAmpereView;
	private FloatNumberView mGeneratingVoltageView;
	/**
	 * Created while the activity is built on the main thread, so posted runnables run on the UI
	 * thread and may touch views.
	 */
	private Handler mHandle = new Handler();

	private ImageButton mBrakeBtn;

	public static void setDevice(Device device){
		mSelectedDevice = device;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wind_control);

		mVPercentageView = findViewById(R.id.wind_inputV);
		mAPercentageView = findViewById(R.id.wind_inputA);
		mLifeGeneratingWattageNumberView = findViewById(R.id.lifeWatt_text);
		mGeneratingWattageNumberView = findViewById(R.id.watt_current);
		mGeneratingAmpereView = findViewById(R.id.genera_ampere);
		mGeneratingVoltageView = findViewById(R.id.input_voltage);
		mBrakeBtn = findViewById(R.id.btn_break);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("test", "wind onResume mSelectedDevice = " + mSelectedDevice);

		if(mSelectedDevice != null) {
			// Removing before posting keeps at most one pending poll, so repeated resumes never
			// start parallel polling chains.
			mHandle.removeCallbacks(updateDataHandler);
			mHandle.post(updateDataHandler);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.digisine.hybridinverter.receiver.datachange");
		// Not exported, so only broadcasts from inside this app arrive; BaseModule.dataChange
		// limits its intent to this package for the same reason.
		this.registerReceiver(mBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		mHandle.removeCallbacks(updateDataHandler);

		// Must pair with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		this.unregisterReceiver(mBroadcast);
		super.onPause();
	}

	/**
	 * Each broadcast resets the poll delay, so a poll runs 3000 ms after the latest update rather
	 * than on a fixed beat. If the device is missing or disconnected, the poll is cancelled and
	 * resumes only on the next onResume.
	 */
	DataChangeReceiver mBroadcast = new DataChangeReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.digisine.hybridinverter.receiver.datachange")) {
				if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
					mHandle.removeCallbacks(updateDataHandler);
					mHandle.postDelayed(updateDataHandler, 3000);
				} else {
					mHandle.removeCallbacks(updateDataHandler);
				}
				if ("com.digisine.hybridinverter.receiver.datachange".equals(intent.getAction())) {
					updateView();
				}
			}
		}

	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			if (mSelectedDevice != null) {
				// Leaving through back ends the device connection before closing the screen.
				mSelectedDevice.disconnect();
			}
			finish();
		} else if (id == R.id.btn_break) {
			if (null != mSelectedDevice) {
				mSelectedDevice.switchBrake();
			}
		}

	}
	/**
	 * Copies values the device already holds into the views and returns early with no device. The
	 * brake icon shows green while isBrake is true.
	 */
	private void updateView() {
		if (mSelectedDevice == null)
			return;

		mLifeGeneratingWattageNumberView.setPower((int) mSelectedDevice.getTotalPower());
		mVPercentageView.setPercentage(mSelectedDevice.getBatteryVoltage());
		mAPercentageView.setPercentage(mSelectedDevice.getChargeCurrent());
		mGeneratingVoltageView.setValue(mSelectedDevice.getBatteryVoltage());
		mGeneratingAmpereView.setValue(mSelectedDevice.getChargeCurrent());
		mGeneratingWattageNumberView.setValue(mSelectedDevice.getChargePower());

		if (mSelectedDevice.isBrake()) {
			mBrakeBtn.setImageResource(R.drawable.greenswitch);
		} else {
			mBrakeBtn.setImageResource(R.drawable.defaultswitch);
		}
	}

	/**
	 * Reschedules itself only while the device is connected. Once the device disconnects it logs
	 * and posts nothing, so the chain ends.
	 */
	private Runnable updateDataHandler = new Runnable() {

		@Override
		public void run() {
			if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
				mSelectedDevice.updateStatus();
				mHandle.postDelayed(updateDataHandler, 3000);
			}

			if (mSelectedDevice != null && !mSelectedDevice.isConnected()) {
				Log.d("test", "reconnect");
			}
		}

	};

}
