/*
 * Tests Device directly, with no screens, against the DeviceStandIn peripherals. connect builds a
 * Device for one model and module, connects it, and runs the main looper for 300 ms so the queued
 * Bluetooth traffic completes. Each test then compares what the peripheral recorded with what
 * Device reports. The tests cover time sync frames per model, firmware-update broadcasts,
 * code-guarded power switching, the buzzer, and compacting the lamp's timer table after a removal.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer_sl;
import com.SeldaTix.Tracker.standin.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Device's calls that no screen makes, against the stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceStandIn devices;

    @Before
    public void devicesInRange() {
        devices = DeviceStandIn.install();
    }

    private Device connect(Model model, Device.DeviceModule module) {
        Device device = new Device(app, devices.get(model).device, module);
        device.connect();
        idle();
        return device;
    }

    private static void idle() {
        // 300 ms of main looper time is given after every call that talks to a peripheral, so its
        // reply is handled before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Adds the first count bytes as signed values and keeps the low 8 bits, to compare with a
     * checksum byte read unsigned. For example, 10, 20 and -1 sum to 29, and 29 & 0xFF is 29.
     */
    private static int sum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i];
        }
        return sum & 0xFF;
    }

    @Test
    public void eachModelGetsItsTimeSyncAtConnection() {
        connect(Model.HYBRID, Device.DeviceModule.Hybrid);
        connect(Model.SOLAR, Device.DeviceModule.Solar);
        connect(Model.DC2DC, Device.DeviceModule.DC2DC);
        connect(Model.LAMP, Device.DeviceModule.streetLamp);
        connect(Model.WIND, Device.DeviceModule.wind);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hybrid and solar receive five bytes: the current hour first, and in the last byte the
        // 8-bit sum of the four before it.
        for (Model model : new Model[]{Model.HYBRID, Model.SOLAR}) {
            byte[] frame = devices.get(model).timeSync;
            assertEquals(5, frame.length);
            assertEquals(hour, frame[0]);
            assertEquals(sum(frame, 4), frame[4] & 0xFF);
        }
        // DC2DC receives four bytes, with the checksum of the first three in the last one.
        byte[] frame = devices.get(Model.DC2DC).timeSync;
        assertEquals(4, frame.length);
        assertEquals(sum(frame, 3), frame[3] & 0xFF);
        // The lamp receives Unix seconds as a little-endian int. Allowing 5 s covers the time
        // between sending and checking.
        int seconds = ByteBuffer.wrap(devices.get(Model.LAMP).timeSync).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);
        // A null frame means the wind model was sent no time sync at all.
        assertNull(devices.get(Model.WIND).timeSync);
    }

    @Test
    public void windAndSolarReportWhetherTheirFirmwareNeedsAnUpdate() {
        List<Boolean> reports = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each firmware broadcast's flag is recorded in order, reading false when the
                // extra is missing.
                reports.add(intent.getBooleanExtra("is_need_update", false));
            }
        }, new IntentFilter(Device.ACTION_FIRMWARE_UPDATE));
        connect(Model.WIND, Device.DeviceModule.wind);
        // Only solar is given the old firmware string, and it is set before its connection so the
        // version check sees it.
        devices.get(Model.SOLAR).firmware = "V0.9";
        connect(Model.SOLAR, Device.DeviceModule.Solar);
        connect(Model.HYBRID, Device.DeviceModule.Hybrid);
        // Exactly two broadcasts are expected, in connection order: wind saying no update is
        // needed, then solar saying one is. Hybrid's connection must add none.
        assertEquals(List.of(false, true), reports);
    }

    @Test
    public void powerSwitchWaitsForMatchingCodes() {
        DeviceStandIn.Peripheral lamp = devices.get(Model.LAMP);
        Device device = connect(Model.LAMP, Device.DeviceModule.streetLamp);
        assertEquals("1234", device.getDeviceCode());
        assertTrue(device.switchPowerState());
        idle();
        assertFalse(lamp.power);

        // A wrong code makes switchPowerState refuse with false, and the lamp's power stays as it
        // was.
        device.setCode("0000");
        assertFalse(device.switchPowerState());
        idle();
        assertFalse(lamp.power);

        // setDeviceCode writes the new code to the lamp. After that, checkDeviceCode matches it
        // and the switch turns the lamp on.
        device.setDeviceCode("4321");
        idle();
        assertEquals("4321", lamp.code);
        assertTrue(device.checkDeviceCode("4321"));
        assertTrue(device.switchPowerState());
        idle();
        assertTrue(lamp.power);

        device.disconnect();
        // Once disconnected, switching is refused.
        assertFalse(device.switchPowerState());
    }

    @Test
    public void buzzerSwitches() {
        Device device = connect(Model.HYBRID, Device.DeviceModule.Hybrid);
        assertFalse(device.isBuzzerOn());
        device.switchBuzzer();
        idle();
        assertTrue(devices.get(Model.HYBRID).buzzer);
        assertTrue(device.isBuzzerOn());
    }

    @Test
    public void removingTheMiddleTimerMovesTheLastDownAndEmptiesItsSlot() {
        DeviceStandIn.Peripheral lamp = devices.get(Model.LAMP);
        Device device = connect(Model.LAMP, Device.DeviceModule.streetLamp);
        // Adds timers at 1:10, 2:20 and 3:30. Each write is idled through before the next, so the
        // lamp's table fills in order.
        for (int hour = 1; hour <= 3; hour++) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 10 * hour);
            device.addTimer(new Timer_sl(c.getTime(), true), true);
            idle();
        }
        // The first slot's byte is saved before the removal to show that removing the middle timer
        // leaves the first slot untouched.
        byte first = lamp.lampTimers[2];
        // Removing the 2:20 timer should leave two timers, move the 3:30 timer's values into the
        // second slot, and fill the freed last slot with 0xFF.
        device.removeTimer(device.getTimers_sl().get(1));
        idle();
        assertEquals(2, device.getTimers_sl().size());
        assertEquals(first, lamp.lampTimers[2]);
        assertEquals(10, lamp.lampTimers[3]);
        assertEquals(1, lamp.lampTimers[5]);
        assertEquals(30, lamp.lampTimers[8]);
        assertEquals((byte) 0xFF, lamp.lampTimers[10]);
    }
}
