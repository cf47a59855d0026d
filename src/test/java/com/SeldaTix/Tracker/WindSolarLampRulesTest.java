/*
 * Checks how a Device decodes wind and solar frames fed through FrameFeed, how street-lamp timers
 * go into and come back from 3A04 frames, how Timer_sl keeps its weekday mask through a Parcel,
 * and the time-sync frames sent to a hybrid device. Each test builds a FrameFeed for a module,
 * service and characteristic, then either feeds it raw frames or inspects what it wrote, and
 * asserts on the Device it holds. The default time zone is pinned because lamp hours and sync
 * frames depend on it.
 */
package com.SeldaTix.Tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer_sl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WindSolarLampRulesTest {
    /**
     * Set when the test instance is built, before fixZone runs, so restoreZone puts back the
     * JVM-wide default that other tests rely on.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void fixZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Read big-endian, as the assertions show: status 2, then 1,8 = 264 for 26.4 V, 0,125 for 12.5
     * A, 1,74 = 330 W, and 0,0,48,57 = 12345, which type 1 reports as 1234.5.
     */
    private static final int[] WIND = {1, 0, 2, 1, 8, 0, 125, 1, 74, 0, 0, 48, 57};

    @Test
    public void windFrameTypesAndShortFrames() {
        FrameFeed feed = new FrameFeed(Device.DeviceModule.wind, "1821", "2A51").read("2A51", WIND);
        Device d = feed.device;
        assertEquals(Device.MpptStatus.BATTERY_HIGH, d.getStatus_Wind());
        assertEquals(26.4f, d.getBatteryVoltage(), 0.01);
        assertEquals(12.5f, d.getChargeCurrent(), 0.01);
        assertEquals(330f, d.getChargePower(), 0.01);
        assertEquals(1234.5, d.getTotalPower(), 0.01);
        int[] w600 = WIND.clone();
        w600[0] = 2;
        // Type 2 takes the same four bytes without dividing by ten.
        assertEquals(12345, feed.read("2A51", w600).device.getTotalPower(), 0.01);
        int[] unknown = WIND.clone();
        unknown[0] = 9;
        unknown[2] = 0x30;
        // Unknown type 9 keeps the total at 12345 from the previous frame, while status 0x30
        // becomes UNKNOW.
        feed.read("2A51", unknown);
        assertEquals(12345, d.getTotalPower(), 0.01);
        assertEquals(Device.MpptStatus.UNKNOW, d.getStatus_Wind());
        // Twelve bytes, one short of a full frame; bytes 3 and 4 would mean 0.1 V, yet the voltage
        // stays 26.4.
        feed.read("2A51", 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0);
        assertEquals(26.4f, d.getBatteryVoltage(), 0.01);
    }

    @Test
    public void solarChargeAndLoadFrames() {
        // After charge power come battery percentage 0,85, PV voltage 0,41 and PV current 0,8,
        // then the four-byte total.
        int[] charge = {1, 0, 4, 1, 8, 0, 125, 1, 74, 0, 85, 0, 41, 0, 8, 0, 0, 48, 57};
        FrameFeed feed = new FrameFeed(Device.DeviceModule.Solar, "1831", "2A51").read("2A51", charge);
        Device d = feed.device;
        assertEquals(26.4f, d.getBatteryVoltage(), 0.01);
        assertEquals(85, d.getBatteryPercentage());
        assertEquals(41f, d.getPvVoltage(), 0.01);
        assertEquals(8f, d.getPvCurrent(), 0.01);
        assertEquals(1234.5, d.getTotalPower(), 0.01);
        int[] unknownType = charge.clone();
        unknownType[0] = 0x81;
        unknownType[10] = 20;
        // Neither unknown type 0x81 carrying percentage 20 nor the frame cut to 18 bytes may
        // change the stored 85.
        feed.read("2A51", unknownType).read("2A51", Arrays.copyOf(charge, 18));
        assertEquals(85, d.getBatteryPercentage());

        // Load frames come on service 1832: 1,5 = 261 gives 26.1 V, then current 4, power 104,
        // percentage 21.
        FrameFeed load = new FrameFeed(Device.DeviceModule.Solar, "1832", "2A51")
                .read("2A51", 3, 0, 0, 0, 0, 1, 5, 0, 4, 0, 104, 0, 21);
        assertEquals(26.1f, load.device.getLoadVoltage(), 0.01);
        assertEquals(4f, load.device.getLoadCurrent(), 0.01);
        assertEquals(104f, load.device.getLoadPower(), 0.01);
        assertEquals(21, load.device.getLoadPercentage());
        // This frame lacks the percentage bytes, so 21 remains.
        load.read("2A51", 3, 0, 0, 0, 0, 1, 6, 0, 5, 0, 105, 0);
        assertEquals(21, load.device.getLoadPercentage());
    }

    @Test
    public void statusEnumsFallBack() {
        assertEquals(Device.MpptStatus.UNKNOW, Device.MpptStatus.checkMpptStatus(8));
        assertEquals(Device.ChargeStatus_Solar.UNKNOW, Device.ChargeStatus_Solar.checkMpptStatus(-1));
        assertEquals(Device.ChargeStatus_Solar.UNKNOW, Device.ChargeStatus_Solar.checkMpptStatus(8));
        assertEquals(Device.LoadStatus_Solar.UNKNOW, Device.LoadStatus_Solar.checkMpptStatus(1));
        assertEquals(Device.LoadStatus_Solar.LOAD_SHORT_CIRCUIT, Device.LoadStatus_Solar.checkMpptStatus(0x0B));
    }

    @Test
    public void lampEntryCarriesWeekdaysPowerAndTheShiftedHour() {
        FrameFeed feed = new FrameFeed(Device.DeviceModule.streetLamp, "3800", "3A04").connect();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 5);
        Timer_sl timer = new Timer_sl(c.getTime(), true);
        timer.addRepeat(Timer_sl.Weekday.MON);
        timer.addRepeat(Timer_sl.Weekday.FRI);
        feed.device.addTimer(timer, true);
        // Slot, weekday byte, hour, minute, state. Under GMT+08:00 the local 10:05 goes out as
        // hour 18, and the timer's own time moves to 18 too; 0xA2 carries MON, FRI and power on,
        // against 0 for the unpowered timer below.
        assertArrayEquals(new byte[]{0, (byte) 0xA2, 18, 5, 3}, feed.written("3A04"));
        assertEquals(18, timer.getTime().getHours());

        c.set(Calendar.HOUR_OF_DAY, 1);
        feed.device.addTimer(new Timer_sl(c.getTime(), false), true);
        // The second timer takes slot 1, and hour 1 goes out as 9.
        assertArrayEquals(new byte[]{1, 0, 9, 5, 3}, feed.written("3A04"));
        c.set(Calendar.HOUR_OF_DAY, 20);
        feed.device.addTimer(new Timer_sl(c.getTime(), false), true);
        // Hour 20 wraps past midnight: 20 + 8 - 24 = 4.
        assertEquals(4, feed.written("3A04")[2]);

        feed.device.setTimerState(timer, false, true);
        // Disabling changes only the last byte, from 3 to 2.
        assertArrayEquals(new byte[]{0, (byte) 0xA2, 18, 5, 2}, feed.written("3A04"));
    }

    @Test
    public void lampTableReadBack() {
        // Four 5-byte slots; the two starting with 0xFF yield no timer, and each slot's last byte
        // sets isEnable.
        FrameFeed feed = new FrameFeed(Device.DeviceModule.streetLamp, "3800", "3A04")
                .read("3A04", 0, 0b10000011, 18, 5, 1, 0xFF, 0, 0, 0, 0, 2, 0b00000100, 7, 30, 0, 0xFF, 0, 0, 0, 0);
        List<Timer_sl> timers = feed.device.getTimers_sl();
        assertEquals(2, timers.size());
        assertTrue(timers.get(0).getPower());
        assertTrue(timers.get(0).isEnable());
        assertEquals(Arrays.asList(Timer_sl.Weekday.SUN, Timer_sl.Weekday.SAT), timers.get(0).getRepeat());
        assertEquals(18, timers.get(0).getTime().getHours());
        assertEquals(5, timers.get(0).getTime().getMinutes());
        assertFalse(timers.get(1).getPower());
        assertFalse(timers.get(1).isEnable());
        assertEquals(Arrays.asList(Timer_sl.Weekday.FRI), timers.get(1).getRepeat());
        assertEquals(30, timers.get(1).getTime().getMinutes());
    }

    @Test
    public void timerSlMaskAndParcel() {
        Timer_sl timer = new Timer_sl(new Date(5000), false);
        // Bit 7 lies outside the weekday bits and is dropped; bits 0 and 6 give SUN and SAT.
        timer.setRepeat(0b1000001 | 0b10000000);
        assertEquals(Arrays.asList(Timer_sl.Weekday.SUN, Timer_sl.Weekday.SAT), timer.getRepeat());
        timer.setEnable(false);
        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        // Without rewinding, createFromParcel would read from the end of the written data.
        parcel.setDataPosition(0);
        Timer_sl copy = Timer_sl.CREATOR.createFromParcel(parcel);
        assertEquals(new Date(5000), copy.getTime());
        assertFalse(copy.getPower());
        assertFalse(copy.isEnable());
        assertEquals(timer.getRepeat(), copy.getRepeat());
    }

    @Test
    public void timeSyncFrames() {
        FrameFeed feed = new FrameFeed(Device.DeviceModule.Hybrid, "1841", "2A54");
        Calendar now = Calendar.getInstance();
        // Turns Calendar's Sunday 1 to Saturday 7 into Monday 1 to Sunday 7: Monday 2 gives 7 % 7
        // + 1 = 1, Sunday gives 6 + 1 = 7.
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // Read back without any timeSync call; byte 4 is the byte-truncated sum of bytes 0 to 3.
        byte[] five = feed.written("2A54");
        assertEquals(now.get(Calendar.HOUR_OF_DAY), five[0]);
        assertEquals(now.get(Calendar.MINUTE), five[1]);
        assertEquals(weekday, five[3]);
        assertEquals((byte) (five[0] + five[1] + five[2] + five[3]), five[4]);
        // The four-byte form puts the weekday at byte 2 and the sum of bytes 0 to 2 at byte 3.
        feed.device.timeSync(true);
        byte[] four = feed.written("2A54");
        assertEquals(weekday, four[2]);
        assertEquals((byte) (four[0] + four[1] + four[2]), four[3]);
    }
}
