/*
 * Holds one switching time, the power state to set at that time, an enable flag and the weekdays
 * to repeat on. Its weekday mask runs the other way from Timer's: SUN is the top bit and SAT the
 * lowest. So the same integer can name different days in the two classes: 32 is MON here but FRI
 * in Timer. State goes through a single Bundle keyed by name.
 */
package com.SeldaTix.Tracker.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer_sl implements Parcelable {

	public enum Weekday {
		/**
		 * SUN=64 down to SAT=1; MON alone is 32, and SUN with SAT is 65.
		 */
		SUN(0b1000000), MON(0b0100000), TUE(0b0010000), WED(0b0001000), THU(0b0000100), FRI(
				0b0000010), SAT(0b0000001); // SUN,MON,TUE,WED,THU,FRI,SAT

		private int value;

		private Weekday(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static final Parcelable.Creator<Timer_sl> CREATOR = new Parcelable.Creator<Timer_sl>() {
		@Override
		public Timer_sl createFromParcel(Parcel in) {
			return new Timer_sl(in);
		}

		@Override
		public Timer_sl[] newArray(int size) {
			return new Timer_sl[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();
		bundle.putLong("time", mTime.getTime());
		bundle.putBoolean("power", mPower);

		int mask = 0b0000000;
		for (Weekday weekday : mRepeat) {
			mask |= weekday.getValue();
		}
		bundle.putInt("repeat", mask);
		bundle.putBoolean("enable", isEnable);

		out.writeBundle(bundle);
	}

	private Timer_sl(Parcel in) {
		Bundle bundle = in.readBundle();
		mTime = new Date(bundle.getLong("time"));
		mPower = bundle.getBoolean("power");

		mRepeat = new ArrayList<>();
		setRepeat(bundle.getInt("repeat"));
		isEnable = bundle.getBoolean("enable");
	}

	private Date mTime;
	private boolean mPower;
	private List<Weekday> mRepeat;
	private boolean isEnable;

	/**
	 * A new timer starts enabled, with an empty repeat list.
	 */
	public Timer_sl(Date time, boolean power){
		mTime = time;
		mPower = power;
		mRepeat = new ArrayList<>();
		isEnable = true;
	}

	public Date getTime() {
		return mTime;
	}

	public void setTime(Date time) {
		mTime = time;
	}

	public boolean getPower(){
		return mPower;
	}

	public void setPower(boolean power){
		mPower = power;
	}

	public List<Weekday> getRepeat() {
		return mRepeat;
	}

	/**
	 * Walks the enum from SUN to SAT, so the list is in that order whatever the bit layout. Bits
	 * above 6 match no day.
	 */
	public void setRepeat(int repeat) {
		mRepeat.clear();

		for (Weekday weekday : Weekday.values()) {
			if ((weekday.value & repeat) > 0) {
				mRepeat.add(weekday);
			}
		}
	}

	public void addRepeat(Weekday repeat) {
		// No duplicate check; a repeated day counts once when OR-ed into the mask.
		mRepeat.add(repeat);
	}

	public void removeRepeat(Weekday repeat) {
		mRepeat.remove(repeat);
	}

	public boolean isEnable(){ return isEnable; }

	public void setEnable(boolean enable){ isEnable = enable; }

	@Override
	public int describeContents() {
		return 0;
	}
}
