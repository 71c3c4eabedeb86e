/*
 * Walks the app's first-run guide screens and checks when they appear. walk builds each guide
 * activity from the intent the page before it started. It renders the page onto a white bitmap to
 * check the spotlight and the dimmed corner, checks that Back leaves it open and a tap on its
 * container finishes it, and returns the next intent, so calls chain page by page.
 * loadTripsFromAFix posts a check-in to the test backend and feeds a location so the main screen's
 * trip list loads, which is what brings up page 4. A second launch within the same test shows no
 * page 1, so the order of launches matters.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.howtouse.*;
import com.calretia.rootin.models.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidesTest extends AppTestBase {
    /**
     * Opens the guide the intent names and draws it over a white screen: its spotlight at (x, y) (mdpi, dp = px;
     * negative from the right or bottom edge) stays white, the rest is dimmed. Back is ignored; a tap gives the next.
     */
    private static Intent walk(Intent intent, Class<? extends Activity> type, int x, int y) {
        // Checking the component first makes a guide that opens the wrong page fail here, with a
        // clear message, rather than on a pixel check.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(type, intent).setup().get();
        View decor = guide.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a negative offset counts from the
        // real edge; e.g. with a width of 320, x = -10 reads column 310.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Painting white first makes an undimmed spotlight pixel read back as exactly Color.WHITE,
        // while dimmed pixels come out as 0x333333.
        screen.eraseColor(Color.WHITE);
        decor.draw(new Canvas(screen));
        assertEquals(type.getSimpleName(), Color.WHITE,
                screen.getPixel(x < 0 ? screen.getWidth() + x : x, y < 0 ? screen.getHeight() + y : y));
        // Pixel (5, 5) is in the top-left corner, away from every spotlight point these tests use,
        // so it samples the dimmed layer.
        assertEquals(type.getSimpleName(), Color.rgb(0x33, 0x33, 0x33), screen.getPixel(5, 5));

        // onBackPressed is called directly, and the activity must still not be finishing, so a
        // guide page cannot be skipped with Back.
        guide.onBackPressed();
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.container).performClick();
        assertTrue(guide.isFinishing());
        // A null result means the page finished without starting anything, which is how the last
        // page of each walk is checked.
        return shadowOf(guide).getNextStartedActivity();
    }

    /**
     * A fix at Bandra: the main screen takes it as origin and loads its trips for now, among them one a passenger has
     * just checked in to at its first stop, which is live and so ahead of Bandra at any hour.
     */
    private static void loadTripsFromAFix(MainActivity main) throws Exception {
        // The trip comes from the backend's 10:00 listing for stop 4; its first stop's index in
        // the app's station lists supplies the check-in coordinates.
        Trip trip = Device.fetchTrips(4, Device.todayAt(10, 0)).get(0);
        int first = MyApplication.stationStopIds.indexOf(trip.stopIdList.get(0));
        // Both timestamps in the body use the current epoch seconds, so the check-in counts as
        // just made.
        long now = System.currentTimeMillis() / 1000;
        String body = "[{\"curr_timestamp\": " + now + ", \"checkin_list\": [{\"trip_id\": " + trip.tripId
                + ", \"lat\": " + MyApplication.stationLatitudes.get(first) + ", \"lon\": "
                + MyApplication.stationLongitudes.get(first) + ", \"timestamp\": " + now + "}]}]";
        HttpURLConnection post = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.checkin_query)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // A 200 response confirms the backend took the check-in before the fix makes the main
        // screen ask for trips.
        assertEquals(200, post.getResponseCode());
        Device.feedLocation(19.0544, 72.8402);
        // The wait ends when the list becomes visible, or after 10000 ms; page 4 is expected to
        // have been started by then.
        Device.waitUntil(() -> main.findViewById(R.id.stop_time_list).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void freshInstallGuideReturnsToMainAndTheFirstListOpensGuide4() throws Exception {
        Device.setLocationOn(false);
        MainActivity main = MapTest.startMain();
        Intent next = walk(MapTest.started(main, MainActivityGuide1.class), MainActivityGuide1.class, 120, 88);
        next = walk(next, MainActivityGuide2.class, 120, 128);
        next = walk(next, MainActivityGuide3.class, -10, 10);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP on the last page's intent brings back the existing main screen
        // instead of stacking a new one over the guide pages.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Seen once, the guide shows no more; the first loaded list opens page 4, the next list not.
        BackendServer backend = Device.startBackend();
        try {
            Device.setLocationOn(true);
            MainActivity second = MapTest.startMain();
            // started drains everything this launch opened, so a null means page 1 was not among
            // them.
            assertNull(MapTest.started(second, MainActivityGuide1.class));
            loadTripsFromAFix(second);
            // Page 4's spotlight sits near the right edge at y 224, and its tap starts nothing
            // further.
            assertNull(walk(MapTest.started(second, MainActivityGuide4.class), MainActivityGuide4.class, -10, 224));
            second.findViewById(R.id.refresh_icon).performClick();
            Device.waitUntil(() -> second.findViewById(R.id.stop_time_list).getVisibility() == View.VISIBLE, 10000);
            // After a refresh the list shows again, but no second page 4 is started.
            assertNull(MapTest.started(second, MainActivityGuide4.class));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void listLoadedDuringTheGuideLeadsFromPage3ToPage4() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            Device.setLocationOn(true);
            MainActivity main = MapTest.startMain();
            Intent guide = MapTest.started(main, MainActivityGuide1.class);
            loadTripsFromAFix(main);
            // Page 4 waits for the guide, shown over the list.
            assertNull(MapTest.started(main, MainActivityGuide4.class));

            // The three pages are walked innermost first; with the list already loaded, page 3's
            // tap now starts page 4 instead of returning to the main screen as in the
            // fresh-install test.
            Intent next = walk(walk(walk(guide, MainActivityGuide1.class, 120, 88), MainActivityGuide2.class, 120, 128),
                    MainActivityGuide3.class, -10, 10);
            assertNull(walk(next, MainActivityGuide4.class, -10, 224));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void checkinGuideWalksThreePages() {
        // The check-in guide is started directly from an intent rather than through the screen
        // that would normally open it.
        Intent next = walk(new Intent(RuntimeEnvironment.getApplication(), CheckinActivityGuide1.class),
                CheckinActivityGuide1.class, 80, 72);
        next = walk(next, CheckinActivityGuide2.class, 160, -50);
        assertNull(walk(next, CheckinActivityGuide3.class, -10, 10));
        // The default of true makes this assertion fail if the key was never written, so it passes
        // only once the guide has stored false.
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", 0)
                .getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_CHECKIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME",
                        true));
    }
}
