/*
 * Robolectric tests that drive the DC-to-DC converter's screens against a DeviceStandIn
 * peripheral. Before each test, DeviceStandIn.install sets up the peripherals and UserSteps.open
 * launches the app on the DC2DC model. host.idle then advances time by the given milliseconds so
 * connections, polls and animations run. Each test either changes peripheral fields and checks
 * what the screen draws, or taps views and checks what the peripheral recorded. Together they
 * cover the control screen, the settings screen (rename, icon from camera and gallery) and the
 * timer list.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.UserSteps.image;
import static com.SeldaTix.Tracker.UserSteps.text;
import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.SeldaTix.Tracker.DC2DCPage.ControlActivity;
import com.SeldaTix.Tracker.DC2DCPage.DC2DCTimerListActivity;
import com.SeldaTix.Tracker.DC2DCPage.SettingsActivity;
import com.SeldaTix.Tracker.DC2DCPage.view.Checkbox;
import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private DeviceStandIn.Peripheral converter;
    private AppHost host;

    @Before
    public void openConverter() throws Exception {
        converter = DeviceStandIn.install().get(Model.DC2DC);
        // The 500 ms idle lets the app connect and read once, so the first test assertions already
        // see the readings and a hidden connecting text.
        host = UserSteps.open(Model.DC2DC).idle(500);
    }

    @Test
    public void controlScreenShowsReadingsAndSwitchesTheConverter() {
        Activity screen = host.activity();
        assertTrue(screen instanceof ControlActivity);
        assertEquals(View.GONE, screen.findViewById(R.id.text_connecting).getVisibility());
        assertEquals(R.drawable.greenswitch, image(screen, R.id.btn_power));
        // 12.5 V in and 3.75 A out, as digit images.
        View in = screen.findViewById(R.id.input_voltage);
        assertEquals(R.drawable.g_1, image(in, R.id.num_1));
        assertEquals(R.drawable.g_2, image(in, R.id.num_2));
        assertEquals(R.drawable.g_5, image(in, R.id.num_3));
        View out = screen.findViewById(R.id.output_current);
        // For 3.75, the leading slot is hidden and only 3 and 7 are drawn: the digit views show
        // three places, and the last decimal is dropped.
        assertEquals(View.INVISIBLE, out.findViewById(R.id.num_1).getVisibility());
        assertEquals(R.drawable.g_3, image(out, R.id.num_2));
        assertEquals(R.drawable.g_7, image(out, R.id.num_3));
        // The gauges are redrawn at the new readings.
        View needle = screen.findViewById(R.id.power_view).findViewById(R.id.power_pointer);
        View percentage = screen.findViewById(R.id.power_percentage).findViewById(R.id.power_pointer);
        // Clearing the invalidation flags first means a later wasInvalidated can only come from
        // the redraw triggered by the new readings.
        shadowOf(needle).clearWasInvalidated();
        shadowOf(percentage).clearWasInvalidated();
        converter.inputVoltage = 11.9f;
        converter.outputCurrent = 1.5f;
        host.idle(3500);
        // With 11.9 V, the last drawn digit becomes 9, which shows the input voltage was read
        // again after the idle.
        assertEquals(R.drawable.g_9, image(in, R.id.num_3));
        assertTrue(shadowOf(needle).wasInvalidated());
        assertTrue(shadowOf(percentage).wasInvalidated());

        // The converter starts on (green switch). One tap turns the peripheral's power off and
        // swaps in the default switch image.
        screen.findViewById(R.id.btn_power).performClick();
        host.idle(3500);
        assertFalse(converter.power);
        assertEquals(R.drawable.defaultswitch, image(screen, R.id.btn_power));
    }

    @Test
    public void settingsOpenOnlyWhileConnected() {
        Activity screen = host.activity();
        // Silencing the peripheral before dropping it keeps the connection down. While it is down,
        // the edit button must leave the control screen in place with the connecting text showing.
        converter.silent = true;
        converter.drop();
        host.idle(600);
        screen.findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        assertTrue(host.activity() instanceof ControlActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_connecting).getVisibility());
        // The connecting animation stops while the screen is away.
        host.leave();
        String shown = text(screen, R.id.text_connecting);
        host.idle(1000);
        assertEquals(shown, text(screen, R.id.text_connecting));

        converter.silent = false;
        // Clearing silent and coming back lets the connection return. Only then does the edit
        // button open SettingsActivity.
        host.comeBack().idle(1000);
        screen.findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        assertTrue(host.activity() instanceof SettingsActivity);
    }

    @Test
    public void settingsRenameAndIconFromCameraAndGallery() throws Exception {
        host.activity().findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        Activity settings = host.activity();
        UserSteps.rename(host, settings.findViewById(R.id.btn_name), "Van");
        assertEquals("Van", text(settings, R.id.text_name));

        // Tapping the icon opens the icon_edit panel that holds the camera and gallery buttons.
        settings.findViewById(R.id.device_info_camera).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.icon_edit).getVisibility());
        settings.findViewById(R.id.btn_camera).performClick();
        host.idle(100);
        // takePhoto answers the app's capture request. The panel must then close, the icon must
        // become a rounded bitmap, and the photo must be written to a file.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, UserSteps.takePhoto(host, settings).getAction());
        assertEquals(View.GONE, settings.findViewById(R.id.icon_edit).getVisibility());
        assertTrue(((ImageView) settings.findViewById(R.id.device_info_icon)).getDrawable() instanceof RoundedBitmapDrawable);
        // The icon file is named after the device's Bluetooth address plus .jpg, in the app's
        // files directory.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), converter.device.getAddress() + ".jpg");
        assertTrue(saved.length() > 0);

        settings.findViewById(R.id.btn_gallery).performClick();
        host.idle(100);
        // The gallery button's last system request is a chooser. The real GET_CONTENT intent for
        // images sits inside it as EXTRA_INTENT.
        Intent chooser = host.systemRequests.get(host.systemRequests.size() - 1);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Deleting the saved file first means a non-empty file afterwards can only come from the
        // gallery pick.
        saved.delete();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 by 20 PNG is registered with the content resolver under the picked URI, so
        // the app has real image bytes to decode and save.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // The chooser's result is delivered to the settings screen with the picked URI, as the
        // system would on a successful pick.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        host.idle(100);
        assertTrue(saved.length() > 0);

        settings.findViewById(R.id.back).performClick();
        host.idle(100);
        host.activity().findViewById(R.id.back).performClick();
        host.idle(2000);
        // The device list tiles are indexed by the model's ordinal. The tile's parent holds
        // device_image, which should now show the saved icon as a bitmap.
        View tile = (View) UserSteps.tiles(host.activity()).get(Model.DC2DC.ordinal()).getParent();
        assertTrue(((ImageView) tile.findViewById(R.id.device_image)).getDrawable() instanceof BitmapDrawable);
    }

    /** Control screen, settings, timers. */
    private void openTimerList() {
        // The path to the timer list is edit button on the control screen, then the timer button
        // in settings, each given 100 ms to open.
        host.activity().findViewById(R.id.edit_btn).performClick();
        host.idle(100);
        host.activity().findViewById(R.id.btn_timer).performClick();
        host.idle(100);
    }

    @Test
    public void timerListEditsARowAndSavesIt() {
        openTimerList();
        Activity list = host.activity();
        assertTrue(list instanceof DC2DCTimerListActivity);
        ListView rows = list.findViewById(R.id.timer_list);
        // populateItems makes the ListView create its adapter rows. The converter's list shows
        // three timer rows.
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getChildCount());
        View row = rows.getChildAt(0);
        // The save and cancel bar stays hidden until the row is edited.
        assertEquals(View.GONE, row.findViewById(R.id.check_layout).getVisibility());

        ((Switch) row.findViewById(R.id.timer_on_switch)).setChecked(true);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_layout).getVisibility());
        UserSteps.pickTime(host, row.findViewById(R.id.on_time), 6, 15);

        row.findViewById(R.id.weekdays).performClick();
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        ((Checkbox) repeat.findViewById(R.id.check_mon)).performClick();
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_mon).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_sun).getVisibility());

        row.findViewById(R.id.timer_check).performClick();
        host.idle(500);
        // After saving, the first timer's bytes are 0x80, 6, 15. The read-back test decodes these
        // as on time 6:15, enabled. Byte 5 is the repeat mask, where 0b10 is Monday.
        assertArrayEquals(new byte[]{(byte) 0x80, 6, 15}, Arrays.copyOfRange(converter.timers, 0, 3));
        assertEquals(0b10, converter.timers[5]);
        // A hidden progress view shows the save finished within the 500 ms idle.
        assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());
        // Drawn again, as a scroll or a refresh does, the saved row shows no save bar.
        shadowOf(rows).populateItems();
        shadowOf(rows).populateItems();
        // After rebinding, the on switch still shows checked, because the row now reflects the
        // saved timer, not the edit.
        assertTrue(((Switch) rows.getChildAt(0).findViewById(R.id.timer_on_switch)).isChecked());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.check_layout).getVisibility());
    }

    @Test
    public void timerRowCancelRestoresAndEmptyRepeatSavesEveryDay() {
        openTimerList();
        ListView rows = host.activity().findViewById(R.id.timer_list);
        shadowOf(rows).populateItems();
        View row = rows.getChildAt(1);
        ((Switch) row.findViewById(R.id.timer_off_switch)).setChecked(true);
        // Cancel undoes the unsaved switch change and hides the save bar again.
        row.findViewById(R.id.timer_cancel).performClick();
        assertFalse(((Switch) row.findViewById(R.id.timer_off_switch)).isChecked());
        assertEquals(View.GONE, row.findViewById(R.id.check_layout).getVisibility());

        ((Switch) row.findViewById(R.id.timer_off_switch)).setChecked(true);
        row.findViewById(R.id.timer_check).performClick();
        host.idle(500);
        // The second timer's bytes start at index 6. 0x40 is the value the read-back test decodes
        // as off enabled, on disabled. With no weekday picked, the repeat byte at index 11 is
        // saved as 0x7F, all seven day bits.
        assertEquals(0x40, converter.timers[6]);
        assertEquals(0x7F, converter.timers[11]);
    }
}
