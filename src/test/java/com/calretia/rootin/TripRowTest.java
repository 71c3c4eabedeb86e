/*
 * Robolectric tests of one trip row in the trip list, after picking Dadar as the origin and a
 * 10:00 time: a tap expands the row, the test reads its stop list, line name and colour, and a
 * second tap collapses it. row() fetches the bound view for an adapter position. expand() clicks
 * it, then waitStops() polls until the stop list has either loaded or shown its retry button, and
 * stops() flattens the loaded list into the strings of WR_DOWN_FROM_10. checkIn() posts a check-in
 * point to the backend so the last-seen stop changes. lastSeen() collapses and re-expands a row so
 * its stop list is built again after each check-in.
 */
package com.calretia.rootin;

import static com.calretia.rootin.TripListTest.pick;
import static com.calretia.rootin.TripListTest.pickTime;
import static com.calretia.rootin.TripListTest.startMain;
import static com.calretia.rootin.TripListTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.calretia.rootin.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** Job 6: a trip row expands to its stops, line name and last-seen stop, and collapses again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TripRowTest extends AppTestBase {
    /**
     * Expected stop list of the down trip leaving Churchgate at 10:00, in the form stops() builds:
     * departure time, AM/PM marker and stop name, joined by single spaces. The expand test and the
     * retry test both compare against it.
     */
    static final List<String> WR_DOWN_FROM_10 = Arrays.asList("10:00 AM Churchgate", "10:08 AM Mumbai Central",
            "10:17 AM Dadar", "10:24 AM Bandra", "10:35 AM Andheri", "10:53 AM Borivali", "11:15 AM Vasai Road",
            "11:25 AM Virar");

    /**
     * RecyclerView gives null for a position that has no bound holder, so a row that was never
     * laid out ends here in a NullPointerException rather than in a failed assertion.
     */
    static View row(MainActivity main, int position) {
        return ((RecyclerView) main.findViewById(R.id.stop_time_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the children of the row's stop_list in display order, so the result can be compared
     * with WR_DOWN_FROM_10 including its order. An empty stop_list gives an empty list.
     */
    static List<String> stops(View row) {
        ViewGroup list = row.findViewById(R.id.stop_list);
        List<String> stops = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            stops.add(text(list.getChildAt(i), R.id.departure_time) + " " + text(list.getChildAt(i), R.id.departure_time_ampm)
                    + " " + text(list.getChildAt(i), R.id.stop_name));
        return stops;
    }

    /** Taps the row and waits until its stop list has loaded or failed. */
    static void expand(View row) {
        row.findViewById(R.id.main_view).performClick();
        waitStops(row);
    }

    static void waitStops(View row) {
        // Either outcome ends the wait: a hidden progress container means the stops loaded, and a
        // visible retry button means the load failed. This is why the failure test can use
        // expand() too.
        Device.waitUntil(() -> row.findViewById(R.id.progress_container).getVisibility() == View.GONE
                || row.findViewById(R.id.progress_retry_button).getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void tapShowsTheTripsStopsInOrderAndSecondTapCollapses() {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startMain();
            pick(main, R.id.origin_hint, "origin", "Dadar");
            pickTime(main, 10, 0);
            // Position 2 is the third row of the list for Dadar from 10:00. The collapsed row
            // already names its last stop, Virar, before any stop list is loaded.
            View row = row(main, 2);
            assertEquals("Virar", text(row, R.id.last_stop_name));
            expand(row);
            assertEquals(View.VISIBLE, row.findViewById(R.id.detail_info_bar).getVisibility());
            assertEquals("Western line", text(row, R.id.line_full_name));
            // The line name is checked for colour as well as text, by comparing the red_500
            // resource with the text view's current colour.
            assertEquals(main.getResources().getColor(R.color.red_500), ((android.widget.TextView) row.findViewById(R.id.line_full_name)).getCurrentTextColor());
            assertEquals(WR_DOWN_FROM_10, stops(row));
            assertEquals(View.GONE, row.findViewById(R.id.last_seen).getVisibility()); // not live

            // A second tap on the same main_view collapses the row: the detail bar container hides
            // and the stop list is emptied. A later expand therefore has to build the stops again,
            // which lastSeen relies on.
            row.findViewById(R.id.main_view).performClick();
            assertEquals(View.GONE, row.findViewById(R.id.detail_info_bar_container).getVisibility());
            assertEquals(0, ((ViewGroup) row.findViewById(R.id.stop_list)).getChildCount());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void failedStopListShowsLoadingFailedAndRetryLoadsIt() {
        BackendServer backend = Device.startBackend();
        MainActivity main = startMain();
        pick(main, R.id.origin_hint, "origin", "Dadar");
        pickTime(main, 10, 0);
        // Stopping the backend after the trip list has loaded but before the row is expanded makes
        // only the stop list request fail.
        backend.stop();
        View row = row(main, 2);
        expand(row);
        // On failure the row shows the loading_failed text and a retry button, and keeps the
        // detail bar hidden.
        assertEquals(main.getString(R.string.loading_failed), text(row, R.id.progress_message));
        assertEquals(View.GONE, row.findViewById(R.id.detail_info_bar).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_retry_button).getVisibility());

        // A fresh backend lets the retry succeed. waitStops is needed because the retry is waited
        // out through the same progress views as the first tap.
        backend = Device.startBackend();
        try {
            row.findViewById(R.id.progress_retry_button).performClick();
            waitStops(row);
            assertEquals(View.VISIBLE, row.findViewById(R.id.detail_info_bar).getVisibility());
            assertEquals(WR_DOWN_FROM_10, stops(row));
        } finally {
            backend.stop();
        }
    }

    /** Another passenger's check-in point on a trip, stamped the given seconds after now. */
    static void checkIn(MainActivity main, long tripId, double lat, double lon, long ahead) throws Exception {
        // Times are epoch seconds. The point is stamped now + ahead while the batch's
        // curr_timestamp is now, so Timetable.checkin shifts it by server time minus
        // curr_timestamp and the ahead seconds remain. For example, ahead 900 gives a point 15
        // minutes after the server clock.
        long now = System.currentTimeMillis() / 1000;
        String point = "{\"user_id\":\"u\",\"trip_id\":" + tripId + ",\"lat\":" + lat + ",\"lon\":" + lon
                + ",\"timestamp\":\"" + (now + ahead) + "\"}";
        HttpURLConnection post = (HttpURLConnection) new URL(main.getString(R.string.checkin_query)).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("[{\"curr_timestamp\":\"" + now + "\",\"checkin_list\":[" + point + "]}]").getBytes(StandardCharsets.UTF_8));
        }
        // The backend replies 400 to a body it cannot read and 404 when it has no answer, so this
        // check fails the test on either.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Collapses the expanded row, expands it again and reads last_seen_at. It returns null when
     * the row keeps last_seen hidden.
     */
    static String lastSeen(View row) {
        row.findViewById(R.id.main_view).performClick(); // collapse
        expand(row);
        return row.findViewById(R.id.last_seen).getVisibility() == View.VISIBLE ? text(row, R.id.last_seen_at) : null;
    }

    @Test
    public void lastSeenIsTheLastStopTheTrainLeftByTheServerClock() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startMain();
            // Today's 10:00 Churchgate - Virar slow (trip id: epoch day, line 0, down, run 5), seen between
            // Bandra and Andheri now: its live times follow the point, so it leaves Dadar about 12 min ago.
            long tripId = LocalDate.now().toEpochDay() * 10000 + 5;
            checkIn(main, tripId, 19.087, 72.8437, 0);
            pick(main, R.id.origin_hint, "origin", "Dadar");
            // The live trip is taken to be the row with a visible delay_message. If several rows
            // show one, the loop keeps the last.
            RecyclerView list = main.findViewById(R.id.stop_time_list);
            View live = null;
            for (int i = 0; i < list.getChildCount(); i++)
                if (list.getChildAt(i).findViewById(R.id.delay_message).getVisibility() == View.VISIBLE)
                    live = list.getChildAt(i);
            expand(live);
            assertEquals(View.VISIBLE, live.findViewById(R.id.last_seen).getVisibility());
            assertEquals("Bandra", text(live, R.id.last_seen_at));

            // A point stamped 15 min ahead: Bandra's live departure lies ahead of the server clock, Dadar's
            // only just, so the last stop already left is Mumbai Central.
            checkIn(main, tripId, 19.087, 72.8437, 900);
            // Same place as the first point but 900 s later, so the newest point's delay is 900 s
            // larger and every live departure moves 15 minutes later.
            assertEquals("Mumbai Central", lastSeen(live));

            checkIn(main, tripId, 19.4559, 72.8114, 1800); // at Virar: every stop passed
            assertEquals("Virar", lastSeen(live));

            // 40 min ahead: even Churchgate's live departure lies ahead of the server clock, so the first stop.
            checkIn(main, tripId, 19.087, 72.8437, 2400);
            assertEquals("Churchgate", lastSeen(live));

            // A reply the backend never gives: the train not yet at its first stop.
            JSONObject stops = CheckInFromRowTest.backendStops((int) tripId);
            for (int i = 0; i < stops.getJSONArray("response").length(); i++)
                stops.getJSONArray("response").getJSONObject(i).put("status", 2);
            // The fixed-reply server listens on the port of stop_result_query, where the backend
            // also answers, so the backend is stopped first. The server then gives this reply to
            // every path, the stop list included.
            backend.stop();
            HttpServer server = TripRulesTest.serve("[" + stops + "]");
            try {
                assertEquals(null, lastSeen(live));
            } finally {
                server.stop(0);
            }
        } finally {
            backend.stop();
        }
    }
}
