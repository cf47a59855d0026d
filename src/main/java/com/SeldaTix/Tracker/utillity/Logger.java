/*
 * Sends app logging through log4j into a file in the app's internal files directory and can mail
 * that file through a share chooser. configLogger must run before sendReport, because it sets
 * LOG_PATH, which stays null until then.
 */
package com.SeldaTix.Tracker.utillity;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class Logger {
    /**
     * Set only by configLogger and read by sendReport to locate the log file.
     */
    private static String LOG_PATH;
    /**
     * Recipient list passed as EXTRA_EMAIL in the report intent.
     */
    private static final String[] mMailList = {
            "support@mail.example"
    };

    public static void configLogger(Context context) {
        LOG_PATH = context.getFilesDir() + "/myapp.log";
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(LOG_PATH);
        // The root level is DEBUG, so both d and e are written; the logger named "Matrix app" is
        // limited to ERROR.
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("Matrix app", Level.ERROR);
        logConfigurator.configure();
    }

    public static void d(String tag, String msg) {
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(tag);
        // Each message gets a trailing newline before log4j formats it.
        log.debug(msg + "\n");
    }

    public static void e(String tag, String msg) {
        org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(tag);
        log.error(msg + "\n");
    }

    /**
     * Opens a mail chooser with the log attached as EXTRA_STREAM, as a content URI.
     */
    public static void sendReport(Context context) {
        Intent emailIntent = new Intent();
        // ACTION_SEND with EXTRA_STREAM attaches the log file instead of pasting it into the body.
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mMailList);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Digital Inverter App log");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Report log");
        // Another app can read the private log only through the app's FileProvider.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(LOG_PATH)));
        emailIntent.setType("text/plain");
        // The chooser lets the user pick which mail app handles the intent.
        context.startActivity(Intent.createChooser(emailIntent, "Send mail by ..."));
    }

}
