/*
 * Tests the wind turbine and solar charger screens against the DeviceStandIn peripherals: readings
 * drawn as digit images, the brake and load switches, and the solar timer screen. digits reads a
 * digit view back as a string by mapping each visible digit's drawable to a character. Expected
 * values such as "264" are therefore the digits on screen, with no decimal point.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.UserSteps.image;
import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.SeldaTix.Tracker.SolarMppt.SolarControlActivity;
import com.SeldaTix.Tracker.SolarMppt.SolarTimerActivity;
import com.SeldaTix.Tracker.Windmill.WindControlActivity;
import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindAndSolarTest {
    private DeviceStandIn devices;

    @Before
    public void devicesInRange() {
        devices = DeviceStandIn.install();
    }

    /** The digits a FloatNumberView, FourFloatNumberView or FourNumberView shows, hidden ones as '_'. */
    static String digits(View view, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            View digit = view.findViewById(id);
            // Assumes g_0 onward have consecutive resource ids, so an image created from g_0 + 3
            // prints '3'. A digit that is not VISIBLE prints '_', so "_40" means a blank leading
            // place.
            shown.append(digit.getVisibility() == View.VISIBLE ? (char) ('0' + image(view, id) - R.drawable.g_0) : '_');
        }
        return shown.toString();
    }

    static String float3(Activity screen, int id) {
        return digits(screen.findViewById(id), R.id.num_1, R.id.num_2, R.id.num_3);
    }

    static String float4(Activity screen, int id) {
        return digits(screen.findViewById(id), R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4);
    }

    static String four(Activity screen, int id) {
        // Reads thousands, hundreds, tens and ones in that order, so "__21" is 21 with two blank
        // leading places.
        return digits(screen.findViewById(id), R.id.num_th, R.id.num_hu, R.id.num_ten, R.id.num_one);
    }

    @Test
    public void windScreenShowsReadingsAndBrakes() throws Exception {
        DeviceStandIn.Peripheral wind = devices.get(Model.WIND);
        // The extra 3 s after opening lets the first readings arrive.
        AppHost host = UserSteps.open(Model.WIND).idle(3000);
        Activity screen = host.activity();
        assertTrue(screen instanceof WindControlActivity);
        assertEquals("264", float3(screen, R.id.input_voltage));
        assertEquals("125", float3(screen, R.id.genera_ampere));
        assertEquals("3300", float4(screen, R.id.watt_current));
        assertEquals("1234", four(screen, R.id.lifeWatt_text));
        assertEquals(R.drawable.defaultswitch, image(screen, R.id.btn_break));

        // With batteryVoltage at 27.1, input_voltage must read 271 after 3 s, so that display
        // follows the battery voltage with one decimal place.
        wind.batteryVoltage = 27.1f;
        host.idle(3000);
        assertEquals("271", float3(screen, R.id.input_voltage));

        // Each click flips wind.braked and the picture: greenswitch while braked, defaultswitch
        // once released.
        screen.findViewById(R.id.btn_break).performClick();
        host.idle(100);
        assertTrue(wind.braked);
        assertEquals(R.drawable.greenswitch, image(screen, R.id.btn_break));
        screen.findViewById(R.id.btn_break).performClick();
        host.idle(100);
        assertFalse(wind.braked);
        assertEquals(R.drawable.defaultswitch, image(screen, R.id.btn_break));
    }

    @Test
    public void solarTabsShowReadingsAndSwitchTheLoad() throws Exception {
        DeviceStandIn.Peripheral solar = devices.get(Model.SOLAR);
        AppHost host = UserSteps.open(Model.SOLAR).idle(3000);
        Activity screen = host.activity();
        assertTrue(screen instanceof SolarControlActivity);
        assertEquals(R.drawable.battery_high, image(screen, R.id.batteryImage));
        assertEquals(R.drawable.load_on, image(screen, R.id.btn_solar_on));
        assertEquals("1234", four(screen, R.id.solar_totalwatttext));
        // The load is switched only after a leave and return, so the click must still reach the
        // device after the screen resumes.
        host.leave().comeBack().idle(3000);

        screen.findViewById(R.id.btn_solar_on).performClick();
        host.idle(3000);
        assertFalse(solar.power);
        assertEquals(R.drawable.load_off, image(screen, R.id.btn_solar_on));

        ViewPager pager = screen.findViewById(R.id.view_pager);
        // Page 1 holds the input readings, and each page change is given 3 s to load its values.
        pager.setCurrentItem(1);
        host.idle(3000);
        assertEquals("264", float3(screen, R.id.solar_input_voltage));
        assertEquals("125", float3(screen, R.id.solar_input_ampere));
        assertEquals("3300", float4(screen, R.id.solar_input_wattage));
        assertEquals("2345", float4(screen, R.id.solar_input_lifewattage));

        pager.setCurrentItem(2);
        host.idle(100);
        // The output page is taken as the grandparent of solar_outputV, which assumes that view
        // sits two levels below the page root.
        View outputPage = (View) screen.findViewById(R.id.solar_outputV).getParent().getParent();
        // The progress view shows until the output readings arrive and must be gone after 3 s.
        assertEquals(View.VISIBLE, outputPage.findViewById(R.id.progress).getVisibility());
        host.idle(3000);
        assertEquals(View.GONE, outputPage.findViewById(R.id.progress).getVisibility());
        assertEquals("261", float3(screen, R.id.solar_output_voltage));
        assertEquals("_40", float3(screen, R.id.solar_output_ampere));
        assertEquals("1040", float4(screen, R.id.solar_output_wattage));
        assertEquals("__21", four(screen, R.id.solar_output_loading));
        // With loadCurrent at 7, the output current reads "_70": one decimal place with a blank
        // leading digit.
        solar.loadCurrent = 7;
        host.idle(3000);
        assertEquals("_70", float3(screen, R.id.solar_output_ampere));

        // back on the solar screen must lead to the search screen within 2 s.
        screen.findViewById(R.id.back).performClick();
        host.idle(2000);
        assertTrue(host.activity() instanceof SearchActivity);
    }

    @Test
    public void solarTimersSaveAndReturnToTheSolarScreen() throws Exception {
        DeviceStandIn.Peripheral solar = devices.get(Model.SOLAR);
        AppHost host = UserSteps.open(Model.SOLAR);
        Activity first = host.activity();
        first.findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        Activity timers = host.activity();
        assertTrue(timers instanceof SolarTimerActivity);

        View third = timers.findViewById(R.id.timer3);
        // Only the off time of the third timer row is changed, to 19:05.
        UserSteps.pickTime(host, third.findViewById(R.id.off_time_setting), 19, 5);
        timers.findViewById(R.id.saveTv).performClick();
        host.idle(500);
        // Saving must write the third timer into solar.timers: 0x40 at byte 12, and the hour 19
        // and minute 5 at bytes 15 and 16.
        assertEquals(0x40, solar.timers[12]);
        assertEquals(19, solar.timers[15]);
        assertEquals(5, solar.timers[16]);
        assertTrue(host.activity() instanceof SolarControlActivity);
        // Saving returns to a new SolarControlActivity, not the instance that opened the timers.
        assertNotSame(first, host.activity());

        host.activity().findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        // Backing out of the timer screen without saving must also return to the solar screen.
        host.activity().findViewById(R.id.back).performClick();
        host.idle(100);
        assertTrue(host.activity() instanceof SolarControlActivity);
    }
}
