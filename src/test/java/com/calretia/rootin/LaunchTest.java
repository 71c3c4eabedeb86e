/*
 * Launches the app from its splash screen and checks the handoff to the main screen and the
 * station data. The main looper is idled 900 ms and then 100 ms more, which pins the MainActivity
 * launch to the one-second mark. The main screen is then built from that intent, and every name in
 * the bundled railway_stations table is read and compared with the station lists held in
 * MyApplication.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.SplashActivity;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.database.StationDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {
    @Test
    public void splashOpensMainAfterOneSecondWithEveryShippedStation() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((AnimationDrawable) splash.findViewById(R.id.progress_animation).getBackground()).isRunning());
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Robolectric.buildActivity(MainActivity.class, next).setup();

        List<String> shipped = new ArrayList<>();
        SQLiteDatabase db = new StationDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.query("railway_stations", new String[] {"name"}, null, null, null, null, null);
        while (cursor.moveToNext()) shipped.add(cursor.getString(0));
        cursor.close();
        // Requiring more than one row keeps an empty or single-row table from passing the equality
        // checks below.
        assertTrue(shipped.size() > 1);
        // List equality also checks order, so the app's names must follow the table's row order as
        // the query returns it.
        assertEquals(shipped, MyApplication.stationNames);
        assertEquals(shipped.size(), MyApplication.stationStopIds.size());
    }
}
