package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calretia.rootin.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest extends AppTestBase {
    private static final String RATE = "com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER";
    private static final String SHARE = "com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER";

    private static SharedPreferences counters() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_FILE_NAME", Context.MODE_PRIVATE);
    }

    private MainActivity main;

    /** One launch of the app; the prompt it shows, if any. */
    private AlertDialog launch() {
        ShadowDialog.reset();
        main = MapTest.startMain();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a prompt's button; the counter it leaves. */
    private static int press(AlertDialog dialog, int button, String counter) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return counters().getInt(counter, 0);
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void rateOnThe25thLaunchAndShareOnThe35th() {
        for (int n = 1; n < 25; n++) assertNull("launch " + n, launch());
        AlertDialog rate = launch();
        assertEquals("Rate Rootin", title(rate));
        // Later starts the rate count again.
        assertEquals(1, press(rate, DialogInterface.BUTTON_NEUTRAL, RATE));

        for (int n = 26; n < 35; n++) assertNull("launch " + n, launch());
        AlertDialog share = launch();
        assertEquals("Share Rootin", title(share));
        // No pins the share count at 100, where later launches hold it, leaving the rate count to go on.
        assertEquals(100, press(share, DialogInterface.BUTTON_NEGATIVE, SHARE));
        assertNull(launch());
        assertEquals(100, counters().getInt(SHARE, 0));
        assertEquals(12, counters().getInt(RATE, 0));
    }

    @Test
    public void promptButtonsSetTheirCounters() {
        // Rate pins its count at 100 and opens the store; No pins it too, and it stays there.
        counters().edit().putInt(RATE, 25).commit();
        assertEquals(100, press(launch(), DialogInterface.BUTTON_POSITIVE, RATE));
        assertEquals(Uri.parse("market://details?id=com.calretia.rootin"),
                shadowOf(main).getNextStartedActivity().getData());
        counters().edit().putInt(RATE, 25).commit();
        assertEquals(100, press(launch(), DialogInterface.BUTTON_NEGATIVE, RATE));
        assertNull(launch());
        assertEquals(100, counters().getInt(RATE, 0));

        // Share pins its count at 100 and opens the chooser; Later starts the count again.
        counters().edit().putInt(SHARE, 35).commit();
        assertEquals(100, press(launch(), DialogInterface.BUTTON_POSITIVE, SHARE));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        counters().edit().putInt(SHARE, 35).commit();
        assertEquals(1, press(launch(), DialogInterface.BUTTON_NEUTRAL, SHARE));
        assertNull(launch());
        assertEquals(2, counters().getInt(SHARE, 0));
    }
}
