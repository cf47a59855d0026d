/*
 * Tests the street lamp screens against the lamp peripheral from DeviceStandIn: the control screen
 * tracks and switches the lamp, the settings screen renames it and sets its icon, and the timer
 * screens add, toggle, refuse, limit and delete timers. Before each test the default time zone is
 * set to GMT+8 and the lamp's screen is opened through the search screen. After each test the zone
 * is restored. Timer checks read bytes in lamp.lampTimers, so they depend on the layout the app
 * writes into that array.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.UserSteps.text;
import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;
import com.SeldaTix.Tracker.street_lamp.StreetLampControlActivity;
import com.SeldaTix.Tracker.street_lamp.StreetLampSettingActivity;
import com.SeldaTix.Tracker.street_lamp.StreetLampTimerActivity;
import com.SeldaTix.Tracker.street_lamp.TimerSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StreetLampTest {
    private DeviceStandIn.Peripheral lamp;
    private AppHost host;

    /**
     * Captured when JUnit creates the test instance, before openLamp changes the default zone, so
     * restoreZone can put the original back for later tests.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void openLamp() throws Exception {
        // The lamp's timer hours are shifted by the zone offset; +8 keeps the numbers fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        lamp = DeviceStandIn.install().get(Model.LAMP);
        // The extra 500 ms lets the control screen receive the lamp's state before any test reads
        // it.
        host = UserSteps.open(Model.LAMP).idle(500);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    private int background(Activity screen) {
        // Returns the drawable resource the status background was created from, so status_on and
        // status_off can be compared as ids.
        return shadowOf(screen.findViewById(R.id.device_status).getBackground()).getCreatedFromResId();
    }

    @Test
    public void controlScreenFollowsAndSwitchesTheLamp() {
        Activity screen = host.activity();
        assertTrue(screen instanceof StreetLampControlActivity);
        assertEquals("My Street Lamp", text(screen, R.id.streetLamp_device_name));
        assertEquals(R.drawable.status_on, background(screen));
        lamp.power = false;
        // 3 s is enough for the screen to pick up the changed power state and redraw the status.
        host.idle(3000);
        assertEquals(R.drawable.status_off, background(screen));
        lamp.power = true;
        host.idle(3000);
        // Power is switched back on and picked up first, so the click is known to turn the lamp
        // from on to off.
        screen.findViewById(R.id.device_status).performClick();
        host.idle(100);
        assertFalse(lamp.power);
        assertEquals(R.drawable.status_off, background(screen));

        // Losing the connection must send the user back to the search screen.
        lamp.drop();
        host.idle(100);
        assertTrue(host.activity() instanceof SearchActivity);
    }

    @Test
    public void settingsRenameAndIconFollowTheDevice() {
        host.activity().findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        Activity settings = host.activity();
        assertTrue(settings instanceof StreetLampSettingActivity);
        UserSteps.rename(host, settings.findViewById(R.id.btn_name), "Gate");
        assertEquals("Gate", text(settings, R.id.text_name));

        settings.findViewById(R.id.device_info_camera).performClick();
        // The two clicks must send an image-capture request, which takePhoto answers with a 40 by
        // 30 red bitmap.
        settings.findViewById(R.id.btn_camera).performClick();
        host.idle(100);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, UserSteps.takePhoto(host, settings).getAction());
        // Once a photo is set, the icon shows as a RoundedBitmapDrawable and the edit mark is
        // gone.
        assertTrue(((ImageView) settings.findViewById(R.id.device_info_icon)).getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(View.GONE, settings.findViewById(R.id.icon_edit).getVisibility());

        settings.findViewById(R.id.btn_timer).performClick();
        host.idle(100);
        assertTrue(host.activity() instanceof StreetLampTimerActivity);
    }

    /**
     * Opens the add screen, sets the picker, chooses on or off and confirms with next. The 500 ms
     * lets the result reach the lamp and the timer list.
     */
    private void addTimer(int hour, int minute, boolean on) {
        host.activity().findViewById(R.id.add).performClick();
        host.idle(100);
        Activity add = host.activity();
        assertTrue(add instanceof TimerSettingActivity);
        TimePicker picker = add.findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        add.findViewById(on ? R.id.btn_on : R.id.btn_off).performClick();
        add.findViewById(R.id.next).performClick();
        host.idle(500);
    }

    private ListView rows() {
        ListView list = host.activity().findViewById(R.id.timer_list);
        // populateItems makes the ListView create its rows from the adapter, so getChildCount
        // counts timers.
        shadowOf(list).populateItems();
        return list;
    }

    private void openTimers() {
        host.activity().findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        host.activity().findViewById(R.id.btn_timer).performClick();
        host.idle(100);
    }

    @Test
    public void timersAreAddedSwitchedRefusedAndLimitedToThree() {
        openTimers();
        // Adding 18:30 off must write these exact values into the first bytes of the lamp's timer
        // array, with the hour fixed by the GMT+8 zone.
        addTimer(18, 30, false);
        assertTrue(host.activity() instanceof StreetLampTimerActivity);
        assertEquals(0, lamp.lampTimers[0]);
        assertEquals(0b11111110, lamp.lampTimers[1] & 0xFF);
        assertEquals(2, lamp.lampTimers[2]);
        ListView list = rows();
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("18:30", ((TextView) row.findViewById(R.id.text_time)).getText().toString());
        assertEquals("OFF", ((TextView) row.findViewById(R.id.text_power)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_sun).getVisibility());

        ((Switch) row.findViewById(R.id.timer_enable)).setChecked(false);
        host.idle(500);
        assertEquals(0, lamp.lampTimers[4]);

        // Same time as the existing timer but switched on, and still refused with timer_existed.
        // Duplicates are therefore judged by time, and the list keeps one row.
        addTimer(18, 30, true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.timer_existed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, rows().getChildCount());

        addTimer(6, 0, true);
        addTimer(7, 0, true);
        assertEquals(3, rows().getChildCount());
        // With three rows, tapping add must not open the add screen but show timer_limit_mess.
        host.activity().findViewById(R.id.add).performClick();
        host.idle(100);
        assertTrue(host.activity() instanceof StreetLampTimerActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.timer_limit_mess),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void swipedRowIsRemovedAndTheSlotsRepacked() {
        openTimers();
        addTimer(6, 0, true);
        addTimer(7, 0, true);
        addTimer(8, 0, true);
        ListView list = rows();
        // A layout pass gives the rows real positions, so the touch events land on the first row.
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up along one line from x 10 to x 400 within 100 ms make a rightward swipe
        // across the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400, y, 0));
        host.idle(500);
        assertEquals(2, rows().getChildCount());
        // After the first of three timers is removed, the remaining two must be repacked at these
        // offsets. The cast lets 0xFF compare as -1, the value a signed byte element holds.
        assertEquals(15, lamp.lampTimers[2]);
        assertEquals(1, lamp.lampTimers[5]);
        assertEquals(16, lamp.lampTimers[7]);
        assertEquals((byte) 0xFF, lamp.lampTimers[10]);
    }
}
