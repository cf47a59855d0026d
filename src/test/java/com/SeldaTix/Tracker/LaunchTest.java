/*
 * Drives the app under Robolectric from the splash screen to the search screen, then checks the
 * log file it writes and the report intent it sends. Activities are built directly with
 * Robolectric, and the paused main looper's clock is advanced instead of sleeping.
 */
package com.SeldaTix.Tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.SeldaTix.Tracker.utillity.Logger;
import com.SeldaTix.Tracker.view.DeviceTableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSearchScreenAfterSplash() {
        LaunchScreenActivity2 splash = Robolectric.buildActivity(LaunchScreenActivity2.class).setup().get();
        // Advancing the main looper by 3 seconds runs the splash's delayed work. Without it the
        // splash would neither finish nor start the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());

        // Building SearchActivity from the captured intent keeps whatever the splash put into that
        // intent.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
        assertNotNull((DeviceTableLayout) search.findViewById(R.id.device_list));
        // Starting the two screens must be enough for the log file to exist in the app's files
        // directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "myapp.log").exists());
    }

    @Test
    public void logReportHandsTheMailAppAReadableLog() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Logger.d("test", "line for the report");
        Logger.sendReport(search);
        // The started intent carries the send intent in EXTRA_INTENT, and the log's Uri sits in
        // EXTRA_STREAM of that inner intent.
        Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver checks that the Uri resolves to content holding the
        // line just logged, not only that some file exists.
        try (InputStream in = search.getContentResolver().openInputStream(log)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("line for the report"));
        }
    }
}
