/*
 * Base type for the app's broadcast receivers, holding the intent action strings that senders and
 * registering screens must share so that broadcasts match; each subclass supplies onReceive.
 */
package com.SeldaTix.Tracker.receiver;

import android.content.BroadcastReceiver;

public abstract class DataChangeReceiver extends BroadcastReceiver {

    public static final String DATA_CHANGE = "com.digisine.hybridinverter.receiver.datachange";
    public static final String AC_DC_UPDATE = "com.digisine.hybridinverter.receiver.acdcupdate";
    public static final String POWER_UPDATE = "com.digisine.hybridinverter.receiver.powerupdate";
    public static final String TIMER_UPDATE = "com.digisine.hybridinverter.receiver.timerupdate";
}
