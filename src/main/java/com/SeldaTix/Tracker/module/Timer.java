/*
 * Holds an on time and an off time, each with its own enable flag, plus the weekdays on which they
 * repeat. Weekdays pack into a 7-bit mask, SUN at bit 0 up to SAT at bit 6. That mask is how
 * repeat days are parcelled and printed, and setRepeat(int) unpacks it back into a list.
 * Parcelling goes through one Bundle, so the writer and the private constructor must use the same
 * keys.
 */
package com.SeldaTix.Tracker.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timer implements Parcelable {

	public enum Weekday {
		/**
		 * Values run SUN=1, MON=2 up to SAT=64; MON and FRI together give 2|32 = 34.
		 */
		SUN(0b1 << 0), MON(0b1 << 1), TUE(0b1 << 2), WED(0b1 << 3), THU(0b1 << 4), FRI(
				0b1 << 5), SAT(0b1 << 6); // SUN,MON,TUE,WED,THU,FRI,SAT

		private int value;

		private Weekday(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static final Parcelable.Creator<Timer> CREATOR = new Parcelable.Creator<Timer>() {
		@Override
		public Timer createFromParcel(Parcel in) {
			return new Timer(in);
		}

		@Override
		public Timer[] newArray(int size) {
			return new Timer[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();
		// Dates travel as epoch milliseconds and come back as new Date objects.
		bundle.putLong("on_time", mOnTime.getTime());
		bundle.putLong("off_time", mOffTime.getTime());
		bundle.putBoolean("on_enable", isOnEnable);
		bundle.putBoolean("off_enable", isOffEnable);

		int mask = 0b0000000;
		// OR-ing makes duplicate list entries collapse to one bit.
		for (Weekday weekday : mRepeat) {
			mask |= weekday.getValue();
		}
		bundle.putInt("repeat", mask);

		out.writeBundle(bundle);
	}

	private Timer(Parcel in) {
		Bundle bundle = in.readBundle();
		mOnTime = new Date(bundle.getLong("on_time"));
		mOffTime = new Date(bundle.getLong("off_time"));
		isOnEnable = bundle.getBoolean("on_enable");
		isOffEnable = bundle.getBoolean("off_enable");

		// The list must exist first, because setRepeat(int) clears it before filling it.
		mRepeat = new ArrayList<>();
		setRepeat(bundle.getInt("repeat"));
	}

	private Date mOnTime;
	private Date mOffTime;
	private List<Weekday> mRepeat;
	private boolean isOnEnable;
	private boolean isOffEnable;

	public Timer(Date onTime, boolean isOnEnable, Date offTime, boolean isOffEnable) {
		mOnTime = onTime;
		this.isOnEnable = isOnEnable;
		mOffTime = offTime;
		this.isOffEnable = isOffEnable;

		mRepeat = new ArrayList<>();
	}

	public void setTimer(Date onTime,boolean isOnEnable, Date offTime, boolean isOffEnable, int repeat) {
		mOnTime = onTime;
		this.isOnEnable = isOnEnable;
		mOffTime = offTime;
		this.isOffEnable = isOffEnable;
		setRepeat(repeat);
	}

	public void setTimer(Date onTime,boolean isOnEnable, Date offTime, boolean isOffEnable) {
		// 0b11111111 sets bits 0 to 7; bits 0 to 6 select all seven days, and setRepeat ignores
		// bit 7.
		setTimer(onTime, isOnEnable, offTime, isOffEnable, 0b11111111);
		setRepeat(0b11111111);
	}

	public Date getOnTime() {
		return mOnTime;
	}

	public void setOnTime(Date onTime) {
		mOnTime = onTime;
	}

	public Date getOffTime() {
		return mOffTime;
	}

	public void setOffTime(Date offTime) {
		mOffTime = offTime;
	}

	public List<Weekday> getRepeat() {
		return mRepeat;
	}

	/**
	 * Rebuilds the list in enum order, Sunday first. For example, 34 gives [MON, FRI] and 0 gives
	 * an empty list; bits above 6 match no day.
	 */
	public void setRepeat(int repeat) {
		mRepeat.clear();

		for (Weekday weekday : Weekday.values()) {
			if ((weekday.value & repeat) > 0) {
				mRepeat.add(weekday);
			}
		}
	}

	public void setRepeat(List<Weekday> repeat) {
		// Stores the caller's list object itself, so later changes through either reference show
		// up in both.
		mRepeat = repeat;
	}

	public void addRepeat(Weekday repeat) {
		// No duplicate check; a second add of the same day changes only the list, not the packed
		// mask.
		mRepeat.add(repeat);
	}

	public void removeRepeat(Weekday repeat) {
		mRepeat.remove(repeat);
	}

	public boolean isOnEnable() {
		return isOnEnable;
	}

	public void setOnEnable(boolean isOnEnable) {
		this.isOnEnable = isOnEnable;
	}

	public boolean isOffEnable() {
		return isOffEnable;
	}

	public void setOffEnable(boolean isOffEnable) {
		this.isOffEnable = isOffEnable;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// "hh" is a 12-hour clock with no AM/PM marker, so 13:05 and 01:05 both print as 01:05.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");

		byte mask = 0b00000000;
		for (Weekday weekday : mRepeat) {
			mask |= weekday.getValue();
		}

		// toBinaryString drops leading zeros, so MON and FRI print as 100010.
		return String.format("on %s %b off %s %b %s", sdf.format(mOnTime), isOnEnable,
				sdf.format(mOffTime), isOffEnable, Integer.toBinaryString(mask));
	}
}
