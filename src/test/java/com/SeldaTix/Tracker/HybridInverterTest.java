/*
 * Robolectric tests for the hybrid inverter's screen, driven through AppHost against a
 * DeviceStandIn peripheral. Setup opens the device and idles 3500 ms so the first readings are
 * drawn. Tests change the inverter's fields and wait for later polls to redraw the screen. They
 * also switch the ViewPager between its three pages, press the power and AC/DC buttons, rename the
 * device, and edit its timers. Each waits long enough for the app's request and the reply to
 * complete.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static com.SeldaTix.Tracker.UserSteps.image;
import static com.SeldaTix.Tracker.UserSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HybridInverterTest {
    private DeviceStandIn.Peripheral inverter;
    private AppHost host;

    @Before
    public void openInverter() throws Exception {
        inverter = DeviceStandIn.install().get(Model.HYBRID);
        host = UserSteps.open(Model.HYBRID).idle(3500);
    }

    @Test
    public void tabsShowTheInvertersReadings() {
        Activity screen = host.activity();
        // The first page formats readings with one decimal and a space before the unit. The second
        // page's labels below have no space.
        assertEquals("230.0 V", text(screen, R.id.ac_out_text));
        assertEquals("50.0 Hz", text(screen, R.id.ac_out_frq));
        assertEquals("575.0 W", text(screen, R.id.ac_out_power));
        assertEquals(R.drawable.led_on, image(screen, R.id.inverter_led));
        assertEquals(R.drawable.led_off, image(screen, R.id.bypass_led));
        assertEquals(R.drawable.led_on, image(screen, R.id.dc_first_led));
        assertEquals(R.drawable.led_on, image(screen, R.id.ac_charging_led));
        // The initial battery level draws battery1. At 65 percent it changes to battery2.
        assertEquals(R.drawable.battery1, image(screen, R.id.battery_image));
        assertEquals("Normal", text(screen, R.id.status_text));

        inverter.batteryPercentage = 65;
        // Charge status 2 is shown as the low-battery message on the first page.
        inverter.chargeStatus = 2;
        inverter.outputVoltage = 118f;
        host.idle(3000);
        assertEquals(R.drawable.battery2, image(screen, R.id.battery_image));
        assertEquals("118.0 V", text(screen, R.id.ac_out_text));
        assertEquals("Low Battery!!", text(screen, R.id.status_text));

        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(1);
        host.idle(3000);
        assertEquals("228.5V", text(screen, R.id.ac_voltage));
        assertEquals("49.9Hz", text(screen, R.id.ac_charge_frq));
        assertEquals("960.0W", text(screen, R.id.ac_power));
        assertEquals("38.4V", text(screen, R.id.pv_voltage));
        assertEquals("5.1A", text(screen, R.id.pv_current));

        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
        host.idle(3000);
        // The output page shows bare numbers with no unit.
        assertEquals("118.0", text(screen, R.id.output_voltage));
        assertEquals("50.0", text(screen, R.id.output_frq));
        assertEquals("2.5", text(screen, R.id.output_current));
        View chart = screen.findViewById(R.id.out_chart);
        assertEquals("38", ((TextView) chart.findViewById(R.id.charging_percentage)).getText().toString());
        // The needle is redrawn at the new power.
        View needle = chart.findViewById(R.id.power_pointer);
        shadowOf(needle).clearWasInvalidated();
        inverter.outputPower = 900f;
        host.idle(3000);
        // Raising output power to 900 W moves the chart's percentage from 38 to 60 and redraws the
        // needle.
        assertEquals("60", ((TextView) chart.findViewById(R.id.charging_percentage)).getText().toString());
        assertTrue(shadowOf(needle).wasInvalidated());
    }

    @Test
    public void powerAndAcDcButtonsSwitchTheInverter() {
        Activity screen = host.activity();
        // After 100 ms the inverter is already off and the progress view is showing. After 3 s
        // more, the progress is gone, the button shows off, and the output text is emptied.
        screen.findViewById(R.id.btn_power).performClick();
        host.idle(100);
        assertFalse(inverter.power);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        host.idle(3000);
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        assertEquals(R.drawable.power_off, image(screen, R.id.btn_power));
        assertEquals("", text(screen, R.id.ac_out_text));

        screen.findViewById(R.id.btn_ac_dc).performClick();
        host.idle(100);
        // The AC/DC press reaches the inverter within 100 ms. The button image only changes later,
        // as the existing comment below explains.
        assertTrue(inverter.acFirst);
        // The status read of the next poll ends the switch; the poll after it redraws the page.
        host.idle(6000);
        assertEquals(R.drawable.ac_on, image(screen, R.id.btn_ac_dc));
    }

    @Test
    public void renameShowsAtOnceAndOnTheTileAfterBack() {
        Activity screen = host.activity();
        UserSteps.rename(host, screen.findViewById(R.id.edit_btn), "Cabin");
        // The new name shows on the screen at once, before any reply from the device list.
        assertEquals("Cabin", text(screen, R.id.device_name));

        screen.findViewById(R.id.back).performClick();
        host.idle(2000);
        assertTrue(host.activity() instanceof SearchActivity);
        // Device list tiles are indexed by the model's ordinal, so the hybrid's tile must carry
        // the new name after going back.
        assertEquals("Cabin", UserSteps.tileNames(host.activity()).get(Model.HYBRID.ordinal()));
    }

    /** The Output page's timer button. */
    private Activity openTimers() {
        ((ViewPager) host.activity().findViewById(R.id.view_pager)).setCurrentItem(2);
        // The timer button lives on the third page, so the pager is moved there before tapping it.
        host.idle(100);
        host.activity().findViewById(R.id.btn_timer).performClick();
        host.idle(100);
        return host.activity();
    }

    @Test
    public void timerScreenSendsOnlyTheChangedTimer() {
        Activity screen = host.activity();
        Activity timers = openTimers();
        assertTrue(timers instanceof TimerActivity);

        View second = timers.findViewById(R.id.timer2);
        // Sets the second timer's on time to 7:30 and picks every day. The label then reads 07:30.
        UserSteps.pickTime(host, second.findViewById(R.id.on_time_setting), 7, 30);
        second.findViewById(R.id.btn_everyday).performClick();
        host.idle(100);
        assertEquals("07:30", ((TextView) second.findViewById(R.id.on_time)).getText().toString());

        timers.findViewById(R.id.save_btn).performClick();
        host.idle(500);
        // Saving returns to DeviceInfoActivity. A fresh charge status then shows on the first
        // page, so polling has resumed.
        assertTrue(host.activity() instanceof DeviceInfoActivity);
        inverter.chargeStatus = 2;
        ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(0);
        host.idle(3000);
        assertEquals("Low Battery!!", text(screen, R.id.status_text));
        // Only the second timer is written: its bytes at 6 to 8 read 0x80, 7, 30 and its repeat
        // byte is 0x7F. The first timer's leading byte stays 0.
        assertArrayEquals(new byte[]{(byte) 0x80, 7, 30}, java.util.Arrays.copyOfRange(inverter.timers, 6, 9));
        assertEquals(0x7F, inverter.timers[11]);
        assertEquals(0, inverter.timers[0]);
    }

    @Test
    public void savingUnchangedTimersClosesAtOnce() {
        openTimers().findViewById(R.id.save_btn).performClick();
        // With nothing changed, saving finishes the timer screen at once, without idling for a
        // device reply.
        assertTrue(host.activity().isFinishing());
    }
}
