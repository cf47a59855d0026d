/*
 * The README's start command: runs the app under Robolectric as a phone would, with the
 * stand-in devices in range, and prints what the search screen lists. It is not a test of the
 * app; surefire runs it only when asked for by name (-Dtest=StartApp).
 */
package com.SeldaTix.Tracker.standin;

import android.view.ViewGroup;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceStandIn.install();
        AppHost host = AppHost.launch().idle(5000);
        System.out.println("Screen: " + host.activity().getClass().getSimpleName());
        print((ViewGroup) host.activity().findViewById(R.id.device_list));
    }

    private void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == R.id.device_name) {
                System.out.println("Tile: " + ((TextView) group.getChildAt(i)).getText());
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                print((ViewGroup) group.getChildAt(i));
            }
        }
    }
}
