/*
 * Checks Device's frame decoding and encoding, the status-code lookups, Timer's weekday mask and
 * Parcel round trip, and the digit views. No screen is launched. FrameFeed creates a connected
 * Device with one GATT service and the given characteristics. Each read hands a frame straight to
 * the Device's onCharacteristicRead, so every getter can be compared with values worked out from
 * the bytes. Frames that are too short or of an unknown layout are checked to leave earlier values
 * in place.
 */
package com.SeldaTix.Tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;

import com.SeldaTix.Tracker.DC2DCPage.view.FloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourFloatNumberView;
import com.SeldaTix.Tracker.DC2DCPage.view.FourNumberView;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.module.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HybridAndConverterRulesTest {

    /**
     * The first byte selects the output frame layout: 1 and 2 are the two decoded layouts. The
     * second layout also reports VA power and carries no battery percentage, which therefore stays
     * 0.
     */
    private static final int[] LAYOUT_1 = {1, 0, 4, 0, 250, 8, 252, 0, 25, 1, 244, 22, 118, 0, 38, 0, 85};
    private static final int[] LAYOUT_2 = {2, 0, 0, 0, 250, 8, 252, 0, 25, 1, 244, 23, 112, 22, 118, 0, 38};

    @Test
    public void hybridOutputFrameLayouts() {
        Device d = new FrameFeed(Device.DeviceModule.Hybrid, "1841", "2A51").read("2A51", LAYOUT_1).device;
        assertEquals(Device.InverterOutputStatus.SHORT_CIRCUIT, d.getStatus());
        assertEquals(25.0f, d.getInputVoltage(), 0.01);
        assertEquals(230.0f, d.getOutputVoltage(), 0.01);
        assertEquals(2.5f, d.getOutputCurrent(), 0.01);
        assertEquals(50.0f, d.getOutputFrequency(), 0.01);
        assertEquals(575.0f, d.getOutputPower(), 0.01);
        assertEquals(38, d.getOutputPowerPercentage());
        assertEquals(85, d.getBatteryPercentage());

        d = new FrameFeed(Device.DeviceModule.Hybrid, "1841", "2A51").read("2A51", LAYOUT_2).device;
        assertEquals(600.0f, d.getOutputPowerVA(), 0.01);
        assertEquals(575.0f, d.getOutputPower(), 0.01);
        assertEquals(38, d.getOutputPowerPercentage());
        assertEquals(0, d.getBatteryPercentage());
    }

    @Test
    public void shortOrUnknownFramesLeaveTheValues() {
        FrameFeed feed = new FrameFeed(Device.DeviceModule.Hybrid, "1841", "2A51", "2A56", "2A59")
                .read("2A51", LAYOUT_1).read("2A59", 1, 2, 1, 1);
        // A frame one byte short of the 17-byte layout is ignored, so the values read from
        // LAYOUT_1 remain.
        feed.read("2A51", Arrays.copyOf(LAYOUT_1, 16));
        int[] unknownLayout = LAYOUT_1.clone();
        unknownLayout[0] = 3;
        // A layout byte of 3, a 19-byte input frame and a 3-byte status frame are all ignored. The
        // values and flags come from the first reads only.
        feed.read("2A51", unknownLayout).read("2A56", new int[19]).read("2A59", 0, 0, 0);
        Device d = feed.device;
        assertEquals(230.0f, d.getOutputVoltage(), 0.01);
        assertEquals(85, d.getBatteryPercentage());
        assertEquals(Device.ChargeStatus.NORMAL, d.getChargeStatus());
        assertTrue(d.isACFirst());
        assertTrue(d.isByPass());
        assertFalse(d.isError());
        assertTrue(d.isPvCharging());
    }

    @Test
    public void hybridInputAndStatusFrames() {
        // A full input frame is 20 bytes, one more than the ignored frame in the previous test.
        int[] input = {0, 0, 65, 8, 237, 1, 243, 0, 4, 0, 42, 37, 128, 0, 63, 1, 128, 0, 51, 0};
        Device d = new FrameFeed(Device.DeviceModule.Hybrid, "1842", "2A56", "2A59")
                .read("2A56", input).read("2A59", 0, 0, 1, 0).device;
        assertEquals(65, d.getBatteryPercentage());
        assertEquals(228.5f, d.getAcChargeVoltage(), 0.01);
        assertEquals(49.9f, d.getAcChargeFrequency(), 0.01);
        assertEquals(Device.ChargeStatus.SHORT_CIRCUIT, d.getChargeStatus());
        assertEquals(4.2f, d.getAcChargeCurrent(), 0.01);
        assertEquals(960.0f, d.getAcChargePower(), 0.01);
        assertEquals(6.3f, d.getPvChargeCurrent(), 0.01);
        assertEquals(38.4f, d.getPvChargeVoltage(), 0.01);
        assertEquals(5.1f, d.getPvInputCurrent(), 0.01);
        assertFalse(d.isACFirst());
        assertTrue(d.isError());
        assertTrue(d.isByPass());
        assertTrue(d.isAcCharging());
    }

    @Test
    public void statusCodesPastTheTablesFallBack() {
        // Codes past the end of each lookup table fall back to an unknown value instead of
        // failing, while 17 is still inside the inverter-status table.
        assertEquals(Device.InverterOutputStatus.UNKNOWN, Device.InverterOutputStatus.checkInverterStatus(0x0C));
        assertEquals(Device.InverterOutputStatus.UNKNOWN, Device.InverterOutputStatus.checkInverterStatus(0xFF));
        assertEquals(Device.ChargeStatus.UNKNOWN, Device.ChargeStatus.checkChargeStatus(0x07));
        assertEquals(Device.InverterStatus.UNKNOW, Device.InverterStatus.checkInverterStatus(255));
        assertEquals(Device.InverterStatus.HIGH_TEMPERATURE, Device.InverterStatus.checkInverterStatus(17));
    }

    @Test
    public void converterFrame() {
        // The converter's power is read from a separate one-byte characteristic: 1 reads as on.
        FrameFeed feed = new FrameFeed(Device.DeviceModule.DC2DC, "1821", "2A51", "2A52")
                .read("2A51", 0, 125, 0, 240, 1, 119, 3, 133).read("2A52", 1);
        Device d = feed.device;
        assertEquals(12.5f, d.getInputVoltage(), 0.01);
        assertEquals(24.0f, d.getOutputVoltage(), 0.01);
        assertEquals(3.75f, d.getOutputCurrent(), 0.001);
        assertEquals(90.1f, d.getOutputPower(), 0.01);
        assertEquals(50, d.getOutputPowerPercentage());
        assertTrue(d.getPower());
        // The 7-byte reading frame is ignored, so the input voltage stays 12.5, while the one-byte
        // power frame with 2 is still applied and reads as off.
        feed.read("2A51", 0, 1, 0, 2, 0, 3, 0).read("2A52", 2);
        assertEquals(12.5f, d.getInputVoltage(), 0.01);
        assertFalse(d.getPower());
    }

    @Test
    public void timerFrameAndTableReadBack() {
        FrameFeed feed = new FrameFeed(Device.DeviceModule.DC2DC, "1821", "2A53");
        Calendar on = Calendar.getInstance();
        on.set(Calendar.HOUR_OF_DAY, 7);
        on.set(Calendar.MINUTE, 0);
        Calendar off = Calendar.getInstance();
        off.set(Calendar.HOUR_OF_DAY, 22);
        off.set(Calendar.MINUTE, 30);
        Timer timer = new Timer(on.getTime(), true, off.getTime(), false);
        // Sunday and Wednesday form a mask of 9. Bit 0 is Sunday, as the mask test further down
        // shows, so Wednesday is bit 3.
        timer.setRepeat(Timer.Weekday.SUN.getValue() | Timer.Weekday.WED.getValue());
        feed.device.setTimer(1, timer);
        // The written frame's last byte is the sum of the eight before it: 1+1+7+0+2+22+30+9 = 72.
        assertArrayEquals(new byte[]{1, 1, 7, 0, 2, 22, 30, 9, 72}, feed.written("2A53"));

        // The table read back holds three six-byte timers plus one trailing byte. A 0x7F repeat
        // byte decodes to all seven weekdays, and 0x02 to Monday alone.
        feed.read("2A53", 0x80, 6, 15, 0, 0, 0x7F, 0x40, 0, 0, 23, 45, 0x02, 0, 0, 0, 0, 0, 0, 0xC0);
        Timer[] timers = feed.device.getTimers();
        Calendar c = Calendar.getInstance();
        c.setTime(timers[0].getOnTime());
        assertEquals(6, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, c.get(Calendar.MINUTE));
        assertTrue(timers[0].isOnEnable());
        assertFalse(timers[0].isOffEnable());
        assertEquals(7, timers[0].getRepeat().size());
        c.setTime(timers[1].getOffTime());
        assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
        assertFalse(timers[1].isOnEnable());
        assertTrue(timers[1].isOffEnable());
        assertEquals(Arrays.asList(Timer.Weekday.MON), timers[1].getRepeat());
        assertFalse(timers[2].isOnEnable());
    }

    @Test
    public void timerWeekdayMaskAndParcel() {
        Timer timer = new Timer(new Date(1000), true, new Date(2000), false);
        // Only the low seven bits are weekdays. The extra 0b10000000 bit is dropped, and 0b1000001
        // yields Sunday and Saturday.
        timer.setRepeat(0b1000001 | 0b10000000);
        assertEquals(Arrays.asList(Timer.Weekday.SUN, Timer.Weekday.SAT), timer.getRepeat());
        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Timer copy = Timer.CREATOR.createFromParcel(parcel);
        assertEquals(new Date(1000), copy.getOnTime());
        assertEquals(new Date(2000), copy.getOffTime());
        assertTrue(copy.isOnEnable());
        assertFalse(copy.isOffEnable());
        assertEquals(timer.getRepeat(), copy.getRepeat());
    }

    private static int digit(View parent, int id) {
        ImageView view = parent.findViewById(id);
        // Returns the drawable resource the digit was inflated from, or -1 when the digit is not
        // visible, so hidden leading zeros can be asserted.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : -1;
    }

    @Test
    public void digitViewsHideLeadingZerosAndDropHighDigits() {
        FloatNumberView f = new FloatNumberView(RuntimeEnvironment.getApplication());
        // FloatNumberView has three slots with one decimal. For 123.4 the hundreds digit is
        // dropped, giving 2, 3, 4. For 0.5 the leading slot is hidden and the 0 before the decimal
        // is shown.
        f.setValue(123.4f);
        assertEquals(R.drawable.g_2, digit(f, R.id.num_1));
        assertEquals(R.drawable.g_3, digit(f, R.id.num_2));
        assertEquals(R.drawable.g_4, digit(f, R.id.num_3));
        f.setValue(0.5f);
        assertEquals(-1, digit(f, R.id.num_1));
        assertEquals(R.drawable.g_0, digit(f, R.id.num_2));

        FourNumberView n = new FourNumberView(RuntimeEnvironment.getApplication());
        // For 305, the thousands slot is hidden but the inner zero is drawn. For 12345, the
        // ten-thousands digit is dropped and 2 fills the thousands slot.
        n.setPower(305);
        assertEquals(-1, digit(n, R.id.num_th));
        assertEquals(R.drawable.g_3, digit(n, R.id.num_hu));
        assertEquals(R.drawable.g_0, digit(n, R.id.num_ten));
        assertEquals(R.drawable.g_5, digit(n, R.id.num_one));
        n.setPower(12345);
        assertEquals(R.drawable.g_2, digit(n, R.id.num_th));

        FourFloatNumberView ff = new FourFloatNumberView(RuntimeEnvironment.getApplication());
        // FourFloatNumberView shows 5.67 as 5 and 6 in the last two slots, with the first two
        // hidden. For 1204.5 the thousands digit is dropped, so 2 and 0 lead.
        ff.setValue(5.67f);
        assertEquals(-1, digit(ff, R.id.num_1));
        assertEquals(-1, digit(ff, R.id.num_2));
        assertEquals(R.drawable.g_5, digit(ff, R.id.num_3));
        assertEquals(R.drawable.g_6, digit(ff, R.id.num_4));
        ff.setValue(1204.5f);
        assertEquals(R.drawable.g_2, digit(ff, R.id.num_1));
        assertEquals(R.drawable.g_0, digit(ff, R.id.num_2));
    }
}
