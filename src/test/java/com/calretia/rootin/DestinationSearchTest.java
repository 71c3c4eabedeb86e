package com.calretia.rootin;

import static com.calretia.rootin.OriginFromLocationTest.nextStarted;
import static com.calretia.rootin.OriginFromLocationTest.shown;
import static com.calretia.rootin.OriginFromLocationTest.startApp;
import static com.calretia.rootin.OriginFromLocationTest.startAppAtBandra;
import static com.calretia.rootin.OriginFromLocationTest.text;
import static com.calretia.rootin.OriginFromLocationTest.tripsShown;
import static com.calretia.rootin.OriginSearchTest.listShowing;
import static com.calretia.rootin.OriginSearchTest.openFrom;
import static com.calretia.rootin.OriginSearchTest.pick;
import static com.calretia.rootin.OriginSearchTest.recentRows;
import static com.calretia.rootin.OriginSearchTest.returnTo;
import static com.calretia.rootin.OriginSearchTest.rowText;
import static com.calretia.rootin.OriginSearchTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calretia.rootin.activities.DestinationSearchActivity;
import com.calretia.rootin.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DestinationSearchTest extends AppTestBase {

    /**
     * Picks which view to tap to reopen the search: the hint while no destination is set, and the
     * destination text once one is shown. The recent-destinations loop relies on this from its
     * second pass.
     */
    private static int destinationView(ActivityController<MainActivity> main) {
        return shown(main.get(), R.id.destination_text) ? R.id.destination_text : R.id.destination_hint_last_stop;
    }

    @Test
    public void destinationBeforeOriginGivesSetOriginToast() {
        // With location off, the app has no origin to start from.
        Device.setLocationOn(false);
        MainActivity main = startApp().get();
        main.findViewById(R.id.destination_hint_last_stop).performClick();
        assertEquals(main.getString(R.string.set_origin_toast_message), ShadowToast.getTextOfLatestToast());
        // The tap only shows the toast; no activity is started.
        assertNull(nextStarted(main));
    }

    @Test
    public void typingFiltersStationsAndTappedRowBecomesDestination() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            ActivityController<MainActivity> main = startAppAtBandra();
            DestinationSearchActivity search = openFrom(main, R.id.destination_hint_last_stop, DestinationSearchActivity.class);
            // Typing D is expected to list three stations, Dadar first, with the list replacing
            // the station selection.
            type(search, R.id.destination_text, "D");
            assertEquals("Dadar", rowText(listShowing(search, 3).getChildAt(0)));
            assertTrue(shown(search, R.id.stop_list_container) && !shown(search, R.id.stop_selection_container));
            ((EditText) search.findViewById(R.id.destination_text)).setText("");
            // Emptying the field brings the selection back and hides the list.
            assertTrue(shown(search, R.id.stop_selection_container) && !shown(search, R.id.stop_list_container));

            ((EditText) search.findViewById(R.id.destination_text)).setText("Vir"); // pasted in one step
            // Vir matches one station.
            listShowing(search, 1);
            assertTrue(shown(search, R.id.stop_list_container) && !shown(search, R.id.stop_selection_container));
            listShowing(search, 1).getChildAt(0).performClick();
            // Tapping the row finishes the search with RESULT_OK, and returnTo hands that result
            // to main. Main shows the station with a clear button in place of the hint and keeps
            // Bandra as the origin.
            assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
            returnTo(main, search);
            assertEquals("Virar", text(main.get(), R.id.destination_text));
            assertTrue(shown(main.get(), R.id.destination_clear) && !shown(main.get(), R.id.destination_hint_last_stop));
            assertEquals("Bandra", text(main.get(), R.id.origin_text));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void recentDestinationsAreShownMostRecentFirstAndCanBeTapped() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            ActivityController<MainActivity> main = startAppAtBandra();
            for (String station : new String[] {"Andheri", "Vashi", "Andheri", "Panvel", "Kalyan"}) {
                Activity search = openFrom(main, destinationView(main), DestinationSearchActivity.class);
                assertEquals(station, pick(search, R.id.destination_text, station));
                returnTo(main, search);
                assertEquals(station, text(main.get(), R.id.destination_text));
            }
            Activity search = openFrom(main, destinationView(main), DestinationSearchActivity.class);
            // Recent destinations are expected most recent first, with a repeat listed once and
            // three rows shown. The picks Andheri, Vashi, Andheri, Panvel, Kalyan give Kalyan,
            // Panvel, Andheri, so Vashi is left out. Row 1, Panvel, is tapped next and becomes the
            // destination.
            assertEquals(Arrays.asList("Kalyan", "Panvel", "Andheri"), recentRows(search));
            ((LinearLayout) search.findViewById(R.id.recent_stops)).getChildAt(1).performClick();
            returnTo(main, search);
            assertEquals("Panvel", text(main.get(), R.id.destination_text));
        } finally {
            backend.stop();
        }
    }

    /**
     * The DeviceNavigateUp shadow records the up intent, so the test can check where the second
     * back goes.
     */
    @Test
    @Config(shadows = OriginSearchTest.DeviceNavigateUp.class)
    public void backClearsSearchThenReturnsToMainAsItWas() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            ActivityController<MainActivity> main = startAppAtBandra();
            // The trip count is kept to show that main is unchanged after the cancelled search.
            int tripCount = tripsShown(main.get());
            DestinationSearchActivity search = openFrom(main, R.id.destination_hint_last_stop, DestinationSearchActivity.class);
            type(search, R.id.destination_text, "Th");
            listShowing(search, 1);

            // The first back only clears the typed text and returns to station selection, leaving
            // the screen open.
            search.onBackPressed();
            assertEquals("", text(search, R.id.destination_text));
            assertTrue(shown(search, R.id.stop_selection_container) && !shown(search, R.id.stop_list_container));
            assertTrue(!search.isFinishing());

            // The second back navigates up to MainActivity with RESULT_CANCELED. Main then still
            // shows the hint, no progress view and the same number of trips.
            search.onBackPressed();
            assertEquals(MainActivity.class.getName(), OriginSearchTest.DeviceNavigateUp.upIntent.getComponent().getClassName());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
            returnTo(main, search);
            assertTrue(shown(main.get(), R.id.destination_hint_last_stop) && !shown(main.get(), R.id.destination_clear));
            assertTrue(!shown(main.get(), R.id.progress));
            assertEquals(tripCount, tripsShown(main.get()));
        } finally {
            backend.stop();
        }
    }
}
