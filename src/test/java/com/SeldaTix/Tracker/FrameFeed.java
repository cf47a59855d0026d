package com.SeldaTix.Tracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.SeldaTix.Tracker.module.Device;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Hands raw frames to a Device's GATT callback, so its decoding can be checked frame by frame. */
final class FrameFeed {
    private static int sAddress;
    final Device device;
    private final BluetoothGatt mGatt;
    private final BluetoothGattCallback mCallback;
    private final Map<String, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();

    FrameFeed(Device.DeviceModule module, String service, String... characteristics) {
        BluetoothDevice bt = ShadowBluetoothDevice.newInstance(String.format(Locale.ROOT, "AA:BB:CC:DD:EE:%02X", ++sAddress));
        device = new Device(RuntimeEnvironment.getApplication(), bt, module);
        device.connect();
        mGatt = shadowOf(bt).getBluetoothGatts().get(0);
        mCallback = shadowOf(mGatt).getGattCallback();
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            s.addCharacteristic(c);
            mCharacteristics.put(id, c);
        }
        shadowOf(mGatt).addDiscoverableService(s);
        mGatt.discoverServices();
    }

    /** The device reports the connection; the app then discovers the services again and queues its reads. */
    FrameFeed connect() {
        mGatt.connect();
        return this;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id.toLowerCase(Locale.ROOT) + "-0000-1000-8000-00805f9b34fb");
    }

    /** The device answers a read of the characteristic with these bytes. */
    FrameFeed read(String id, int... frame) {
        BluetoothGattCharacteristic c = mCharacteristics.get(id);
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        c.setValue(bytes);
        mCallback.onCharacteristicRead(mGatt, c, BluetoothGatt.GATT_SUCCESS);
        return this;
    }

    /** What the app last put on the characteristic to write. */
    byte[] written(String id) {
        return mCharacteristics.get(id).getValue();
    }
}
