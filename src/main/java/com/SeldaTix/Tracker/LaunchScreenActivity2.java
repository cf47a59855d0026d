package com.SeldaTix.Tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class LaunchScreenActivity2 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen3);

        // The splash stays for 3 s, then SearchActivity replaces it. finish removes the splash so
        // Back does not return to it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LaunchScreenActivity2.this, SearchActivity.class));
                finish();
            }
        },3000);   //3 seconds
    }
}
