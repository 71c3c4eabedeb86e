/*
 * Robolectric tests that drive the origin search screen from the main screen and check what the
 * main screen gets back. openFrom taps a main-screen view, checks which screen it starts, pauses
 * and stops the main controller, and builds the search screen from that request intent. returnTo
 * then restarts the main screen, delivers the finished search screen's result code and intent, and
 * resumes it, so the two helpers are used as a pair. The other helpers type into the field, wait
 * for the filtered list, read recent rows or pick a station. The tests cover filtering,
 * recent-origin order, the nearest station from a location fix, and back navigation through a
 * shadowed NavUtils.
 */
package com.calretia.rootin;

import static com.calretia.rootin.OriginFromLocationTest.nextStarted;
import static com.calretia.rootin.OriginFromLocationTest.shown;
import static com.calretia.rootin.OriginFromLocationTest.startApp;
import static com.calretia.rootin.OriginFromLocationTest.startAppAtBandra;
import static com.calretia.rootin.OriginFromLocationTest.text;
import static com.calretia.rootin.OriginFromLocationTest.tripsShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.OriginSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OriginSearchTest extends AppTestBase {

    /**
     * Up to a parent in the same task as the device's activity manager does it (Robolectric's does nothing): the
     * screen ends, and the up intent goes on to the parent.
     */
    @Implements(NavUtils.class)
    public static class DeviceNavigateUp {
        static Intent upIntent;

        @Implementation
        protected static void navigateUpTo(Activity activity, Intent intent) {
            // The intent is recorded before finishing, so the test can check which parent it
            // names. Finishing is what lets returnTo's isFinishing check pass.
            upIntent = intent;
            activity.finish();
        }
    }

    /** Types the text into the search field a character at a time. */
    static void type(Activity search, int field, String text) {
        EditText input = search.findViewById(field);
        // Appending one character at a time fires the field's text watchers once per character, as
        // typing would, rather than once for a whole setText.
        for (char c : text.toCharArray()) input.append(String.valueOf(c));
    }

    /** The result rows once the filter has published the given number of rows. */
    static ListView listShowing(Activity search, int rows) {
        ListView list = search.findViewById(R.id.stop_list_view);
        // The filter publishes rows and the ListView lays them out as two separate steps, so both
        // counts must reach rows. A count that is never reached ends the wait at the 5000 bound.
        Device.waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows, 5000);
        return list;
    }

    static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    static List<String> recentRows(Activity search) {
        LinearLayout recent = search.findViewById(R.id.recent_stops);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recent.getChildCount(); i++) names.add(rowText(recent.getChildAt(i)));
        // The no-recent view must be shown exactly when there are no rows, so every caller of
        // recentRows also checks that rule.
        assertEquals(names.isEmpty(), shown(search, R.id.no_recent_stops));
        return names;
    }

    /** Taps the view on the main screen and opens the search screen it starts, the main screen going behind it. */
    static <T extends Activity> T openFrom(ActivityController<MainActivity> main, int view, Class<T> screen) {
        main.get().findViewById(view).performClick();
        Intent request = nextStarted(main.get());
        assertEquals(screen.getName(), request.getComponent().getClassName());
        // The main screen is moved to stopped, as when a screen covers it, so that returnTo can
        // restart it from that state.
        main.pause().stop();
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** Brings the main screen back with the ended search screen's result, as the device does. */
    static void returnTo(ActivityController<MainActivity> main, Activity search) {
        assertTrue(search.isFinishing());
        main.restart();
        // The result arrives between restart and resume, the order in which the device calls
        // onActivityResult. The search screen's own intent stands as the request it answers.
        shadowOf(main.get()).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        main.resume();
    }

    /** Picks the station on the search screen, by its recent row if it has one, else by typing it; gives the result. */
    static String pick(Activity search, int field, String station) {
        LinearLayout recent = search.findViewById(R.id.recent_stops);
        View row = null;
        for (int i = 0; i < recent.getChildCount(); i++)
            if (rowText(recent.getChildAt(i)).equals(station)) row = recent.getChildAt(i);
        if (row == null) {
            type(search, field, station);
            // Typing the full name must narrow the list to exactly one row, or listShowing keeps
            // waiting until its bound.
            row = listShowing(search, 1).getChildAt(0);
        }
        row.performClick();
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The extra's key tells origin from destination, so the same helper serves both search
        // screens.
        return result.getStringExtra(result.hasExtra("origin") ? "origin" : "destination");
    }

    @Test
    public void typingFiltersStationsAndTappedRowBecomesOriginWithItsTrips() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            Device.setLocationOn(true);
            ActivityController<MainActivity> main = startApp();
            OriginSearchActivity search = openFrom(main, R.id.origin_hint, OriginSearchActivity.class);
            type(search, R.id.origin_text, "B");
            // "B" matches four stations, with Bandra as the first row.
            assertEquals("Bandra", rowText(listShowing(search, 4).getChildAt(0)));
            assertTrue(shown(search, R.id.stop_list_container) && !shown(search, R.id.stop_selection_container));
            ((EditText) search.findViewById(R.id.origin_text)).setText("");
            assertTrue(shown(search, R.id.stop_selection_container) && !shown(search, R.id.stop_list_container));

            type(search, R.id.origin_text, "Bor");
            ListView list = listShowing(search, 1);
            assertEquals("Borivali", rowText(list.getChildAt(0)));
            // The time is taken in epoch seconds just before the tap that sets the origin, and is
            // handed on with 6 to assertTripsLoadedFor.
            long now = System.currentTimeMillis() / 1000;
            list.getChildAt(0).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            returnTo(main, search);
            assertEquals("Borivali", text(main.get(), R.id.origin_text));
            OriginFromLocationTest.assertTripsLoadedFor(main.get(), 6, now);
        } finally {
            backend.stop();
        }
    }

    @Test
    public void recentOriginsAreShownMostRecentFirstAndCanBeTapped() {
        Device.setLocationOn(false);
        ActivityController<MainActivity> main = startApp();
        for (String station : new String[] {"Dadar", "Thane", "Kurla", "Dadar", "Vashi"}) {
            // Once an origin is set, the main screen shows origin_text instead of origin_hint, so
            // the view to tap follows whichever one is shown.
            Activity search = openFrom(main, shown(main.get(), R.id.origin_text) ? R.id.origin_text : R.id.origin_hint,
                    OriginSearchActivity.class);
            assertEquals(station, pick(search, R.id.origin_text, station));
            returnTo(main, search);
            assertEquals(station, text(main.get(), R.id.origin_text));
        }
        Activity search = openFrom(main, R.id.origin_text, OriginSearchActivity.class);
        // Trace: Dadar; Thane,Dadar; Kurla,Thane,Dadar; picking Dadar again moves it first, giving
        // Dadar,Kurla,Thane; Vashi then drops Thane, giving Vashi,Dadar,Kurla.
        assertEquals(Arrays.asList("Vashi", "Dadar", "Kurla"), recentRows(search));
        ((LinearLayout) search.findViewById(R.id.recent_stops)).getChildAt(2).performClick();
        returnTo(main, search);
        assertEquals("Kurla", text(main.get(), R.id.origin_text));
    }

    @Test
    public void nearestStationFromFixIsShownAndTappable() {
        Device.setLocationOn(true);
        ActivityController<MainActivity> main = startApp();
        OriginSearchActivity search = openFrom(main, R.id.origin_hint, OriginSearchActivity.class);
        // Before any fix arrives, the fetching text is shown in place of a station.
        assertEquals(search.getString(R.string.origin_search_activity_nearest_stop_fetching),
                text(search, R.id.nearest_stop_fetching));
        Device.feedLocation(19.1850, 72.9700); // by Thane
        assertTrue(shown(search, R.id.nearest_stop) && !shown(search, R.id.nearest_stop_fetching));
        search.findViewById(R.id.nearest_stop).performClick();
        returnTo(main, search);
        assertEquals("Thane", text(main.get(), R.id.origin_text));

        Device.setLocationOn(false);
        search = openFrom(main, R.id.origin_text, OriginSearchActivity.class);
        // Choosing the nearest stop also records it as a recent origin. With location off, the
        // fetching view shows the not-enabled text instead.
        assertEquals(Arrays.asList("Thane"), recentRows(search));
        assertEquals(search.getString(R.string.origin_search_activity_location_not_enabled),
                text(search, R.id.nearest_stop_fetching));
    }

    @Test
    @Config(shadows = DeviceNavigateUp.class)
    public void backClearsSearchThenReturnsToMainAsItWas() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            ActivityController<MainActivity> main = startAppAtBandra();
            int tripCount = tripsShown(main.get());
            OriginSearchActivity search = openFrom(main, R.id.origin_text, OriginSearchActivity.class);
            type(search, R.id.origin_text, "K");
            listShowing(search, 2);

            // The first back only clears a non-empty query and keeps the screen open.
            search.onBackPressed();
            assertEquals("", text(search, R.id.origin_text));
            assertTrue(shown(search, R.id.stop_selection_container) && !shown(search, R.id.stop_list_container));
            assertTrue(!search.isFinishing());

            // The second back goes up to MainActivity through NavUtils, which the shadow turns
            // into finish, leaving RESULT_CANCELED.
            search.onBackPressed();
            assertEquals(MainActivity.class.getName(), DeviceNavigateUp.upIntent.getComponent().getClassName());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
            returnTo(main, search);
            assertEquals("Bandra", text(main.get(), R.id.origin_text));
            // A cancelled search must leave the main screen as it was: no progress shown and the
            // same trip count, so no reload took place.
            assertTrue(!shown(main.get(), R.id.progress));
            assertEquals(tripCount, tripsShown(main.get()));
        } finally {
            backend.stop();
        }
    }
}
