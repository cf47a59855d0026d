/*
 * Shows and edits the three timers of a device handed in through the static setDevice before
 * launch. onResume fills each view from the device and listens for timer-update broadcasts while
 * visible. Save writes only the changed timers, counting each write; every timer-update broadcast
 * lowers the count, and the screen closes when it reaches zero, or at once if nothing changed.
 */
package com.SeldaTix.Tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.view.TimerSettingView;

public class TimerActivity extends Activity implements View.OnClickListener {
	private TimerSettingView[] mTimers;
	private View mProgressView;
	private int update_count;
	
	/**
	 * onResume reads its timers, so this must be set before the activity starts.
	 */
	private static Device mSelectedDevice;
	public static void setDevice(Device device){
		mSelectedDevice = device;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_activity);
		// Three views whose indexes match the device's timer indexes, used for both display and
		// saving.
		mTimers = new TimerSettingView[3];
		mTimers[0] = findViewById(R.id.timer1);
		mTimers[1] = findViewById(R.id.timer2);
		mTimers[2] = findViewById(R.id.timer3);
		mProgressView = findViewById(R.id.progress);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		for(int i = 0; i < mTimers.length; i++){
			mTimers[i].setTimer(mSelectedDevice.getTimers()[i]);
		}
		registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.timerupdate"),RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onPause(){
		unregisterReceiver(mBroadcast);
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.save_btn:
			// With two changed timers, update_count becomes 2 and the spinner shows; two
			// broadcasts bring it back to 0 and close the screen.
			for(int i = 0; i < mTimers.length; i++){
				if(mTimers[i].isChanged()){
					mSelectedDevice.setTimer(i, mTimers[i].getTimer());
					update_count++;
				}
			}
			if(update_count == 0){
				finish();
			}else{
				mProgressView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	private DataChangeReceiver mBroadcast = new DataChangeReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.digisine.hybridinverter.receiver.timerupdate".equals(intent.getAction()) && mSelectedDevice != null){
				update_count--;
				if(update_count == 0){
					mProgressView.setVisibility(View.GONE);
					finish();
				}
			}
		}
	};

}
