package com.calretia.rootin;

import static com.calretia.rootin.OriginFromLocationTest.shown;
import static com.calretia.rootin.OriginFromLocationTest.text;
import static com.calretia.rootin.OriginSearchTest.pick;
import static com.calretia.rootin.OriginSearchTest.recentRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calretia.rootin.activities.DestinationSearchActivity;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.OriginSearchActivity;
import com.calretia.rootin.utility.CityBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest extends AppTestBase {

    /** Each pick (left) and the recent slots it leaves (right), through every branch of the rotation. */
    private static final String[][] ROTATIONS = {
            {"Dadar", "Dadar"}, // no recent stop
            {"Dadar", "Dadar"}, // one: the same writes nothing
            {"Thane", "Thane,Dadar"}, // one: a new one pushes it down
            {"Thane", "Thane,Dadar"}, // two: slot 1 writes nothing
            {"Dadar", "Dadar,Thane"}, // two: slot 2 swaps with slot 1
            {"Kurla", "Kurla,Dadar,Thane"}, // two: a new one shifts both down
            {"Kurla", "Kurla,Dadar,Thane"}, // three: slot 1 writes nothing
            {"Dadar", "Dadar,Kurla,Thane"}, // three: slot 2 swaps, slot 3 stays
            {"Thane", "Thane,Dadar,Kurla"}, // three: slot 3 rotates all three
            {"Vashi", "Vashi,Thane,Dadar"}, // three: a new one drops the oldest
    };

    private static void assertRotations(Class<? extends Activity> screen, int field) {
        List<String> slots = Collections.emptyList();
        for (String[] step : ROTATIONS) {
            Activity search = Robolectric.buildActivity(screen).setup().get();
            assertEquals(step[0], slots, recentRows(search));
            assertEquals(step[0], pick(search, field, step[0]));
            slots = Arrays.asList(step[1].split(","));
        }
        assertEquals(slots, recentRows(Robolectric.buildActivity(screen).setup().get()));
    }

    @Test
    public void recentOriginsAndDestinationsRotateInTheirOwnThreeSlots() {
        Device.setLocationOn(false);
        assertRotations(OriginSearchActivity.class, R.id.origin_text);
        assertRotations(DestinationSearchActivity.class, R.id.destination_text);
        // The two screens keep separate slots.
        assertEquals(Arrays.asList("Vashi", "Thane", "Dadar"),
                recentRows(Robolectric.buildActivity(OriginSearchActivity.class).setup().get()));
    }

    /** The origin the main screen takes from its first fix, or null when the fix shows the out-of-city bar. */
    private static String mainOriginFor(double latitude, double longitude) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(latitude, longitude);
        if (shown(main, R.id.out_off_selected_city_message)) {
            assertTrue(shown(main, R.id.bottom_bar) && shown(main, R.id.origin_hint));
            return null;
        }
        assertTrue(!shown(main, R.id.bottom_bar));
        return text(main, R.id.origin_text);
    }

    private static String nearestInSearch(double latitude, double longitude) {
        OriginSearchActivity search = Robolectric.buildActivity(OriginSearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(latitude, longitude);
        return text(search, R.id.nearest_stop);
    }

    @Test
    public void nearestStationIsTheClosestByLatitudeAndLongitude() {
        Device.setLocationOn(true);
        BackendServer backend = Device.startBackend();
        try {
            // Between Kurla (19.0655, 72.8794) and Chembur (19.0623, 72.8998), nearer Kurla; then nearer Chembur.
            assertEquals("Kurla", mainOriginFor(19.0640, 72.8880));
            assertEquals("Chembur", mainOriginFor(19.0640, 72.8920));
            assertEquals("Kurla", nearestInSearch(19.0640, 72.8880));
            assertEquals("Chembur", nearestInSearch(19.0640, 72.8920));
            // Far from every station but inside the city: the nearest one still wins.
            assertEquals("Virar", nearestInSearch(19.9900, 72.7400));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void cityBoundsIncludeTheirEdgesOnly() {
        Device.setLocationOn(true);
        BackendServer backend = Device.startBackend();
        try {
            double step = 0.0001;
            assertEquals("Churchgate", mainOriginFor(CityBounds.minLatitude, CityBounds.minLongitude));
            assertEquals("Kalyan", mainOriginFor(CityBounds.maxLatitude, CityBounds.maxLongitude));
            assertEquals(null, mainOriginFor(CityBounds.minLatitude - step, 72.9));
            assertEquals(null, mainOriginFor(CityBounds.maxLatitude + step, 72.9));
            assertEquals(null, mainOriginFor(19.1, CityBounds.minLongitude - step));
            assertEquals(null, mainOriginFor(19.1, CityBounds.maxLongitude + step));
            // The served lines' far ends lie inside: Dahanu Road, Kasara, Khopoli.
            assertEquals("Virar", mainOriginFor(19.9910, 72.7430));
            assertEquals("Kalyan", mainOriginFor(19.6480, 73.4730));
            assertEquals("Panvel", mainOriginFor(18.7890, 73.3430));
        } finally {
            backend.stop();
        }
    }
}
