/*
 * Base for modules that are identified by a string id and hold a Context. Equality and hashing use
 * only the id. dataChange tells the app's screens that module data changed.
 */
package com.SeldaTix.Tracker.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BaseModule {
	private String mId;
	Context mContext;
	
	public BaseModule(Context context, String id) {
		mId = id;
		mContext = context;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	/**
	 * setPackage confines the broadcast to this app's own receivers, which is what lets a
	 * not-exported receiver get it.
	 */
	void dataChange() {
		Log.d("test", "dataChange receiver");
		Intent intent = new Intent();
		intent.setAction("com.digisine.hybridinverter.receiver.datachange");
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof BaseModule) {
			BaseModule device = (BaseModule) o;
			return getId().equals(device.getId());
		}
		return false;
	}

	/**
	 * Follows equals, so equal modules meet in hash maps and sets.
	 */
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
}
