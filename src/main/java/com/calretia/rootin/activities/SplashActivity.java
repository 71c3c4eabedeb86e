/*
 * Shows a splash screen with a running progress animation and resets the shared location values.
 * It then runs a one-time cleanup and, after a one-second delay, opens MainActivity and finishes
 * itself. The cleanup is gated by a flag in a private preferences file. It clears the default
 * preferences, wipes both cache directories and constructs the station database helper. onCreate
 * assigns prefs and prefsEditor before the cleanup reads them.
 */
package com.calretia.rootin.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretia.rootin.R;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.database.StationDatabaseHelper;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before MainActivity opens, so 1000 is one second.
     */
    private final int delayMillis = 1000;
    private final String tag = SplashActivity.class.getSimpleName();
    private AnimationDrawable progressAnimation;
    private ImageView logoView;
    private LinearLayout progressContainer;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private TextView progressText;
    private View progressView;

    private void deleteDataOlderThanVersion42() {
        // The flag defaults to true when absent, so the block runs only until it has been written
        // false once. Both flags are written false and applied before any deletion starts.
        if (prefs.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_RUNNING_FIRST_TIME", true)) {
            prefsEditor.putBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_RUNNING_FIRST_TIME", false);
            prefsEditor.putBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_APP_RUNNING_FIRST_TIME", false);
            prefsEditor.apply();
            // Clears the default preferences file, not the first-run file, so the flags just
            // written survive.
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
            // Each cache wipe has its own try, so a failure on the external cache still lets the
            // internal wipe and the station database setup run.
            try {
                File external = getExternalCacheDir();
                if (external != null && external.isDirectory())
                    deleteRecursive(external);
            } catch (Exception ignored) {
            }
            try {
                File internal = getCacheDir();
                if (internal != null && internal.isDirectory())
                    deleteRecursive(internal);
            } catch (Exception ignored) {
            }
            initializeStationDatabase();
        }
    }

    private void initializeStationDatabase() {
        // creating the helper initializes the station database
        new StationDatabaseHelper(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // This file holds only the first-run flags.
        prefs = getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Shared location state is reset on every splash start, with locationFound cleared, before
        // MainActivity reads it.
        MyApplication.locationFound = false;
        MyApplication.currentLatitude = 90.0;
        MyApplication.currentLongitude = 0.0;
        logoView = (ImageView) findViewById(R.id.logo);
        progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressView = findViewById(R.id.progress_animation);
        progressAnimation = (AnimationDrawable) progressView.getBackground();
        progressAnimation.start();

        deleteDataOlderThanVersion42();

        Handler splashHandler = new Handler();
        // finish after startActivity takes the splash off the back stack, so pressing back from
        // MainActivity does not return here.
        splashHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final Intent activityIntent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(activityIntent);
                finish();
            }
        }, delayMillis);
    }

    /**
     * Deletes depth-first: children go before their directory. The first failed child delete stops
     * the walk and returns false, leaving that directory in place. Otherwise the result is that of
     * the final delete on the argument itself, so a cache directory passed in is removed along
     * with its contents. A null argument skips the directory branch but then throws at delete.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean state = false;
        if ((fileOrDirectory != null) && (fileOrDirectory.isDirectory())) {
            for (String child : fileOrDirectory.list()) {
                if (!(state = deleteRecursive(new File(fileOrDirectory, child)))) {
                    return state;
                }
            }
        }
        state = fileOrDirectory.delete();
        return state;
    }
}
