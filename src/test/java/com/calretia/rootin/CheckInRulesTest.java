/*
 * Robolectric tests of check-in rules: TimeUtils conversions between delays, clock times and
 * minutes, the one-based destination index on a trip, and how LocationService advances the
 * checked-in stop from GPS fixes against a trip's shape. The service test seeds MyApplication's
 * static trip, stop times and coordinates before building the service. It then feeds fixes through
 * the fix helper and counts location-update broadcasts. A local HTTP server runs only around the
 * fix that sends a batch.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.models.Stop;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.models.Trip;
import com.calretia.rootin.services.LocationService;
import com.calretia.rootin.utility.TimeUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckInRulesTest extends AppTestBase {

    @Test
    public void delayAndTimeFormatting() {
        // Delays are strings of seconds: 180 reads as 3 min late and -120 as 2 min early, while a
        // delay of 20 is expected to read as on time.
        assertEquals("3 min late", TimeUtils.formatDelay("180"));
        assertEquals("2 min early", TimeUtils.formatDelay("-120"));
        assertEquals("On time", TimeUtils.formatDelay("20"));
        // The two clock times straddle midnight, 23:55 to 00:05, and the expected delay is 10
        // minutes.
        assertEquals(10, TimeUtils.getDelayMinutes("00:05:00", true, "23:55:00", false));
        // The second argument is an offset in seconds: 23:50 plus 1200 is 00:10, split as 12, 10,
        // AM, and 00:10 minus 1200 lands at 11:50 PM. With not live, the time is split unchanged.
        assertArrayEquals(new String[]{"12", "10", "AM"}, TimeUtils.splitTime("23:50:00", "1200"));
        assertArrayEquals(new String[]{"11", "50", "PM"}, TimeUtils.splitTime("00:10:00", "-1200"));
        assertArrayEquals(new String[]{"12", "05", "PM"}, TimeUtils.splitTime("12:05:00", "not live"));
        assertEquals(940L, (long) TimeUtils.toLiveTimestamp(1000L, "-60"));
        // Seconds round up to whole minutes: 61 gives 2, and -59 gives 0.
        assertEquals(2, TimeUtils.roundUpMinutes(61));
        assertEquals(0, TimeUtils.roundUpMinutes(-59));
        assertArrayEquals(new Integer[]{2, 5}, TimeUtils.splitHoursMinutes(125));
    }

    @Test
    public void destinationIndexIsOneBasedAndEmptyMeansTheLastStop() {
        Trip fast = new Trip();
        fast.stopIdList = Arrays.asList(1, 3, 5, 6, 8); // Churchgate, Dadar, Andheri, Borivali, Virar
        // Stops count from 1, so the third id in the list gives 3. An empty name gives the list's
        // size, 5, the last stop.
        assertEquals(3, TimeUtils.getPassengerDestinationIndex(fast, "Andheri"));
        assertEquals(5, TimeUtils.getPassengerDestinationIndex(fast, ""));
    }

    /**
     * Builds a StopTime where only the stop id and its fraction vary; every other field is fixed,
     * so the stops differ only in position.
     */
    static StopTime stopTime(int stopId, double fraction) {
        Stop stop = new Stop();
        stop.setId(stopId);
        return new StopTime(0, "L", false, false, stop, "1", 1, "10:00:00", 4102444800L, 1, "10:00:00", 4102444800L, fraction);
    }

    /**
     * Hands the fix straight to the service's listener, then idles the main looper so work the
     * service posts, such as local broadcasts, runs before the test asserts.
     */
    static void fix(LocationService service, double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        service.onLocationChanged(location);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /**
     * Stops at fractions 0, 0.5, 1 along a shape of points (0, i) at fraction i / 4, i = 0..4. The server
     * answers the batch with no update, and the system restarts the service with no intent.
     */
    @Test
    public void stopProgressAndReachedDestination() throws Exception {
        MyApplication.currentTrip = new Trip();
        MyApplication.currentTrip.tripId = 1;
        MyApplication.currentTrip.currentStopSequence = 1;
        MyApplication.currentTrip.isLive = false;
        MyApplication.currentTrip.stopIdList = Arrays.asList(1, 2, 3);
        MyApplication.currentStopTimes = Arrays.asList(stopTime(1, 0.0), stopTime(2, 0.5), stopTime(3, 1.0));
        List<List<Double>> shape = new ArrayList<>();
        for (int i = 0; i <= 4; i++) shape.add(Arrays.asList(0.0, (double) i, i / 4.0));
        MyApplication.currentCoordinates = shape;
        // A one-element array lets the anonymous receiver count broadcasts, since it can only
        // capture an effectively final local.
        int[] updates = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.calretia.rootin.LOCATIONUPDATE"));
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        fix(service, 0, 1.1, 10); // between 0.25 and 0.5: still at stop 1
        assertEquals(1, (int) MyApplication.checkedInStopSequence);
        assertEquals(0, updates[0]);
        fix(service, 0, 2.1, 10); // at 0.5, stop 2's own fraction
        assertEquals(2, (int) MyApplication.checkedInStopSequence);
        fix(service, 0, 2.1, 10);
        // The count reaches 1 only after the repeated fix at stop 2.
        assertEquals(1, updates[0]);
        // The local server answers with an empty response list. It is stopped in finally so its
        // port is freed even if an assertion fails.
        HttpServer server = TripRulesTest.serve("[{\"server_timestamp\":1,\"response\":[]}]");
        try {
            fix(service, 0, 3.4, 10); // 0.75, short of the last stop: the 4th fix sends the batch
            finishRequests();
        } finally {
            server.stop(0);
        }
        assertEquals("not live", MyApplication.liveStatus);
        fix(service, 0, 4.0, 2000); // too coarse to count
        // Position 4.0 would reach the last stop at fraction 1, but a fix with accuracy 2000 is
        // ignored, so the sequence stays at 2 and the service keeps running.
        assertEquals(2, (int) MyApplication.checkedInStopSequence);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once a destination name is set, the fix nearest 0.5 makes the service stop itself, and
        // notification 102 reads as checked out; the fix short of it does not.
        MyApplication.checkedInDestination = "Mumbai Central";
        fix(service, 0, 1.4, 10); // nearest 0.25, short of 0.5
        assertFalse(shadowOf(service).isStoppedBySelf());
        fix(service, 0, 1.6, 10); // nearest 0.5
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Checked out / Reached destination", CheckInFromRowTest.notified(102));
    }
}
