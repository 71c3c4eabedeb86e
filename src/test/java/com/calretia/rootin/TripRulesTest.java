/*
 * Robolectric tests that feed hand-built stop-result replies to the app: once straight to
 * TripParser.parseTrips, and once through an HTTP server on the backend's port so that
 * MainActivity shows them as its trip list. result() renders one entry at Dadar with the fields
 * the tests vary. reply() wraps entries in the [{"response": [...]}] envelope. serve() answers
 * every request with one fixed body until the caller stops it.
 */
package com.calretia.rootin;

import static com.calretia.rootin.TripListTest.pick;
import static com.calretia.rootin.TripListTest.rows;
import static com.calretia.rootin.TripListTest.startMain;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.models.Trip;
import com.calretia.rootin.network.TripParser;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The rules the trip list rests on: TripParser's reading of a reply and loadTrips' crossed / dropped rule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TripRulesTest extends AppTestBase {
    /** One stop result in the keys TripParser reads, at Dadar (stop 3). */
    static String result(int id, int stopSequence, String stopIds, String lastStop, String headsign, String liveTime,
                         boolean crossed) {
        // Only id, sequence, stop ids, last stop, headsign, live time and crossed vary. Everything
        // else is fixed (status 1, platform 4, departure 10:40:00, line WR, first stop
        // Churchgate), and the parse test reads several of these back.
        return "{\"blink\":false,\"crossed\":" + crossed + ",\"stoptime\":{\"status\":1,\"starts_on_previous_day\":false,"
                + "\"live_starts_on_previous_day\":false,\"stop\":{\"name\":\"Dadar\"},\"platform_name\":\"4\","
                + "\"stop_sequence\":" + stopSequence + ",\"live_departure_time\":\"" + liveTime + "\","
                + "\"departure_timestamp\":0,\"live_ratio\":1,\"livemax_ratio\":1,\"delay_error\":\"0\","
                + "\"departure_time\":\"10:40:00\",\"live_departure_timestamp\":0,\"livetrip\":{\"last_stop\":{\"name\":\""
                + lastStop + "\"},\"headsign\":\"" + headsign + "\",\"stop_id_list\":[" + stopIds + "],\"is_live\":true,"
                + "\"shape_id\":\"WR_DN\",\"first_stop\":{\"name\":\"Churchgate\"},\"line\":{\"name\":\"WR\"},\"id\":" + id + "}}}";
    }

    static JSONArray reply(String... results) throws Exception {
        // Same envelope as the backend's stop results: a single array element whose response array
        // holds the entries in the given order.
        return new JSONArray("[{\"response\":[" + String.join(",", results) + "]}]");
    }

    @Test
    public void parserSplitsTheHeadsignTrimsTheLiveTimeAndStopsAtABrokenEntry() throws Exception {
        // The third entry lacks platform_name, and with it in the reply the parse returns only the
        // two entries before it.
        List<Trip> trips = TripParser.parseTrips(reply(result(1, 3, "1,2,3", "Virar", "Fast|Ladies|Extra", "10:42:07.5", false),
                result(2, 1, "3,4", "Kalyan", "Slow", "10:43:00", true),
                result(3, 1, "3,4", "CSMT", "Slow", "10:44:00", true).replace("\"platform_name\":\"4\",", "")));
        assertEquals(2, trips.size());
        // The headsign is split on |: the first part becomes the type, the second the extra, and a
        // third part (Extra) is dropped. A headsign with no | gives an empty extra. The live time
        // loses its fraction, so 10:42:07.5 becomes 10:42:07.
        assertEquals(Arrays.asList("Fast", "Ladies", "10:42:07"), Arrays.asList(trips.get(0).headSignType,
                trips.get(0).headSignExtra, trips.get(0).liveDepartureTime));
        assertEquals(Arrays.asList("Slow", "", "10:43:00"), Arrays.asList(trips.get(1).headSignType,
                trips.get(1).headSignExtra, trips.get(1).liveDepartureTime));
        Trip kalyan = trips.get(1);
        // The other fields come from the reply unchanged, crossed included, and stop_id_list
        // becomes a list of Integers.
        assertEquals(Arrays.asList(2, 1, 1, Arrays.asList(3, 4), "Kalyan", "Dadar", "Churchgate", "WR", "4", "10:40:00", true),
                Arrays.asList(kalyan.tripId, kalyan.currentStopSequence, kalyan.currentStopStatus, kalyan.stopIdList,
                        kalyan.lastStopName, kalyan.currentStopName, kalyan.startStopName, kalyan.lineName,
                        kalyan.platformName, kalyan.departureTime, kalyan.crossed));
        // A null reply gives an empty list rather than an exception.
        assertEquals(0, TripParser.parseTrips(null).size());
        assertEquals(2, trips.size()); // a later parse leaves an earlier result as it was
    }

    /** A server in the backend's place that gives every request the same reply. */
    static HttpServer serve(String reply) throws Exception {
        // Binds the loopback address on the port of the app's stop_result_query so the app's
        // requests reach this server. HttpServer.create throws if that port is already taken, so
        // nothing else may be listening there.
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stop_result_query)).getPort()), 0);
        // Every path and method gets status 200 and the same bytes.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void loadTripsDropsTripsPastTheOriginAndMarksThoseBeforeItCrossed() throws Exception {
        // A reply the backend stand-in never gives: the origin (Dadar, stop 3) at, after and before the
        // trip's stop sequence, and not on the trip.
        String body = reply(result(1, 3, "1,2,3,4", "Virar", "Fast|Ladies", "10:42:07.5", true),
                result(2, 1, "1,3,5", "Kalyan", "Slow", "10:50:00", false),
                result(3, 2, "3,4,5", "Churchgate", "Slow", "10:55:00", false),
                result(4, 1, "1,2", "CSMT", "Slow", "11:00:00", false)).toString();
        MainActivity main = startMain();
        HttpServer server = serve(body);
        try {
            pick(main, R.id.origin_hint, "origin", "Dadar");
            // Origin stop 3 against each trip: trip 1 has it at position 3, equal to its sequence
            // 3, and is kept. Trip 2 has it at position 2, after its sequence 1, and is kept. Trip
            // 3 has it at position 1, before its sequence 2, and is dropped. Trip 4 lacks it and
            // is dropped. Rows read time, AM/PM, last stop and platform.
            assertEquals(Arrays.asList("10:42 AM Virar 4", "10:50 AM Kalyan 4"), rows(main));
            RecyclerView list = main.findViewById(R.id.stop_time_list);
            View atOrigin = list.getChildAt(0), beforeOrigin = list.getChildAt(1);
            // The reply's crossed flags do not decide the mask: trip 1 was sent crossed true yet
            // has no mask, while trip 2 was sent false yet is masked with its headsign made
            // invisible.
            assertEquals(View.GONE, atOrigin.findViewById(R.id.mask).getVisibility());
            assertEquals(View.VISIBLE, atOrigin.findViewById(R.id.head_sign).getVisibility());
            assertEquals(View.VISIBLE, atOrigin.findViewById(R.id.head_sign_extra).getVisibility());
            assertEquals(View.VISIBLE, beforeOrigin.findViewById(R.id.mask).getVisibility());
            assertEquals(View.INVISIBLE, beforeOrigin.findViewById(R.id.head_sign).getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
