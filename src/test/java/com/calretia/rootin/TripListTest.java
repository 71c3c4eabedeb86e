/*
 * Robolectric tests of the main screen's trip list, run against a local backend that tests stop
 * and restart to reach the error views. startMain goes through the splash screen. pick answers a
 * search request by handing back a result intent directly, without building the search screen, and
 * pickTime uses the app's own time picker. waitLoaded is the sync point after every action that
 * fetches: it waits for the progress view to leave VISIBLE, then idles the looper briefly. rows
 * flattens each shown row to "time ampm last-stop platform" so whole lists compare as strings.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Job 4: the trips of an origin and a time, the time controls, the error and no-results views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TripListTest extends AppTestBase {
    /** MainActivity as SplashActivity opens it. */
    static MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the looper a second so the work the splash screen schedules in that time runs
        // and starts the next screen.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // MainActivity is built from the intent the splash screen started, so it gets whatever
        // extras that intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the first-run guide
        return main;
    }

    /** Taps the view, answers the search screen it opens with the extra, and waits for the list to load. */
    static void pick(MainActivity main, int viewId, String extra, String station) {
        main.findViewById(viewId).performClick();
        // The intent the tap started serves as the request. It is answered with RESULT_OK and the
        // station under the given key, "origin" or "destination".
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(extra, station));
        waitLoaded(main);
    }

    /** Sets the query time with the app's time picker. */
    static void pickTime(MainActivity main, int hour, int minute) {
        main.findViewById(R.id.query_time_container).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button is what hands the updated time to the app's listener; updateTime
        // alone does not.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded(main);
    }

    static void waitLoaded(MainActivity main) {
        Device.waitUntil(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
        // The extra 100 ms lets work posted after loading run before the caller reads any views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The rows shown: "departure time am/pm last stop platform". */
    static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.stop_time_list);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read. The tall h1400dp qualifier gives room for every row in
        // a window such as the nine rows of DADAR_AT_10.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.departure_time) + " " + text(row, R.id.departure_time_ampm) + " "
                    + text(row, R.id.last_stop_name) + " " + text(row, R.id.platform_number));
        }
        return rows;
    }

    static String queryTime(MainActivity main) {
        return text(main.getWindow().getDecorView(), R.id.query_time) + " " + text(main.getWindow().getDecorView(), R.id.query_time_ampm);
    }

    /**
     * For 10:00, the shown window runs 9:30 to 12:00, half an hour before to two hours after, as
     * in the windows noted below. So 9:32 is the first row and 11:32 the last.
     */
    static final List<String> DADAR_AT_10 = Arrays.asList("9:32 AM Kalyan 5", "10:08 AM Churchgate 2",
            "10:17 AM Virar 1", "10:17 AM CSMT 6", "10:32 AM Kalyan 5", "11:08 AM Churchgate 2",
            "11:17 AM Virar 1", "11:17 AM CSMT 6", "11:32 AM Kalyan 5");

    @Test
    public void originAndTimeShowTheTimetablesTrips() {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startMain();
            pick(main, R.id.origin_hint, "origin", "Dadar");
            assertEquals("Dadar", text(main.getWindow().getDecorView(), R.id.origin_text));
            pickTime(main, 10, 0);
            assertEquals(View.VISIBLE, main.findViewById(R.id.stop_time_list).getVisibility());
            assertEquals(DADAR_AT_10, rows(main));

            // One minus step moves 10:00 to 9:45.
            main.findViewById(R.id.query_time_minus).performClick();
            waitLoaded(main);
            assertEquals("9:45 AM", queryTime(main));
            assertEquals("9:17 AM Virar 1", rows(main).get(0)); // window 9:15 to 11:45
            assertEquals("11:32 AM Kalyan 5", rows(main).get(rows(main).size() - 1));

            // Two plus steps take 9:45 to 10:15. A single wait after both clicks is enough.
            main.findViewById(R.id.query_time_plus).performClick();
            main.findViewById(R.id.query_time_plus).performClick();
            waitLoaded(main);
            assertEquals("10:15 AM", queryTime(main));
            assertEquals("10:08 AM Churchgate 2", rows(main).get(0)); // window 9:45 to 12:15
            assertEquals("12:08 PM Churchgate 2", rows(main).get(rows(main).size() - 1));

            // With the backend down, the next fetch must fail into the error view. Refresh then
            // reloads once the backend is back up.
            backend.stop();
            pickTime(main, 10, 0);
            assertEquals(View.VISIBLE, main.findViewById(R.id.progress_error).getVisibility());
            backend = Device.startBackend();
            main.findViewById(R.id.refresh_icon).performClick();
            waitLoaded(main);
            assertEquals(DADAR_AT_10, rows(main));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void serverDownShowsNetworkErrorAndRetryLoadsOnceUp() {
        // No backend has been started yet, so the first fetch fails with the network error texts.
        MainActivity main = startMain();
        pick(main, R.id.origin_hint, "origin", "Dadar");
        pickTime(main, 10, 0);
        View error = main.findViewById(R.id.progress_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(main.getString(R.string.error_title_network), text(main.getWindow().getDecorView(), R.id.progress_error_title));
        assertEquals(main.getString(R.string.error_message_network), text(main.getWindow().getDecorView(), R.id.progress_error_message));
        BackendServer backend = Device.startBackend();
        try {
            ((ViewGroup) ((ViewGroup) error).getChildAt(0)).getChildAt(2).performClick(); // Retry
            waitLoaded(main);
            assertEquals(View.INVISIBLE, error.getVisibility());
            assertEquals(DADAR_AT_10, rows(main));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void stopWithNoTripsInTheWindowShowsNoResults() {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startMain();
            pick(main, R.id.origin_hint, "origin", "Airoli");
            pickTime(main, 2, 0);
            assertEquals(View.VISIBLE, main.findViewById(R.id.no_results_found).getVisibility());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.stop_time_list).getVisibility());
            pickTime(main, 6, 0); // the same stop has trips later
            assertEquals(View.INVISIBLE, main.findViewById(R.id.no_results_found).getVisibility());
            assertEquals("6:06 AM Vashi 1", rows(main).get(0));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void destinationKeepsTripsGoingThereAndClearShowsAllWithoutRequest() {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startMain();
            pick(main, R.id.origin_hint, "origin", "Dadar");
            pickTime(main, 10, 0);
            // Only trips that pass Andheri are kept, here the two Virar trips.
            pick(main, R.id.destination_hint_last_stop, "destination", "Andheri");
            assertEquals(Arrays.asList("10:17 AM Virar 1", "11:17 AM Virar 1"), rows(main));
            pick(main, R.id.destination_text, "destination", "Dadar"); // the origin itself lies ahead on none
            assertEquals(View.VISIBLE, main.findViewById(R.id.no_results_found).getVisibility());

            // The backend is stopped before clearing, so the full list appearing with no progress
            // shows that clearing the destination makes no request.
            backend.stop();
            main.findViewById(R.id.destination_clear).performClick();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, main.findViewById(R.id.stop_time_list).getVisibility());
            assertEquals(View.INVISIBLE, main.findViewById(R.id.progress).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.destination_hint_last_stop).getVisibility());
            assertEquals(DADAR_AT_10, rows(main));
        } finally {
            backend.stop();
        }
    }
}
