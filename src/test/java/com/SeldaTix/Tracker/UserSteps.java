package com.SeldaTix.Tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the way to a device's screen, shared by the tests. */
final class UserSteps {

    private UserSteps() {
    }

    /** Starts the app from the launcher and waits past the splash until the search screen lists the devices. */
    static AppHost search() throws Exception {
        return AppHost.launch().idle(4000);
    }

    /** The name label of each tile on the search screen, in the order listed. */
    static List<TextView> tiles(Activity activity) {
        List<TextView> names = new ArrayList<>();
        collect(activity.findViewById(R.id.device_list), names);
        return names;
    }

    private static void collect(View view, List<TextView> names) {
        if (view.getId() == R.id.device_name) {
            names.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }

    static List<String> tileNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (TextView tile : tiles(activity)) {
            names.add(tile.getText().toString());
        }
        return names;
    }

    /** Taps the tile of the given model (tiles are listed in the order the devices advertise). */
    static AppHost tap(AppHost host, DeviceStandIn.Model model) {
        ((View) tiles(host.activity()).get(model.ordinal()).getParent()).performClick();
        return host.idle(2000);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an image view shows. */
    static int image(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int image(Activity screen, int id) {
        return image(screen.getWindow().getDecorView(), id);
    }

    /** Types a name into the name dialog that the button opens and confirms it. */
    static void rename(AppHost host, View button, String name) {
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    /** Picks a time in the time picker dialog that the view opens. */
    static void pickTime(AppHost host, View opener, int hour, int minute) {
        opener.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
    }

    /** Answers the camera request that the app sent last with a photo; returns that request. */
    static Intent takePhoto(AppHost host, Activity screen) {
        Intent capture = host.systemRequests.get(host.systemRequests.size() - 1);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        host.idle(100);
        return capture;
    }

    /** Launcher, search screen, tap: the device's own screen in front, connected. */
    static AppHost open(DeviceStandIn.Model model) throws Exception {
        return tap(search(), model);
    }
}
