/*
 * Models one Bluetooth LE power device of one of the DeviceModule kinds and keeps the last
 * readings it reported. The constructors restore the module kind, name, code and icon from
 * SharedPreferences. connect() opens a GATT link, and the inner callback finds services, records
 * characteristics by matching short UUID codes, and queues a read of each one it knows. Every read
 * and write passes through updateData, a queue that allows one request at a time and is restarted
 * by the read and write callbacks. Each reply is decoded into fields according to mModule, and
 * dataChange then notifies listeners. User actions such as switchOnOff, setTimer, addTimer or
 * timeSync set a characteristic value and queue a write.
 */
package com.SeldaTix.Tracker.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.SeldaTix.Tracker.utillity.Logger;
import com.SeldaTix.hybridinverterlib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class Device extends BaseModule {

    /**
     * These public codes and the C_ codes below are matched as substrings of a UUID's text, so
     * only the four hex digits have to appear somewhere in the full UUID; the order of checks in
     * checkCharacteristic decides which type wins.
     */
    public final static String INVERTER_SERVICE = "1821";
    public final static String INVERTER_SERVICE_StreetLamp = "3800";
    public final static String CODE_UUID = "3A02";
    public final static String TIMER_UUID = "3A04";
    public final static String TIME_UUID = "3A03";
    public final static String POWER_UUID = "3A01";

    /**
     * checkCharacteristic compares these against the uppercased characteristic UUID text, so a
     * code that has letters, such as 2A5A, would still match.
     */
    private final static String C_INVERTER_ON_OFF_UUID = "2A52";
    private final static String C_INVERTER_OUTPUT_DATA_UUID = "2A51";
    private final static String C_INVERTER_INPUT_DATA_UUID = "2A56";
    private final static String C_INVERTER_TIME_SYNC_UUID = "2A54";
    private final static String C_INVERTER_TIMER_UUID = "2A53";
    private final static String C_INVERTER_RUN_TIME_UUID = "2A55";
    private final static String C_INVERTER_CODE_UUID = "2A57";
    private final static String C_INVERTER_BUZZER_UUID = "2A58";
    private final static String C_INVERTER_STATUS_UUID = "2A59";

    /**
     * Service codes made only of digits match the lowercase text of UUID.toString() without
     * uppercasing; onServicesDiscovered compares them that way.
     */
    private final static String INVERTER_OUT_SERVICE = "1841";
    private final static String INVERTER_IN_SERVICE = "1842";

    private final static String LOAD_SERVICE = "1832";

    private final static String MPPT_SERVICE = "1831";
    /**
     * This is the same text as C_INVERTER_OUTPUT_DATA_UUID, so checkCharacteristic can tell the
     * two apart only by whether the parent service contains MPPT_SERVICE.
     */
    private final static String C_MPPT_CHARGE_DATA_UUID = "2A51";

    /**
     * DEVICE_INFO contains a letter, which is why onServicesDiscovered uppercases the service UUID
     * before looking for it.
     */
    private final static String DEVICE_INFO = "180A";
    private final static String DEVICE_INFO_SOFTWARE_REVISION = "2A26";
    /**
     * The DEVICE_NAME_ strings are saved under the module_ preference key by the three-argument
     * constructor and compared in the id constructor to restore mModule; they are not read from
     * the device.
     */
    private final static String DEVICE_NAME_dc2dc = "DC_TO_DC_150W";
    private final static String DEVICE_NAME_WIND = "WIND_MPPT";
    private final static String DEVICE_NAME_hybrid = "PIRC";
    private final static String DEVICE_NAME_StreetLamp = "APP INVERTER";
    private final static String DEVICE_NAME_Solar = "SOLAR_MPPT";

    /**
     * Set true when services are discovered and false by disconnect() or by the disconnect
     * callback.
     */
    private boolean isConnected;
    /**
     * Pending GATT requests, with the head sent next. Only the three-argument constructor creates
     * this queue, so updateData, disconnect() and the disconnect callback need a Device built that
     * way.
     */
    private LinkedList<GattRequest> mQueue;
    /**
     * True while one request is outstanding; updateData sends nothing until a read or write
     * callback, or a new connection, clears it.
     */
    private boolean isBusy;

    /**
     * Finds the timer's slot by its list position and, when connected and asked to, rewrites that
     * slot. Bit 1 of the enable byte is always set and bit 0 carries the state, so true sends 3
     * and false sends 2. isNow is false because addTimer already stored the shifted hour. The
     * local flag and dataChange run even when nothing is sent. The timer must be in mTimers when
     * an update is sent, since get(index) uses the position found.
     */
    public void setTimerState(Timer_sl timer, boolean state, boolean isNeedUpdate) {
        int index = mTimers.indexOf(timer);
        Log.d("test", "state = " + state + " update = " + isNeedUpdate + " index = " + index);
        timer.setEnable(state);
        if (mBLEDeviceGatt != null && isNeedUpdate) {
            updateTimer((byte) index, mTimers.get(index).getRepeat(), mTimers.get(index).getPower(), mTimers.get(index).getTime(), (byte) ((state ? 1 : 0) | (1 << 1)), false);
        }
        dataChange();
    }

    /**
     * Packs one timer into a 5-byte record (slot index, weekday/power mask, hour, minute, enable
     * byte), sets it on mTimerCharacteristic and queues it as a write. It returns the hour that
     * was sent, which addTimer stores back into the timer.
     */
    private Integer updateTimer(byte eventIndex, List<Timer_sl.Weekday> day, boolean power, Date time, byte enable, Boolean isNow) {
        byte weekday = 0;
        // Bit 7 is power, and Sunday to Saturday take bits 6 down to 0. For example, power on with
        // MON and FRI gives 0x80 | 0x20 | 0x02 = 0xA2.
        if (power) {
            weekday |= 1 << 7;
        }
        for (Timer_sl.Weekday w : day) {
            switch (w) {
                case SUN:
                    weekday |= 1 << 6;
                    break;
                case MON:
                    weekday |= 1 << 5;
                    break;
                case TUE:
                    weekday |= 1 << 4;
                    break;
                case WED:
                    weekday |= 1 << 3;
                    break;
                case THU:
                    weekday |= 1 << 2;
                    break;
                case FRI:
                    weekday |= 1 << 1;
                    break;
                case SAT:
                    weekday |= 1 << 0;
                    break;
            }
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int hour = time.getHours();
        Log.d("test", "hour 1 = " + hour);
        if (isNow) {
            // On API 26 and up this is the current zone's offset in whole hours; integer division
            // truncates, so +5:30 gives 5. Below API 26 the offset is fixed at 8.
            int timeZone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (ZonedDateTime.now().getOffset().getTotalSeconds() / 3600) : 8;
            Log.d("test", "timeZone offset = " + timeZone);
            calendar.setTime(time);
            // The hour is shifted by the offset and by 16, then wrapped into 0..23. With local hour
            // 10 and offset 8: 10 - 8 + 16 = 18; with 23 and offset -10: 49 gives 1.
            hour = time.getHours() - timeZone + 16;
            Log.d("test", "hour 2 = " + hour);
            // The two steps keep the result in 0..23: a negative hour gets 24 added, and a sum of
            // 24 or more is reduced by the modulo.
            hour = hour < 0 ? 24 + hour : hour;
            hour = hour % 24;
        }
        Log.d("test", "hour f = " + hour);
        // Minute and enable byte pass through unchanged; only the hour may be shifted.
        byte[] bytes = new byte[5];
        bytes[0] = eventIndex;
        bytes[1] = weekday;
        bytes[2] = (byte) hour;
        bytes[3] = (byte) time.getMinutes();
        bytes[4] = enable;
        Log.d("test", "values = " + Arrays.toString(bytes));
        // mTimerCharacteristic is set during service discovery, so this needs a discovered TIMER
        // characteristic.
        mTimerCharacteristic.setValue(bytes);
        updateData(mTimerCharacteristic, true);
        // The returned hour differs from time.getHours() only when isNow is true.
        return hour;
    }

    /**
     * Returns the live list, so callers see and change the same timers that the TIMER read
     * rebuilds. It is null for modules other than streetLamp.
     */
    public List<Timer_sl> getTimers_sl() {
        return mTimers;
    }

    /**
     * When sending, the new timer takes the next slot index (the current size), enable byte 3, and
     * isNow true, so its hour is shifted. For example, local hour 7 with offset 2 gives 7 - 2 + 16
     * = 21, and 21 is written back into the timer's Date. Later resends from setTimerState or
     * removeTimer then pass isNow false and send that same 21. With isNeedUpdate false the timer
     * is only appended; the TIMER read uses this to load timers from the device.
     */
    public void addTimer(Timer_sl timer, boolean isNeedUpdate) {
        if (mBLEDeviceGatt != null && isNeedUpdate) {
            Log.d("test", "timer.getTime() = " + timer.getTime().getHours());
            int i = updateTimer((byte) mTimers.size(), timer.getRepeat(), timer.getPower(), timer.getTime(), (byte) (1 | (1 << 1)), true);
            timer.getTime().setHours(i);
        }
        mTimers.add(timer);
    }

    /**
     * Keeps the device slots packed: each timer after the removed one is rewritten one index lower
     * with its own enable state. The old last index then gets a fixed record: Friday only, power
     * bit set, current time, and enable byte 1, which has bit 1 clear unlike the other writes.
     * With four timers, removing index 1 writes 2 to 1, then 3 to 2, then the fixed record to slot
     * 3. The local removal happens last.
     */
    public void removeTimer(Timer_sl timer) {
        int eventIndex = mTimers.indexOf(timer);
        for (int i = eventIndex + 1; i < mTimers.size(); i++) {
            updateTimer((byte) (i - 1), mTimers.get(i).getRepeat(), mTimers.get(i).getPower(), mTimers.get(i).getTime(), (byte) ((mTimers.get(i).isEnable() ? 1 : 0) | (1 << 1)), false);
        }
        updateTimer((byte) (mTimers.size() - 1), Arrays.asList(Timer_sl.Weekday.FRI), true, new Date(), (byte) 1, false);
        mTimers.remove(timer);
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBLEDevice;
    }

    /**
     * Maps a numeric inverter status to a label. value() returns the byte sign-extended, so
     * UNKNOW, built from (byte) 255, reports -1.
     */
    public enum InverterStatus {
        OUTPUT_OFF((byte) (10), "OUTPUT_OFF"),
        OUTPUT_ON((byte) (11), "OUTPUT_ON"),
        INPUT_VOLTAGE_HIGH((byte) (12), "INPUT_VOLTAGE_HIGH"),
        INPUT_VOLTAGE_LOW((byte) (13), "INPUT_VOLTAGE_LOW"),
        OUTPUT_OVERLOAD((byte) (14), "OUTPUT_OVERLOAD"),
        OUTPUT_VOLTAGE_HIGH((byte) (15), "OUTPUT_VOLTAGE_HIGH"),
        OUTPUT_VOLTAGE_LOW((byte) (16), "OUTPUT_VOLTAGE_LOW"),
        HIGH_TEMPERATURE((byte) (17), "HIGH_TEMPERATURE"),
        UNKNOW((byte) (255), "Unknow Error!!");

        byte status;
        String text;

        InverterStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Linear search over values(); an int with no match falls back to UNKNOW. That includes
         * 255, which is compared against UNKNOW's -1.
         */
        public static InverterStatus checkInverterStatus(int status) {
            for (InverterStatus a : values()) {
                if (a.value() == status) {
                    return a;
                }
            }
            return UNKNOW;
        }
    }

    /**
     * Looked up from the 16-bit field at bytes 7-8 of the input-data payload in
     * updateInputStatusData.
     */
    public enum ChargeStatus {
        NORMAL((byte) 0x00, "Normal"),
        HIGH_TEMPERATURE((byte) 0x01,
                "Temperature too High!!"), // 電池高溫度
        BATTERY_LOW((byte) 0x02, "Low Battery!!"), // 電池低電壓
        BATTERY_HIGH((byte) 0x03, "Battery Voltage too High!!"), // 電池過高電壓
        SHORT_CIRCUIT((byte) 0x04, "Short circuit!!"), // 輸出短路
        PV_HIGH_VOLTAGE((byte) 0x05, "PV High Voltage!!"),
        PV_LOW_VOLTAGE((byte) 0x06, "PV Low Voltage!!"),
        CHARGE_ERROR((byte) 0x10, ""),
        UNKNOWN((byte) 0xFF, "Unknown Error!!");

        byte status;
        String text;

        ChargeStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * The code arrives from two unsigned bytes, so it is never negative and never equals
         * UNKNOWN's -1; an unmatched code reaches UNKNOWN through the fallback instead.
         */
        public static ChargeStatus checkChargeStatus(int charge_status) {
            for (ChargeStatus status : values()) {
                if (status.value() == charge_status) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Decoded from bytes 1-2 of the output-data payload in both layouts handled by
     * updateOutputStatusData.
     */
    public enum InverterOutputStatus {
        NORMAL((byte) 0x00, "Normal"),
        BATTERY_LOW((byte) 0x01, "Low Battery!!"), // 電池低電壓
        BATTERY_HIGH((byte) 0x02,
                "Battery Voltage too High!!"), // 電池過高電壓
        HIGH_TEMPERATURE((byte) 0x03,
                "Temperature too High!!"), // 電池高溫度
        SHORT_CIRCUIT((byte) 0x04, "Short circuit!!"), // 輸出短路
        OUTPUT_POWER_OVERLOAD((byte) 0x05, "Overload!!"), // 輸出過載
        LOW_OUTPUT_VOLTAGE((byte) 0x06, "Low Output Voltage!!"), // 輸出低電壓
        HIGH_OUTPUT_VOLTAGE((byte) 0x07, "High Output Voltage!!"), // 輸出過電壓
        HIGH_AC_INPUT_VOLTAGE((byte) 0x08, "High AC Input Voltage!!"), // 市電輸入過高電壓
        LOW_AC_INPUT_VOLTAGE((byte) 0x09, "Low AC Input Voltage!!"), // 市電輸入低電壓
        HIGH_AC_INPUT_FREQUENCY(
                (byte) 0x0a, "Low Battery!!"),
        LOW_AC_INPUT_FREQUENCY(
                (byte) 0x0b, "Low Battery!!"),
        UNKNOWN((byte) 0xFF, "Unknown Error!!");

        byte status;
        String text;

        InverterOutputStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * The same search-then-fallback lookup as the other status enums; a code with no entry
         * yields UNKNOWN.
         */
        public static InverterOutputStatus checkInverterStatus(int inverter_status) {
            for (InverterOutputStatus status : values()) {
                if (status.value() == inverter_status) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Device type taken from byte 0 of the solar charge and load payloads. Only the three sized
     * types let the decoders parse the rest; UNKNOWN leaves the fields unchanged.
     */
    public enum MpptType_Solar {
        S_500W_12V,
        S_500W_24V,
        S_500W_48V,
        UNKNOWN;

        /**
         * Private, but Device can call it because the enum is nested. Callers pass a signed byte,
         * so a type byte above 0x7F arrives negative and maps to UNKNOWN.
         */
        private static MpptType_Solar getType(int type) {
            switch (type) {
                case 1:
                    return S_500W_12V;
                case 2:
                    return S_500W_24V;
                case 3:
                    return S_500W_48V;
                default:
                    return UNKNOWN;
            }
        }
    }

    /**
     * Status taken from byte 2 of the solar charge payload; all labels are empty.
     */
    public enum ChargeStatus_Solar {
        NORMAL((byte) 0x00, ""),
        PV_INPUT_HIGH((byte) 0x01, ""), // PV輸入高電壓
        PV_INPUT_LOW((byte) 0x02, ""), // PV輸入低電壓
        BATTERY_HIGH((byte) 0x03, ""), // 電池過高電壓
        BATTERY_LOW((byte) 0x04, ""), // 電池低電壓
        SHORT_CIRCUIT((byte) 0x05, ""), // 輸出短路
        CHARGE_CURRENT_HIGH((byte) 0x06, ""), // 過充電流
        MPPT_HIGH_TEMPERATURE((byte) 0x07, ""), // MPPT內溫高溫度
        UNKNOW((byte) 0xff, "");

        byte status;
        String text;

        ChargeStatus_Solar(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Callers pass the raw signed byte, so 0xFF arrives as -1 and matches UNKNOW's
         * sign-extended value; any other unmatched code also returns UNKNOW.
         */
        public static ChargeStatus_Solar checkMpptStatus(int status) {
            for (ChargeStatus_Solar a : values()) {
                if (a.value() == status) {
                    return a;
                }
            }
            return UNKNOW;
        }
    }

    /**
     * Status taken from byte 2 of the solar load payload. Codes 1 and 2 have no entry, so they
     * resolve to UNKNOW.
     */
    public enum LoadStatus_Solar {
        NORMAL((byte) 0x00, ""),
        BATTERY_HIGH((byte) 0x03, ""), // 電池過高電壓
        BATTERY_LOW((byte) 0x04, ""), // 電池低電壓
        SHORT_CIRCUIT((byte) 0x05, ""), // 輸出短路
        BATTERY_CURRENT_HIGH((byte) 0x06, ""), // 電池過高電流
        HIGH_TEMPERATURE((byte) 0x07, ""),
        LOAD_CURRENT_HIGH((byte) 0x08, ""), // LOAD IS OVER CURRENT
        LOAD_VOLTAGE_HIGH((byte) 0x09, ""), // LOAD IS OVER VOLTAGE
        LOAD_OVERLOAD((byte) 0x0A, ""),
        LOAD_SHORT_CIRCUIT((byte) 0x0B, ""),
        UNKNOW((byte) 0xff, "");

        byte status;
        String text;

        LoadStatus_Solar(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        public static LoadStatus_Solar checkMpptStatus(int status) {
            for (LoadStatus_Solar a : values()) {
                if (a.value() == status) {
                    return a;
                }
            }
            return UNKNOW;
        }
    }

    /**
     * Chooses the decoder for each reply, which field a POWER characteristic is stored in, and the
     * time-sync format. It is saved through the matching DEVICE_NAME_ string.
     */
    public enum DeviceModule {
        Hybrid, DC2DC, wind, streetLamp, Solar
    }

    /**
     * The first five flags are filled only from a 4-byte STATUS read in updateStatusData.
     */
    private boolean isACFirst = false;
    private boolean isError = false;
    private boolean isByPass = false;
    private boolean isAcCharging = false;
    private boolean isPvCharging = false;

    /**
     * Read from the wind module's POWER characteristic, where any value other than 1 means braked.
     * switchBrake also flips it locally before writing.
     */
    private boolean isBrake;

    private boolean isBuzzerOn = false;

    /**
     * Filled from the 20-byte input-data payload; each value except the status is a 16-bit reading
     * divided by 10.
     */
    private float mAcChargeVoltage;
    private float mAcChargeFrequency;
    private ChargeStatus mChargeStatus;
    private float mAcChargeCurrent;
    private float mAcChargePower;
    private float mPvChargeCurrent;
    private float mPvChargeVoltage;
    private float mPvInputCurrent;

    /**
     * The code saved on the phone for this device address (default "0000"). switchPowerState
     * compares it with mDeviceCode, the code read from the device.
     */
    private String mCode;
    private Bitmap mIcon;

    private float mLoadVoltage;
    private float mLoadCurrent;

    private final static boolean is_old_version = false;

    public DeviceModule getDeviceModule() {
        return mModule;
    }

    /**
     * Null when the id constructor finds no saved module; the switch statements on mModule throw
     * on null, so connection and polling need it set.
     */
    private DeviceModule mModule;

    /**
     * Filled in onServicesDiscovered and left null when a service lacks them. Methods that call
     * setValue on one, such as switchBuzzer or timeSync, need it present. mBrakeCharacteristic is
     * the wind module's POWER characteristic, and mChargeDataCharacteristic comes only from the
     * MPPT service.
     */
    private BluetoothGattCharacteristic mDataOutputCharacteristic = null;
    private BluetoothGattCharacteristic mDataInputCharacteristic = null;
    private BluetoothGattCharacteristic mTimeSyncCharacteristic = null;
    private BluetoothGattCharacteristic mPowerCharacteristic = null;
    private BluetoothGattCharacteristic mTimerCharacteristic = null;
    private BluetoothGattCharacteristic mCodeCharacteristic = null;
    private BluetoothGattCharacteristic mBuzzerCharacteristic = null;
    private BluetoothGattCharacteristic mStatusCharacteristic = null;
    private BluetoothGattCharacteristic mBrakeCharacteristic = null;
    private BluetoothGattCharacteristic mChargeDataCharacteristic = null;

    /**
     * Set when a POWER write (Hybrid or DC2DC) or a STATUS write completes, and cleared by the
     * next read of the same kind, which sends one update broadcast. A write followed by a poll
     * therefore announces the change once.
     */
    private boolean isPowerChange = false;
    private boolean isAcDcChange = false;

    /**
     * Assigned on connect and set to null on disconnect; updateData only sends while it is
     * non-null.
     */
    private BluetoothGatt mBLEDeviceGatt;

    /**
     * Output readings: the DC2DC decoder divides current by 100, while the Hybrid decoder divides
     * it by 10.
     */
    private float mInputVoltage;
    private float mOutputVoltage;
    private float mOutputCurrent;
    private float mOutputPower;

    private float mOutputPowerVA;
    private float mOutputFrequency;
    private int mBatteryPercentage;

    /**
     * Street-lamp on state: set locally by setPowerState and from POWER reads (any nonzero value
     * means on).
     */
    private boolean mPowerState = false;

    /**
     * Three timer slots for every module except streetLamp. The constructors fill them, setTimer
     * replaces a slot, and readTimers updates them in place.
     */
    private Timer[] mTimerList = new Timer[3];

    private InverterOutputStatus mInverterStatus;

    /**
     * For DC2DC this is derived from output power in updateStatusData_dc2dc; for Hybrid it is read
     * directly from the payload.
     */
    private int mOutputPowerPercentage;

    public int getOutputPowerPercentage() {
        return mOutputPowerPercentage;
    }

    /**
     * Scales the icon to 480x480 without keeping its aspect ratio and saves it as JPEG at quality
     * 100 in the app's files directory. The file is named after the connected device's address, or
     * gets a fresh random name each call when there is no connection. The path is stored under the
     * icon key for the constructors to reload. If saving fails, the scaled bitmap stays in memory
     * and dataChange still runs.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
        mIcon = Bitmap.createScaledBitmap(icon, 480, 480, false);

        File img;
        if (mBLEDeviceGatt != null) {
            img = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        } else {
            img = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(img);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            getPreferences().edit().putString(getIconPreference(), img.getAbsolutePath()).apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dataChange();
    }

    public InverterOutputStatus getStatus() {
        return mInverterStatus;
    }

    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    public float getOutputFrequency() {
        return mOutputFrequency;
    }

    public float getOutputPowerVA() {
        return mOutputPowerVA;
    }

    public boolean isBuzzerOn() {
        return isBuzzerOn;
    }

    /**
     * Writes 2 to turn the buzzer off and 1 to turn it on. isBuzzerOn changes only when the write
     * or read callback decodes the value, where only 1 counts as on.
     */
    public void switchBuzzer() {
        if (isBuzzerOn) {
            mBuzzerCharacteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mBuzzerCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mBuzzerCharacteristic, true);
    }

    public boolean isACFirst() {
        return isACFirst;
    }

    /**
     * Uses the same 1/2 scheme on the STATUS characteristic. The write callback then sets
     * isAcDcChange, so the next STATUS read refreshes isACFirst from byte 0 and broadcasts the
     * change.
     */
    public void switchAcFirst() {
        if (isACFirst) {
            mStatusCharacteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mStatusCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mStatusCharacteristic, true);
    }

    public boolean isByPass() {
        return isByPass;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isAcCharging() {
        return isAcCharging;
    }

    public boolean isPvCharging() {
        return isPvCharging;
    }

    public String getName() {
        return mName;
    }

    /**
     * Broadcast after a software-revision read for the wind and Solar modules, with a boolean
     * extra "is_need_update".
     */
    public final static String ACTION_FIRMWARE_UPDATE = "firmware_update";

    /**
     * One instance is made per connectGatt call. Its handlers decode replies into Device fields,
     * call dataChange, and end every read or write reply by clearing isBusy and restarting the
     * queue.
     */
    private class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A new connection stores the gatt that later requests use.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Logger.d("device", "device connected");
                mBLEDeviceGatt = gatt;
                // High connection priority is only requested on API 21 and up, where the method
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                // Clears any in-flight flag left from the old link; otherwise the first request on
                // this connection could never start.
                isBusy = false;
                // No request is queued before discovery, since the characteristic references are
                // only known once onServicesDiscovered runs.
                mBLEDeviceGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the queue drops requests meant for the old link; the next connection
                // starts empty.
                Logger.d("device", "device disconnected");
                // Releases the client registration; each reconnect makes a new gatt.
                gatt.close();
                mBLEDeviceGatt = null;
                mQueue.clear();
                isConnected = false;
                setConnected(false);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Logger.d("device", "device connecting");
            }
        }

        /**
         * Ignores status and walks every service. Known characteristics are stored by role and
         * queued for reading, so the fields get their first values; which branch applies depends
         * on the service UUID text.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.d("device", "onServicesDiscovered");
            isConnected = true;
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d("test", "service " + service.getUuid().toString());
                // Only the software revision is read from this service; its reply is handled as
                // VERSION.
                if (service.getUuid().toString().toUpperCase().contains(DEVICE_INFO)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().toUpperCase().contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                            updateData(characteristic, false);
                        }
                    }
                } else if (service.getUuid().toString().contains(MPPT_SERVICE)) {
                    // The MPPT service is tested before the inverter group. It stores only the
                    // charge-data characteristic, but still queues a read of every recognised
                    // characteristic in it.
                    setConnected(true);
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        switch (checkCharacteristic(characteristic)) {
                            case CHARGE_DATA:
                                mChargeDataCharacteristic = characteristic;
                                break;
                        }
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                } else if (service.getUuid().toString().contains(INVERTER_IN_SERVICE)
                        || service.getUuid().toString().contains(INVERTER_OUT_SERVICE)
                        || service.getUuid().toString().contains(INVERTER_SERVICE)
                        || service.getUuid().toString().contains(INVERTER_SERVICE_StreetLamp)
                        || service.getUuid().toString().contains(LOAD_SERVICE)) {
                    // Any of these service codes counts as connected; setConnected runs once for
                    // each matching service.
                    setConnected(true);
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        switch (checkCharacteristic(characteristic)) {
                            // A wind module's POWER characteristic is kept as the brake; every
                            // other module keeps it as power.
                            case POWER:
                                switch (mModule) {
                                    case Hybrid:
                                    case DC2DC:
                                    case streetLamp:
                                    case Solar:
                                        mPowerCharacteristic = characteristic;
                                        break;
                                    case wind:
                                        mBrakeCharacteristic = characteristic;
                                        break;
                                }
                                break;
                            case DATA_OUTPUT:
                                mDataOutputCharacteristic = characteristic;
                                break;
                            case DATA_INPUT:
                                mDataInputCharacteristic = characteristic;
                                break;
                            case CODE:
                                mCodeCharacteristic = characteristic;
                                break;
                            // Time is written as soon as the characteristic is found: DC2DC uses
                            // the 4-byte form, Hybrid and Solar the 5-byte form, streetLamp epoch
                            // seconds, and wind nothing. The write goes to the front of the queue,
                            // ahead of reads queued so far.
                            case TIME_SYNC:
                                mTimeSyncCharacteristic = characteristic;
                                switch (mModule) {
                                    case Hybrid:
                                    case Solar:
                                        timeSync(false);
                                        break;
                                    case DC2DC:
                                        timeSync(true);
                                        break;
                                    case streetLamp:
                                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        // getTimeInMillis is epoch-based in any zone, so the UTC
                                        // calendar does not change this value; dividing by 1000
                                        // gives whole seconds.
                                        int time = (int) (calendar.getTimeInMillis() / 1000);
                                        mTimeSyncCharacteristic.setValue(time, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                                        updateData(mTimeSyncCharacteristic, true);
                                        break;
                                }
                                break;
                            case TIMER:
                                mTimerCharacteristic = characteristic;
                                break;
                            case BUZZER:
                                mBuzzerCharacteristic = characteristic;
                                break;
                            case STATUS:
                                mStatusCharacteristic = characteristic;
                                break;
                        }
                        // The read is appended after classification, so a TIME_SYNC characteristic
                        // is also read back once its write has gone out.
                        if (checkCharacteristic(characteristic) != CharacteristicType.UNKNOW) {
                            updateData(characteristic, false);
                        }
                    }
                }
            }
        }

        /**
         * Only logs the result of an MTU request; nothing else depends on the MTU.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("Bluetooth", "MTU changed to: " + mtu);
            } else {
                Log.e("Bluetooth", "MTU change failed with status: " + status);
            }
        }

        /**
         * Needs at least 8 bytes: four big-endian 16-bit fields. For example, 0x00 0xC8 is 200,
         * giving 20.0 V, and 0x01 0x2C is 300, giving 3.00 A because current is divided by 100.
         */
        private void updateStatusData_dc2dc(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values == null || values.length < 8) {
                return;
            }
            float inputVoltage = unsignedbyte(values[0]) * 256 + unsignedbyte(values[1]);
            mInputVoltage = inputVoltage / 10.0f;
            float outputVoltage = unsignedbyte(values[2]) * 256 + unsignedbyte(values[3]);
            mOutputVoltage = outputVoltage / 10.0f;
            float outputCurrent = unsignedbyte(values[4]) * 256 + unsignedbyte(values[5]);
            mOutputCurrent = outputCurrent / 100.0f;
            float outputPower = unsignedbyte(values[6]) * 256 + unsignedbyte(values[7]);
            mOutputPower = outputPower / 10.0f;
            // The cast truncates power before scaling, so 90.5 W gives 90 * 100 / 180 = 50 and 180
            // W gives 100.
            mOutputPowerPercentage = (int) mOutputPower * 100 / 180;
            Log.d("test", "mInputVoltage " + mInputVoltage);
            Log.d("test", "mOutputVoltage " + mOutputVoltage);
            Log.d("test", "mOutputCurrent " + mOutputCurrent);
            dataChange();
        }

        /**
         * A value of 1 means on, and any other value such as 2 or 0 means off. mConverterState
         * follows only for DC2DC, so a Hybrid leaves it false and switchOnOff checks both flags.
         */
        private void updatePowerData(BluetoothGattCharacteristic characteristic) {
            int power = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Logger.d("device", "power " + power);
            mInverterState = power == 1;
            mConverterState = mModule == DeviceModule.DC2DC && mInverterState;
            dataChange();
        }

        /**
         * Only 1 counts as released; switchBrake writes 1 to release and 2 to brake, which matches
         * this.
         */
        private void updatePowerData_Wind(BluetoothGattCharacteristic characteristic) {
            int power = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d("device", "wind brake = " + power);
            isBrake = power != 1;
            dataChange();
        }

        /**
         * Parses only a payload of exactly 20 bytes; bytes 0 and 19 are unused. Any other length
         * keeps the previous values but still logs and calls dataChange. For example, bytes 3-4 of
         * 0x08 0xFC make 2300, giving 230.0 V.
         */
        private void updateInputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values.length == 20) {
                // Battery percentage is taken as a raw 16-bit count, without the division by 10
                // used for the other fields.
                mBatteryPercentage = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]);
                float acChargeVoltage = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]);
                mAcChargeVoltage = acChargeVoltage / 10.0f;
                float acChargeFrequency = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]);
                mAcChargeFrequency = acChargeFrequency / 10.0f;
                int chargeStatus = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                mChargeStatus = ChargeStatus
                        .checkChargeStatus(chargeStatus);
                float acChargeCurrent = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                mAcChargeCurrent = acChargeCurrent / 10.0f;
                float acChargePower = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                mAcChargePower = acChargePower / 10.0f;
                float pvChargeCurrent = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                mPvChargeCurrent = pvChargeCurrent / 10.0f;
                float pvChargeVoltage = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]);
                mPvChargeVoltage = pvChargeVoltage / 10.0f;
                float pvInputCurrent = unsignedbyte(values[17]) * 256 + unsignedbyte(values[18]);
                mPvInputCurrent = pvInputCurrent / 10f;
            }
            Logger.d("test", "mBatteryPercentage " + mBatteryPercentage);
            Logger.d("test", "mAcChargeVoltage " + mAcChargeVoltage);
            Logger.d("test", "mAcChargeFrequency " + mAcChargeFrequency);
            Logger.d("test", "mChargeStatus " + mChargeStatus);
            Logger.d("test", "mAcChargeCurrent " + mAcChargeCurrent);
            Logger.d("test", "mAcChargePower " + mAcChargePower);
            Logger.d("test", "mPvChargeCurrent " + mPvChargeCurrent);
            Logger.d("test", "mPvChargeVoltage " + mPvChargeVoltage);
            Logger.d("test", "mPvInputCurrent " + mPvInputCurrent);
            dataChange();
        }

        /**
         * Byte 0 selects the field layout. An empty payload returns before anything is notified;
         * an unknown layout or a payload under 17 bytes parses nothing but still logs and calls
         * dataChange.
         */
        private void updateOutputStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Logger.d("test", "length " + values.length);
            if(values.length == 0){
                return;
            }
            int layout = unsignedbyte(values[0]);
            // Layout 1: for example, bytes 5-6 of 0x08 0x98 make 2200, giving 220.0 V, and bytes
            // 9-10 of 0x01 0xF4 make 500, giving 50.0 Hz. Battery percentage comes from bytes
            // 15-16.
            if (layout == 1 && values.length >= 17) {
                int inverterStatus = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]);
                mInverterStatus = InverterOutputStatus.checkInverterStatus(
                        inverterStatus);
                float inputVoltage = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]);
                mInputVoltage = inputVoltage / 10.0f;
                float outputVoltage = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]);
                mOutputVoltage = outputVoltage / 10.0f;
                float outputCurrent = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                mOutputCurrent = outputCurrent / 10.0f;
                float outputFrequency = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                mOutputFrequency = outputFrequency / 10.0f;
                float outputPower = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                Logger.d("test", "output power " + (outputPower));
                mOutputPower = outputPower / 10.0f;
                Logger.d("test", "output power1 " + (mOutputPower));
                mOutputPowerPercentage = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                mBatteryPercentage = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]);
            } else if (layout == 2 && values.length >= 17) {
                // Layout 2 adds apparent power (VA) at bytes 11-12, moving power to 13-14 and
                // percentage to 15-16. It carries no battery percentage, which keeps its previous
                // value.
                int inverterStatus = unsignedbyte(values[1]) * 256 + unsignedbyte(values[2]);
                mInverterStatus = InverterOutputStatus.checkInverterStatus(
                        inverterStatus);
                float inputVoltage = unsignedbyte(values[3]) * 256 + unsignedbyte(values[4]);
                mInputVoltage = inputVoltage / 10.0f;
                float outputVoltage = unsignedbyte(values[5]) * 256 + unsignedbyte(values[6]);
                mOutputVoltage = outputVoltage / 10.0f;
                float outputCurrent = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                mOutputCurrent = outputCurrent / 10.0f;
                float outputFrequency = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                mOutputFrequency = outputFrequency / 10.0f;

                float outputPowerVA = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                mOutputPowerVA = outputPowerVA / 10.0f;
                float outputPower = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                mOutputPower = outputPower / 10.0f;

                mOutputPowerPercentage = unsignedbyte(values[15]) * 256 + unsignedbyte(values[16]);
            }
            Logger.d("test", "mInverterStatus " + mInverterStatus);
            Logger.d("test", "mInputVoltage " + mInputVoltage);
            Logger.d("test", "mOutputVoltage " + mOutputVoltage);
            Logger.d("test", "mOutputCurrent " + mOutputCurrent);
            Logger.d("test", "mOutputFrequency " + mOutputFrequency);
            Logger.d("test", "mOutputPower " + mOutputPower);
            Logger.d("test", "mOutputPowerPercentage " + mOutputPowerPercentage);
            dataChange();
        }

        /**
         * Byte 0 gives the solar type, byte 1 is skipped, and the fields need at least 19 bytes. A
         * shorter payload or an unknown type leaves the fields unchanged but still notifies.
         */
        private void updateChargeStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Log.d("test", "length " + values.length);
            if (values.length == 0) {
                return;
            }
            mMpptTypeSolar = MpptType_Solar.getType(values[0]);
            switch (mMpptTypeSolar) {
                case S_500W_12V:
                case S_500W_24V:
                case S_500W_48V:
                    if (values.length < 19) {
                        break;
                    }
                    // The status byte is passed signed, which lets 0xFF match UNKNOW directly.
                    mChargeStatus_Solar = ChargeStatus_Solar.checkMpptStatus(values[2]);
                    mBatteryVoltage = (unsignedbyte(values[3]) * 256 + unsignedbyte(values[4])) / 10.0f;
                    mChargeCurrent = (unsignedbyte(values[5]) * 256 + unsignedbyte(values[6])) / 10.0f;
                    // Charge power, PV voltage and PV current are kept as raw counts, unlike
                    // battery voltage and charge current, which are divided by 10.
                    mChargePower = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mBatteryPercentage = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                    mPvVoltage = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                    mPvCurrent = unsignedbyte(values[13]) * 256 + unsignedbyte(values[14]);
                    // Big-endian 32-bit count divided by 10: bytes 15-18 of 00 01 00 00 make
                    // 65536, giving 6553.6.
                    mTotalPower = (unsignedbyte(values[15]) * Math.pow(256, 3) + unsignedbyte(values[16]) * Math.pow(256, 2) + unsignedbyte(values[17]) * 256 + unsignedbyte(values[18])) / 10.0;
                    break;
            }

            Log.d("test", "mChargeStatus " + mChargeStatus_Solar);
            Log.d("test", "mBatteryVoltage " + mBatteryVoltage);
            Log.d("test", "mChargeCurrent " + mChargeCurrent);
            Log.d("test", "mChargePower " + mChargePower);
            Log.d("test", "mBatteryPercentage " + mBatteryPercentage);
            Log.d("test", "mPvVoltage " + mPvVoltage);
            Log.d("test", "mPvCurrent " + mPvCurrent);
            Log.d("test", "mTotalPower " + mTotalPower);
            dataChange();
        }

        /**
         * Needs at least 13 bytes. Bytes 1, 3 and 4 are skipped, load voltage is divided by 10,
         * and current, power and percentage are raw counts. It shares mMpptTypeSolar with the
         * charge decoder, so whichever reply came last sets it.
         */
        private void updateLoadStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Log.d("test", "length " + values.length);
            if (values.length == 0) {
                return;
            }
            mMpptTypeSolar = MpptType_Solar.getType(values[0]);
            switch (mMpptTypeSolar) {
                case S_500W_12V:
                case S_500W_24V:
                case S_500W_48V:
                    if (values.length < 13) {
                        break;
                    }
                    mLoadStatus = LoadStatus_Solar.checkMpptStatus(values[2]);
                    mLoadVoltage = (unsignedbyte(values[5]) * 256 + unsignedbyte(values[6])) / 10.0f;
                    mLoadCurrent = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mLoadPower = unsignedbyte(values[9]) * 256 + unsignedbyte(values[10]);
                    mLoadPercentage = unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]);
                    break;
            }

            Log.d("test", "mChargeStatus " + mChargeStatus);
            Log.d("test", "mBatteryVoltage " + mBatteryVoltage);
            Log.d("test", "mChargeCurrent " + mChargeCurrent);
            Log.d("test", "mChargePower " + mChargePower);
            Log.d("test", "mBatteryPercentage " + mBatteryPercentage);
            Log.d("test", "mPvVoltage " + mPvVoltage);
            Log.d("test", "mPvCurrent " + mPvCurrent);
            Log.d("test", "mTotalPower " + mTotalPower);
            dataChange();
        }

        /**
         * Needs at least 13 bytes, with the type in byte 0 and byte 1 skipped. Only W_400W divides
         * the 32-bit total by 10: bytes 9-12 of 00 00 01 00 give 25.6 there and 256 for every
         * other type, including an unknown one.
         */
        public void updateOutputStatusData_Wind(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            Log.d("test", "updateOutputStatusData_Wind length " + values.length);
            if (values.length < 13) {
                return;
            }
            mMpptType = MpptType.getType(values[0]);
            switch (mMpptType) {
                case W_400W:
                    mStatus = MpptStatus.checkMpptStatus(values[2]);
                    mBatteryVoltage = (unsignedbyte(values[3]) * 256 + unsignedbyte(values[4])) / 10.0f;
                    mChargeCurrent = (unsignedbyte(values[5]) * 256 + unsignedbyte(values[6])) / 10.0f;
                    mChargePower = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mTotalPower = (unsignedbyte(values[9]) * Math.pow(256, 3) + unsignedbyte(values[10]) * Math.pow(256, 2) + unsignedbyte(values[11]) * 256 + unsignedbyte(values[12])) / 10.0;
                    break;
                case W_600W:
                case W_1000W:
                case W_1500W:
                    mStatus = MpptStatus.checkMpptStatus(values[2]);
                    mBatteryVoltage = (unsignedbyte(values[3]) * 256 + unsignedbyte(values[4])) / 10.0f;
                    mChargeCurrent = (unsignedbyte(values[5]) * 256 + unsignedbyte(values[6])) / 10.0f;
                    mChargePower = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mTotalPower = (unsignedbyte(values[9]) * Math.pow(256, 3) + unsignedbyte(values[10]) * Math.pow(256, 2) + unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]));
                    break;
                default:
                    mStatus = MpptStatus.checkMpptStatus(values[2]);
                    mBatteryVoltage = (unsignedbyte(values[3]) * 256 + unsignedbyte(values[4])) / 10.0f;
                    mChargeCurrent = (unsignedbyte(values[5]) * 256 + unsignedbyte(values[6])) / 10.0f;
                    mChargePower = unsignedbyte(values[7]) * 256 + unsignedbyte(values[8]);
                    mTotalPower = (unsignedbyte(values[9]) * Math.pow(256, 3) + unsignedbyte(values[10]) * Math.pow(256, 2) + unsignedbyte(values[11]) * 256 + unsignedbyte(values[12]));
                    break;
            }
            Log.d("test", "wind mStatus " + mStatus);
            Log.d("test", "wind mBatteryVoltage " + mBatteryVoltage);
            Log.d("test", "wind mChargeCurrent " + mChargeCurrent);
            Log.d("test", "wind mChargePower " + mChargePower);
            Log.d("test", "wind mTotalPower " + mTotalPower);
            dataChange();
        }

        /**
         * Needs exactly 4 bytes. Byte 1 drives two flags: 0 sets both isError and isByPass, 1
         * clears both, and 2 gives isByPass only. It calls no dataChange itself.
         */
        private void updateStatusData(BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();
            if (values.length == 4) {
                isACFirst = values[0] == 0x01;
                isError = values[1] == 0x00;
                isByPass = values[1] != 0x01;
                isAcCharging = values[2] == 0x01;
                isPvCharging = values[3] == 0x01;
            }
        }

        /**
         * Dispatches a read reply by characteristic type and module. After any case, isBusy is
         * cleared and the queue is restarted, so even a characteristic it does not recognise frees
         * the queue. status is not checked, so a failed read decodes whatever value the
         * characteristic holds.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.d("device", "onCharacteristicRead = " + characteristic.getUuid().toString());
            Log.d("test", "onCharacteristicRead mModule = " + mModule);
            switch (checkCharacteristic(characteristic)) {
                case POWER:
                    switch (mModule) {
                        case Hybrid:
                            // The broadcast fires once after a POWER write has completed and is
                            // sent before the new state is decoded.
                            if (isPowerChange) {
                                Intent intent = new Intent();
                                intent.setAction("com.digisine.hybridinverter.receiver.powerupdate");
                                mContext.sendBroadcast(intent);
                                isPowerChange = false;
                            }
                            updatePowerData(characteristic);
                            break;
                        case DC2DC:
                        case Solar:
                            updatePowerData(characteristic);
                            break;
                        case wind:
                            updatePowerData_Wind(characteristic);
                            break;
                        // Any nonzero value counts as on.
                        case streetLamp:
                            int power = characteristic.getIntValue(
                                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            Log.d("test", "onCharacteristicRead streetLamp state = " + power);
                            mPowerState = power > 0;
                            dataChange();
                            break;
                    }
                    break;
                case DATA_OUTPUT:
                    Logger.d("device", "read DATA_OUTPUT");
                    switch (mModule) {
                        case Hybrid:
                            updateOutputStatusData(characteristic);
                            break;
                        case DC2DC:
                            updateStatusData_dc2dc(characteristic);
                            break;
                        case wind:
                            updateOutputStatusData_Wind(characteristic);
                            break;
                        case Solar:
                            updateLoadStatusData(characteristic);
                            break;
                    }
                    break;
                // Only characteristics in the MPPT service are classified as CHARGE_DATA.
                case CHARGE_DATA:
                    Log.d("device", "read DATA_OUTPUT");
                    updateChargeStatusData(characteristic);
                    break;
                case DATA_INPUT:
                    Logger.d("device", "read DATA_INPUT");
                    updateInputStatusData(characteristic);
                    break;
                case CODE:
                    // The code read from the device becomes mDeviceCode, and setCode also saves it
                    // as the stored code.
                    String code = characteristic.getStringValue(0);
                    Logger.d("device", "code read");
                    mDeviceCode = code;
                    setCode(code);
                    break;
                case TIME_SYNC:
                    Log.d("test", "Time Sync = " + Arrays.toString(characteristic.getValue()));
                    break;
                // Modules with three fixed slots parse through readTimers; streetLamp rebuilds its
                // whole list from this payload.
                case TIMER:
                    switch (mModule) {
                        case Hybrid:
                        case DC2DC:
                        case Solar:
                            readTimers();
                            break;
                        case streetLamp:
                            // Clearing first means slots the device reports as empty vanish
                            // locally. Later timers take consecutive positions, so list positions
                            // match device slots only when no earlier slot is empty.
                            mTimers.clear();
                            byte[] timer_values = characteristic.getValue();
                            // 4 slots of 5 bytes each; a slot whose first byte is 0xFF is empty
                            for (int i = 0; i < 4 && i * 5 + 4 < timer_values.length; i++) {
                                // The record's byte 0 compared against -1 is the signed form of
                                // 0xFF.
                                if (timer_values[i * 5] != -1) {
                                    // Byte 1 bit 0 goes to the constructor, and byte 4 bit 0 then
                                    // overrides it through setEnable. The repeat value is byte 1
                                    // shifted right by one, which keeps the sign of the byte.
                                    boolean isEnable = (timer_values[i * 5 + 1] & 1) == 1;
                                    byte hourOfDay = timer_values[i * 5 + 2];
                                    byte minute = timer_values[i * 5 + 3];
                                    boolean state = (timer_values[i * 5 + 4] & 1) == 1;
                                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                                    // Only the hour and minute from the payload carry data;
                                    // updateTimer reads back just those two parts of the Date.
                                    calendar.set(0, 0, 0, hourOfDay, minute);
                                    Timer_sl timer = new Timer_sl(calendar.getTime(), isEnable);
                                    timer.setEnable(state);
                                    timer.setRepeat(timer_values[i * 5 + 1] >> 1);
                                    // isNeedUpdate false appends without writing the timer back to
                                    // the device.
                                    addTimer(timer, false);
                                }
                            }
                            // One notification after the whole list is rebuilt, rather than one
                            // per timer.
                            dataChange();
                            break;
                    }
                    break;
                case BUZZER:
                    int buzzer = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // Only 1 counts as on, matching the 1/2 values switchBuzzer writes.
                    isBuzzerOn = buzzer == 1;
                    break;
                case STATUS:
                    updateStatusData(characteristic);
                    // isAcDcChange is set by a completed STATUS write, so the broadcast follows a
                    // user switch rather than every poll.
                    if (isAcDcChange) {
                        Intent intent = new Intent();
                        intent.setAction("com.digisine.hybridinverter.receiver.acdcupdate");
                        mContext.sendBroadcast(intent);
                        isAcDcChange = false;
                    }
                    break;
                // Only wind and Solar compare the revision string with the bundled
                // firmware_version resource; an exact match sends false in the extra, anything
                // else sends true.
                case VERSION:
                    switch (mModule) {
                        case wind:
                        case Solar: {
                            String version = characteristic.getStringValue(0);
                            if (!version.equals(mContext.getString(R.string.firmware_version))) {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_FIRMWARE_UPDATE);
                                intent.putExtra("is_need_update", true);
                                mContext.sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(ACTION_FIRMWARE_UPDATE);
                                intent.putExtra("is_need_update", false);
                                mContext.sendBroadcast(intent);
                            }
                            break;
                        }
                    }
                    break;
            }
            // Clearing isBusy and then pumping the queue is what starts the next queued request;
            // without these two lines the queue stalls after the first reply.
            isBusy = false;
            updateData(null, false);
        }

        /**
         * Decodes 6-byte records into the three fixed slots: byte 0 bit 7 is power and bit 6
         * enables the off time, bytes 1-4 are the on and off hour and minute, and byte 5 is the
         * timer type.
         */
        private void readTimers() {
            byte[] values = mTimerCharacteristic.getValue();
            // Only whole records are used, and at most three: a 20-byte value gives min(3, 3) = 3,
            // and a 12-byte value gives 2.
            int count = Math.min(values.length / 6, mTimerList.length);
            for (int i = 0; i < count; i++) {
                boolean power = (values[i * 6] & (1 << 7)) == (1 << 7);
                boolean isOffEnable = (values[i * 6] & (1 << 6)) == (1 << 6);
                byte onHour = values[i * 6 + 1];
                byte onMin = values[i * 6 + 2];
                byte offHour = values[i * 6 + 3];
                byte offMin = values[i * 6 + 4];

                byte timerType = values[i * 6 + 5];

                // Each calendar starts at the current date and time, and only its hour and minute
                // are replaced.
                Calendar onCalendar = Calendar.getInstance();
                onCalendar.set(Calendar.HOUR_OF_DAY, onHour);
                onCalendar.set(Calendar.MINUTE, onMin);
                Calendar offCalendar = Calendar.getInstance();
                offCalendar.set(Calendar.HOUR_OF_DAY, offHour);
                offCalendar.set(Calendar.MINUTE, offMin);
                // Slots are updated in place, so they must exist; both constructors create three
                // for every module except streetLamp.
                mTimerList[i].setTimer(onCalendar.getTime(), power, offCalendar.getTime(), isOffEnable, timerType);
            }
        }

        /**
         * Classifies by substring match on the uppercased UUID text, so the first branch that
         * matches wins.
         */
        private CharacteristicType checkCharacteristic(
                BluetoothGattCharacteristic characteristic) {
            // This must come before the DATA_OUTPUT check, because the same code would otherwise
            // classify charge data as output data.
            if (characteristic.getService().getUuid().toString()
                    .contains(MPPT_SERVICE)
                    && characteristic.getUuid().toString().toUpperCase()
                    .contains(C_MPPT_CHARGE_DATA_UUID)) {
                return CharacteristicType.CHARGE_DATA;
            }
            if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_ON_OFF_UUID)
                    || characteristic.getUuid().toString().toUpperCase()
                    .contains(POWER_UUID)) {
                return CharacteristicType.POWER;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_TIME_SYNC_UUID)
                    || characteristic.getUuid().toString().toUpperCase()
                    .contains(TIME_UUID)) {
                return CharacteristicType.TIME_SYNC;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_OUTPUT_DATA_UUID)) {
                return CharacteristicType.DATA_OUTPUT;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_INPUT_DATA_UUID)) {
                return CharacteristicType.DATA_INPUT;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_TIMER_UUID)
                    || characteristic.getUuid().toString().toUpperCase()
                    .contains(TIMER_UUID)) {
                return CharacteristicType.TIMER;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_CODE_UUID)
                    || characteristic.getUuid().toString().toUpperCase()
                    .contains(CODE_UUID)) {
                return CharacteristicType.CODE;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(DEVICE_INFO_SOFTWARE_REVISION)) {
                return CharacteristicType.VERSION;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_BUZZER_UUID)) {
                return CharacteristicType.BUZZER;
            } else if (characteristic.getUuid().toString().toUpperCase()
                    .contains(C_INVERTER_STATUS_UUID)) {
                return CharacteristicType.STATUS;
            }
            return CharacteristicType.UNKNOW;
        }

        /**
         * Handles a write confirmation. The characteristic still holds the value just written, so
         * the decoders see what was sent: after switchOnOff writes 2, updatePowerData marks the
         * unit off. The status argument is not checked. Like the read callback, it ends by freeing
         * and restarting the queue.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            switch (checkCharacteristic(characteristic)) {
                // POWER writes from Solar or streetLamp are not decoded here; streetLamp already
                // set mPowerState before writing.
                case POWER:
                    switch (mModule) {
                        case Hybrid:
                        case DC2DC:
                            isPowerChange = true;
                            updatePowerData(characteristic);
                            break;
                        case wind:
                            updatePowerData_Wind(characteristic);
                            break;
                    }
                    break;
                case DATA_OUTPUT:
                    switch (mModule) {
                        case Hybrid:
                            updateOutputStatusData(characteristic);
                            break;
                        case DC2DC:
                            updateStatusData_dc2dc(characteristic);
                            break;
                        case wind:
                            updateOutputStatusData_Wind(characteristic);
                            break;
                    }
                    break;
                case DATA_INPUT:
                    updateInputStatusData(characteristic);
                    break;
                // A broadcast goes out for each completed timer write, including each write in the
                // sequence removeTimer sends.
                case TIMER:
                    Intent intent = new Intent();
                    intent.setAction("com.digisine.hybridinverter.receiver.timerupdate");
                    mContext.sendBroadcast(intent);
                    break;
                case BUZZER:
                    int buzzer = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    isBuzzerOn = buzzer == 1;
                    break;
                // A STATUS write only raises the flag; the flags themselves change on the next
                // STATUS read.
                case STATUS:
                    isAcDcChange = true;
                    break;
            }
            isBusy = false;
            updateData(null, false);
        }

        /**
         * Java bytes are signed: (byte) 0xF4 is -12 and masking gives 244. Without the mask, 0x01
         * 0xF4 would decode as 256 - 12 = 244 instead of 500.
         */
        private int unsignedbyte(byte value) {
            return 0xff & value;
        }

    }

    /**
     * One queued GATT operation: the characteristic object, the value array it held when queued,
     * and whether to write or read.
     */
    private class GattRequest {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        GattRequest(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    /**
     * Roles returned by checkCharacteristic; UNKNOW characteristics are neither stored nor read.
     */
    private enum CharacteristicType {
        POWER, DATA_INPUT, DATA_OUTPUT, TIME_SYNC, TIMER, CODE, BUZZER, STATUS, VERSION, CHARGE_DATA, UNKNOW
    }

    /**
     * The wind and solar decoders both write these fields, so their meaning follows the module
     * that last replied.
     */
    private float mChargePower;
    private float mChargeCurrent;
    private float mBatteryVoltage;
    private double mTotalPower;
    private MpptStatus mStatus;
    private MpptType mMpptType;
    private LoadStatus_Solar mLoadStatus;
    private ChargeStatus_Solar mChargeStatus_Solar;
    private MpptType_Solar mMpptTypeSolar;

    /**
     * Wind controller status from byte 2 of the wind output payload.
     */
    public enum MpptStatus {
        NORMAL((byte) 0x00, ""),
        WINDBINE_SPEED_OVER((byte) 0x01, ""), // 風車轉動極限
        BATTERY_HIGH((byte) 0x02, "Battery Voltage too High!!"), // 電池過高電壓
        CHARGE_CURRENT_OVERLOAD((byte) 0x03, ""),
        MPPT_HIGH_TEMPERATURE((byte) 0x04, "Temperature too High!!"), // 控制器內溫高溫度
        BATTERY_LOW((byte) 0x05, "Low Battery!!"), // 電池低電壓
        WINDBINE_HIGH_TEMPERATURE(
                (byte) 0x06, "Temperature too High!!"), // 風車高溫度
        STRONG_GUST((byte) 0x07, ""), UNKNOW((byte) 0xff, "Unknow Error!!");

        byte status;
        String text;

        MpptStatus(byte status, String text) {
            this.status = status;
            this.text = text;
        }

        public int value() {
            return status;
        }

        public String text() {
            return text;
        }

        /**
         * Callers pass a signed byte, so 0xFF arrives as -1 and matches UNKNOW's sign-extended
         * value.
         */
        public static MpptStatus checkMpptStatus(int status) {
            for (MpptStatus a : values()) {
                if (a.value() == status) {
                    return a;
                }
            }
            return UNKNOW;
        }
    }

    /**
     * Wind type from byte 0; only W_400W scales the lifetime total by 10.
     */
    private enum MpptType {
        W_400W, W_600W, W_1000W, W_1500W, UNKNOWN;

        private static MpptType getType(int type) {
            switch (type) {
                case 1:
                    return W_400W;
                case 2:
                    return W_600W;
                case 3:
                    return W_1000W;
                case 4:
                    return W_1500W;
                default:
                    return UNKNOWN;
            }
        }
    }

    public float getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public float getChargeCurrent() {
        return mChargeCurrent;
    }

    public float getChargePower() {
        return mChargePower;
    }

    public double getTotalPower() {
        return mTotalPower;
    }

    public MpptStatus getStatus_Wind() {
        return mStatus;
    }

    public boolean isBrake() {
        return isBrake;
    }

    /**
     * True only for a DC2DC unit reporting power 1.
     */
    public boolean getPower_DC2DC() {
        return mConverterState;
    }

    public boolean getPower() {
        return mInverterState;
    }

    public float getInputVoltage() {
        return mInputVoltage;
    }

    public float getOutputVoltage() {
        return mOutputVoltage;
    }

    public float getOutputCurrent() {
        return mOutputCurrent;
    }

    public float getOutputPower() {
        return mOutputPower;
    }

    private float mPvVoltage;
    private float mPvCurrent;
    private int mLoadPercentage;
    private float mLoadPower;

    private boolean mConverterState;

    private boolean mInverterState;

    private String mName;

    /**
     * Builds a Device with a random id, no Bluetooth device and no request queue.
     */
    public Device(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    public ChargeStatus getChargeStatus() {
        return mChargeStatus;
    }

    public float getAcChargeVoltage() {
        return mAcChargeVoltage;
    }

    public float getAcChargeFrequency() {
        return mAcChargeFrequency;
    }

    public float getAcChargeCurrent() {
        return mAcChargeCurrent;
    }

    public float getAcChargePower() {
        return mAcChargePower;
    }

    public float getPvChargeCurrent() {
        return mPvChargeCurrent;
    }

    public float getPvChargeVoltage() {
        return mPvChargeVoltage;
    }

    public float getPvInputCurrent() {
        return mPvInputCurrent;
    }

    public float getLoadVoltage() {
        return mLoadVoltage;
    }

    public float getLoadCurrent() {
        return mLoadCurrent;
    }

    public int getLoadPercentage() {
        return mLoadPercentage;
    }

    public float getLoadPower() {
        return mLoadPower;
    }

    public float getPvVoltage() {
        return mPvVoltage;
    }

    public float getPvCurrent() {
        return mPvCurrent;
    }

    private BluetoothDevice mBLEDevice;

    /**
     * One preference file, named after the package, holds every device; the key prefixes keep
     * devices apart.
     */
    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The module key uses the BaseModule id, which is the device address when built by the
     * three-argument constructor.
     */
    private String getModulePreference() {
        if (getId() != null) {
            return "module_" + getId();
        } else {
            return "";
        }
    }

    /**
     * The name, code and icon keys use the Bluetooth address, so they only point at this device
     * once mBLEDevice is set.
     */
    private String getNamePreference() {
        if (mBLEDevice != null) {
            return "name_" + mBLEDevice.getAddress();
        } else {
            return "";
        }
    }

    private String getCodePreference() {
        if (mBLEDevice != null) {
            return "code_" + mBLEDevice.getAddress();
        } else {
            return "";
        }
    }

    private String getIconPreference() {
        if (mBLEDevice != null) {
            return "icon_" + mBLEDevice.getAddress();
        } else {
            return "";
        }
    }

    /**
     * Builds a Device for a scanned Bluetooth device of a known module and saves the module so a
     * later id-only construction can restore it.
     */
    public Device(Context context, BluetoothDevice device, DeviceModule module) {
        // The id constructor runs first while mBLEDevice is still null, so the name, code and icon
        // loads there do not use this device's address; they are repeated below once mBLEDevice is
        // set.
        this(context, device.getAddress());
        mModule = module;
        SharedPreferences preferences = getPreferences();
        // The default name set here is overridden by a saved name further down.
        switch (mModule) {
            case Hybrid:
                preferences.edit().putString(getModulePreference(), DEVICE_NAME_hybrid).apply();
                mName = context.getString(R.string.default_name);
                break;
            case DC2DC:
                preferences.edit().putString(getModulePreference(), DEVICE_NAME_dc2dc).apply();
                mName = "My Converter";
                break;
            case wind:
                preferences.edit().putString(getModulePreference(), DEVICE_NAME_WIND).apply();
                mName = "My Windmill Pro";
                break;
            case streetLamp:
                preferences.edit().putString(getModulePreference(), DEVICE_NAME_StreetLamp).apply();
                mName = "My Street Lamp";
                break;
            case Solar:
                preferences.edit().putString(getModulePreference(), DEVICE_NAME_Solar).apply();
                mName = "My Solar Mppt";
                break;
            default:
                break;
        }
        mBLEDevice = device;
        // The only place the request queue is created.
        mQueue = new LinkedList<>();
        // A device seen for the first time had no saved module above, so it gets its timers here.
        if (mModule == DeviceModule.streetLamp && mTimers == null) {
            mTimers = new ArrayList<>();
        }
        // The loop stops at the first slot that already exists. The id constructor fills all three
        // slots or none, so this creates either none or three.
        for (int i = 0; i < 3 && mModule != DeviceModule.streetLamp && mTimerList[i] == null; i++) {
            mTimerList[i] = new Timer(new Date(), false, new Date(), false);
        }
        if (preferences.contains(getNamePreference())) {
            mName = preferences.getString(getNamePreference(), mName);
        }
        if (preferences.contains(getCodePreference())) {
            mCode = preferences.getString(getCodePreference(), mCode);
        }
        if (preferences.contains(getIconPreference())) {
            String imgPath = preferences.getString(getIconPreference(), "");
            if (!imgPath.equals("")) {
                mIcon = BitmapFactory.decodeFile(imgPath);
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Restores a Device from its id: the saved module chooses the default name, the starting
     * device code and which timer storage exists, before the saved name, code and icon are loaded.
     * It creates no request queue and sets no Bluetooth device.
     */
    public Device(Context context, String id) {
        super(context, id);

        SharedPreferences preferences = getPreferences();
        // A missing key gives an empty string here, but the contains check below decides whether
        // any module is restored.
        String moduleName = preferences.getString(getModulePreference(), "");

        mIcon = null;
        mCode = "0000";
        if (preferences.contains(getModulePreference())) {
            if (moduleName.equals(DEVICE_NAME_hybrid)) {
                mModule = DeviceModule.Hybrid;
                mName = context.getString(R.string.default_name);
                mDeviceCode = null;
                for (int i = 0; i < 3; i++) {
                    mTimerList[i] = new Timer(new Date(), false, new Date(), false);
                }
            }else if (moduleName.equals(DEVICE_NAME_dc2dc)) {
                mModule = DeviceModule.DC2DC;
                mName = "My Converter";
                mDeviceCode = null;
                for (int i = 0; i < 3; i++) {
                    mTimerList[i] = new Timer(new Date(), false, new Date(), false);
                }
            }else if (moduleName.equals(DEVICE_NAME_WIND)) {
                mModule = DeviceModule.wind;
                mName = "My Windmill Pro";
                mDeviceCode = null;
                for (int i = 0; i < 3; i++) {
                    mTimerList[i] = new Timer(new Date(), false, new Date(), false);
                }
            }else if (moduleName.equals(DEVICE_NAME_StreetLamp)) {
                mModule = DeviceModule.streetLamp;
                mName = "My Street Lamp";
                // With the device code preset to "0000", switchPowerState passes for the default
                // mCode until the real code is read; the other modules start with null and fail
                // the check until a CODE read.
                mDeviceCode = "0000";
                mTimers = new ArrayList<>();
            }else if (moduleName.equals(DEVICE_NAME_Solar)) {
                mModule = DeviceModule.Solar;
                mName = "My Solar Mppt";
                mDeviceCode = null;
                for (int i = 0; i < 3; i++) {
                    mTimerList[i] = new Timer(new Date(), false, new Date(), false);
                }
            }
        }
        // Statuses start as NORMAL so their getters have a value before the first reply.
        mChargeStatus = ChargeStatus.NORMAL;
        mInverterStatus = InverterOutputStatus.NORMAL;

        isPowerChange = false;
        isAcDcChange = false;

        // When reached through the three-argument constructor, mBLEDevice is still null at this
        // point, so these keys do not yet use the device address.
        if(preferences.contains(getNamePreference())){
            mName = preferences.getString(getNamePreference(), mName);
        }
        if(preferences.contains(getCodePreference())){
            mCode = preferences.getString(getCodePreference(), mCode);
        }
        if(preferences.contains(getIconPreference())){
            String imgPath = preferences.getString(getIconPreference(), "");
            if (!imgPath.equals("")) {
                mIcon = BitmapFactory.decodeFile(imgPath);
            }
        }
    }

    @Override
    public String toString() {
        // Needs mBLEDevice, which only the three-argument constructor sets.
        return mBLEDevice.getAddress();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is decided by BaseModule for Device objects; anything else is unequal.
        if (obj instanceof Device) {
            return super.equals(obj);
        }
        return false;
    }

    /**
     * Does nothing without a Bluetooth device. The result arrives in onConnectionStateChange of a
     * fresh callback.
     */
    public void connect() {
        if (mBLEDevice != null) {
            // Asks the current gatt to drop its cached services. With no gatt yet, the reflective
            // call fails inside refreshDeviceCache and returns false; the result is ignored.
            refreshDeviceCache(mBLEDeviceGatt);
            // autoConnect false makes one direct connection attempt instead of waiting in the
            // background.
            mBLEDevice.connectGatt(mContext, false,
                    new BluetoothGattCallback());
        }
    }

    /**
     * Clearing mDeviceCode makes switchPowerState fail until the code is read from the device
     * again. close() ends the callbacks, so the disconnect callback may never come: the gatt and
     * the queue are dropped here.
     */
    public synchronized void disconnect() {
        mDeviceCode = null;
        try {
            if (mBLEDevice != null && mBLEDeviceGatt != null) {
                isConnected = false;
                mBLEDeviceGatt.disconnect();
                mBLEDeviceGatt.close();
                mBLEDeviceGatt = null;
                mQueue.clear();
            }
        } catch (NullPointerException e) {
        }
    }

    private String mDeviceCode;

    /**
     * Compares against the code last read or set on the device. With device code "1234" and code
     * "0000" it returns false, and before any code is known it returns false.
     */
    public boolean checkDeviceCode(String code) {
        Logger.d("test", "checkDeviceCode");
        if (mDeviceCode != null) {
            return mDeviceCode.equals(code);
        } else {
            return false;
        }
    }

    public String getDeviceCode() {
        return mDeviceCode;
    }

    public boolean getPowerState() {
        return mPowerState;
    }

    /**
     * Toggles the street-lamp output only when the phone's stored code matches the device code;
     * otherwise nothing is written and the call returns false.
     */
    public boolean switchPowerState() {
        if (!checkDeviceCode(mCode)) {
            return false;
        }
        setPowerState(!mPowerState);
        return true;
    }

    /**
     * The local state changes before the device confirms. This writes 1 or 0, unlike switchOnOff's
     * 1 or 2, and needs a discovered POWER characteristic.
     */
    public void setPowerState(boolean state) {
        mPowerState = state;
        mPowerCharacteristic.setValue(state ? 1 : 0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        updateData(mPowerCharacteristic, true);
        dataChange();
    }

    /**
     * Writes 2 to turn off when either state flag is on, and 1 to turn on otherwise. The flags
     * change only when the write confirmation is decoded in updatePowerData.
     */
    public void switchOnOff() {
        Logger.d("test", "switchOnOff");
        Logger.d("test", "HybridInverter switchOnOff 1");
        if (mInverterState || mConverterState) {
            mPowerCharacteristic.setValue(2, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        } else {
            mPowerCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        }
        updateData(mPowerCharacteristic, true);
        dataChange();
    }

    /**
     * Flips isBrake before writing, then writes 2 to brake and 1 to release. It always returns
     * true, and the next POWER read confirms the state.
     */
    public boolean switchBrake() {
        Log.d("test", "wind switchOnOff " + "isBrake = " + isBrake);
        isBrake = !isBrake;
        mBrakeCharacteristic.setValue(isBrake ? 2 : 1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Log.d("test", "wind switchOnOff 1 " + "isBrake = " + isBrake);
        Log.d("test", "wind mBrakeCharacteristic = " + mBrakeCharacteristic);
        updateData(mBrakeCharacteristic, true);
        return true;
    }

    /**
     * Also called with true for each matching service in onServicesDiscovered.
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        dataChange();
    }

    /**
     * Persists the name under this device's address key so both constructors reload it.
     */
    public void setName(String name) {
        mName = name;
        SharedPreferences preferences = getPreferences();
        preferences.edit().putString(getNamePreference(), mName).apply();
        Log.d("test", preferences.contains(getNamePreference()) + " " + preferences.getString(getNamePreference(), "abc"));
        dataChange();
    }

    /**
     * Stores the code on the phone only; setDeviceCode also writes it to the device.
     */
    public void setCode(String code) {
        mCode = code;
        getPreferences().edit().putString(getCodePreference(), mCode).apply();
        dataChange();
    }

    /**
     * Sets both codes so checkDeviceCode passes right away, then, if the CODE characteristic was
     * discovered, writes the code to the device as a string.
     */
    public void setDeviceCode(String code) {
        Logger.d("test", "setDeviceCode " + mCodeCharacteristic);
        mDeviceCode = code;
        setCode(code);
        if (mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode() {
        return mCode;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Queues reads of the characteristics each module reports. Reads already waiting are not
     * queued twice, and a characteristic that was never discovered is null, so it queues nothing
     * and only restarts the queue.
     */
    public void updateStatus() {
        switch (mModule) {
            case Hybrid:
                updateData(mDataInputCharacteristic, false);
                updateData(mDataOutputCharacteristic, false);
                updateData(mPowerCharacteristic, false);
                updateData(mStatusCharacteristic, false);
                break;
            case DC2DC:
            case streetLamp:
                updateData(mDataInputCharacteristic, false);
                updateData(mDataOutputCharacteristic, false);
                updateData(mPowerCharacteristic, false);
                break;
            case wind:
                updateData(mDataOutputCharacteristic, false);
                updateData(mBrakeCharacteristic, false);
                break;
            case Solar:
                updateData(mDataInputCharacteristic, false);
                updateData(mDataOutputCharacteristic, false);
                updateData(mPowerCharacteristic, false);
                updateData(mChargeDataCharacteristic, false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs every GATT request through mQueue so only one read or write is outstanding at a time;
     * it is synchronized because the UI thread and the Bluetooth callback thread both call it.
     * isBusy is the in-flight flag and is cleared only in onCharacteristicRead,
     * onCharacteristicWrite or on a new connection. Reads are skipped if the same characteristic
     * object is already queued, so repeated polls collapse into one. Writes are never merged and
     * go to the front, so writes queued while another request is in flight run newest first. A
     * null characteristic queues nothing and only tries to start the next request.
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {
        Logger.d("device", "==>updateData " + characteristic + " size " + mQueue.size() + " write " + isWrite);
        Log.d("device", "characteristic = " + characteristic);
        if (characteristic != null) {
            // Duplicate reads are detected by object identity, which works because discovery hands
            // out one object per characteristic.
            if (!isWrite) {
                boolean isExist = false;
                for (GattRequest request : mQueue) {
                    if (request.characteristic == characteristic) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    GattRequest request = new GattRequest(characteristic,
                            characteristic.getValue(), isWrite);
                    mQueue.add(request);
                }
            } else {
                Log.d("device", "===updateData is write ");
                GattRequest request = new GattRequest(characteristic,
                        characteristic.getValue(), isWrite);
                mQueue.addFirst(request);
            }
        }
        if (!isBusy) {
            if (!mQueue.isEmpty()) {
                isBusy = true;
                // If mBLEDeviceGatt is null here, the head request is still removed and isBusy
                // stays true, so the queue holds until a new connection resets isBusy.
                GattRequest request = mQueue.get(0);
                BluetoothGattCharacteristic c = request.characteristic;
                if (mBLEDeviceGatt != null) {
                    if (request.isWrite) {
                        // Puts back the value captured when the request was queued, since later
                        // setValue calls on the same characteristic object may have changed it in
                        // between.
                        request.characteristic.setValue(request.data);
                        mBLEDeviceGatt.writeCharacteristic(c);
                    } else {
                        mBLEDeviceGatt.readCharacteristic(c);
                    }
                }
                mQueue.removeFirst();
                // Returns at once while isBusy is true; it only matters when the head request was
                // dropped without being sent.
                updateData(null, false);
            }
        }
    }

    /**
     * Calls the gatt's refresh method through reflection, since it is not public API. Any failure,
     * including a null gatt, returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sends the phone's local time in one of two formats with a one-byte additive checksum. true
     * gives hour, minute, weekday and checksum; false adds seconds before the weekday. Weekday
     * numbers run from Monday = 1 to Sunday = 7.
     */
    public void timeSync(Boolean isMpptGeneration) {
        Log.d("test", "timeSync");
        Calendar calendar = Calendar.getInstance();
        byte[] timer_values;
        if (isMpptGeneration) {
            timer_values = new byte[4];
            timer_values[0] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
            timer_values[1] = (byte) (calendar.get(Calendar.MINUTE));
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    timer_values[2] = (byte) 1;
                    break;
                case Calendar.TUESDAY:
                    timer_values[2] = (byte) 2;
                    break;
                case Calendar.WEDNESDAY:
                    timer_values[2] = (byte) 3;
                    break;
                case Calendar.THURSDAY:
                    timer_values[2] = (byte) 4;
                    break;
                case Calendar.FRIDAY:
                    timer_values[2] = (byte) 5;
                    break;
                case Calendar.SATURDAY:
                    timer_values[2] = (byte) 6;
                    break;
                case Calendar.SUNDAY:
                    timer_values[2] = (byte) 7;
                    break;
            }
            Log.d("time sync", timer_values[0] + ":" + timer_values[1] + " : " + timer_values[2]);
            // + binds tighter than &, so the sum is masked and then cast, keeping its low 8 bits:
            // 14:30 on Wednesday gives 14 + 30 + 3 = 47.
            timer_values[3] = (byte) (timer_values[0] + timer_values[1] + timer_values[2] & 0xFFFF);
        } else {
            timer_values = new byte[5];
            timer_values[0] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
            timer_values[1] = (byte) (calendar.get(Calendar.MINUTE));
            timer_values[2] = (byte) (calendar.get(Calendar.SECOND));
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    timer_values[3] = (byte) 1;
                    break;
                case Calendar.TUESDAY:
                    timer_values[3] = (byte) 2;
                    break;
                case Calendar.WEDNESDAY:
                    timer_values[3] = (byte) 3;
                    break;
                case Calendar.THURSDAY:
                    timer_values[3] = (byte) 4;
                    break;
                case Calendar.FRIDAY:
                    timer_values[3] = (byte) 5;
                    break;
                case Calendar.SATURDAY:
                    timer_values[3] = (byte) 6;
                    break;
                case Calendar.SUNDAY:
                    timer_values[3] = (byte) 7;
                    break;
            }
            Log.d("time sync", timer_values[0] + ":" + timer_values[1] + " : " + timer_values[2] + " " + timer_values[3]);
            // Same checksum over four bytes: 14:30:15 on Wednesday gives 14 + 30 + 15 + 3 = 62.
            timer_values[4] = (byte) (timer_values[0] + timer_values[1] + timer_values[2] + timer_values[3] & 0xFFFF);
        }
        // Needs the TIME_SYNC characteristic, which discovery sets before calling this.
        mTimeSyncCharacteristic.setValue(timer_values);
        updateData(mTimeSyncCharacteristic, true);
    }

    /**
     * Street-lamp timers in device slot order; null for every other module.
     */
    private List<Timer_sl> mTimers;

    /**
     * Replaces a slot locally before the device confirms, then writes a 9-byte record: index,
     * on-enable (1 yes, 2 no), on hour and minute, off-enable, off hour and minute, repeat mask,
     * and checksum. index must be 0..2.
     */
    public void setTimer(int index, Timer timer) {
        Logger.d("test", "setTimer");
        mTimerList[index] = timer;
        byte[] values = new byte[9];
        values[0] = (byte) index;
        values[1] = (byte) (timer.isOnEnable() ? 1 : 2);
        Calendar onCalendar = Calendar.getInstance();
        onCalendar.setTime(timer.getOnTime());
        values[2] = (byte) onCalendar.get(Calendar.HOUR_OF_DAY);
        values[3] = (byte) onCalendar.get(Calendar.MINUTE);
        values[4] = (byte) (timer.isOffEnable() ? 1 : 2);
        Calendar offCalendar = Calendar.getInstance();
        offCalendar.setTime(timer.getOffTime());
        values[5] = (byte) offCalendar.get(Calendar.HOUR_OF_DAY);
        values[6] = (byte) offCalendar.get(Calendar.MINUTE);
        values[7] = 0;
        // The repeat mask ORs together each weekday's value from Timer.Weekday.
        for (Timer.Weekday d : mTimerList[index].getRepeat()) {
            values[7] |= d.getValue();
        }
        // The checksum adds the first eight bytes and keeps the low byte: index 0, on-enable 1,
        // 7:00, off-enable 2, 22:30 and no repeat give 0+1+7+0+2+22+30+0 = 62.
        byte checksum = 0;
        for (int i = 0; i < values.length - 1; i++) {
            checksum += values[i];
        }
        values[8] = (byte) (checksum & 0x00ff);
        mTimerCharacteristic.setValue(values);
        updateData(mTimerCharacteristic, true);
    }

    /**
     * Returns the live array that readTimers and setTimer update.
     */
    public Timer[] getTimers() {
        return mTimerList;
    }

}
