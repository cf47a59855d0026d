/*
 * Shows a splash layout, then after three seconds opens the search screen and finishes itself, so
 * back from search does not return to the splash.
 */
package com.SeldaTix.Tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchScreenActivity2 extends AppCompatActivity {
    /**
     * Held by this activity so onDestroy can clear its pending start.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen3);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LaunchScreenActivity2.this, SearchActivity.class));
                finish();
            }
        },3000);   //3 seconds
    }

    @Override
    protected void onDestroy() {
        // Back during the splash leaves the app, so the search screen must not open after all.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
