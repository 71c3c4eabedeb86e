/*
 * Checks how the main screen turns a location fix into an origin station. startApp launches the
 * splash screen and then the MainActivity it starts. Fixes are fed through Device, and shown, text
 * and tripsShown read back visibility, labels and list size. assertTripsLoadedFor recomputes from
 * the backend which trips are still ahead of the origin and compares the count shown, and
 * startAppAtBandra chains these into the in-city case used by the first test.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.SplashActivity;
import com.calretia.rootin.models.Trip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class OriginFromLocationTest extends AppTestBase {

    /** Launches the app as the device does: SplashActivity, then the MainActivity it opens one second later. */
    static ActivityController<MainActivity> startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Unlike MapTest.startMain, the looper here runs every task already due rather than a
        // fixed 100 ms.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The next activity the given one started that is not the first-run guide. */
    static Intent nextStarted(Activity activity) {
        Intent intent;
        // Intents whose class name contains "Guide" are skipped; the loop stops at the first other
        // intent, or at null once the queue is empty.
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().contains("Guide"));
        return intent;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the trip request to end and checks that the trips shown are the backend's for the origin now. */
    static void assertTripsLoadedFor(MainActivity main, int stopId, long now) throws Exception {
        // The progress view going hidden marks the end of the trip request; the wait gives up
        // after 10000 ms.
        Device.waitUntil(() -> !shown(main, R.id.progress), 10000);
        List<Integer> expected = new ArrayList<>();
        for (Trip trip : Device.fetchTrips(stopId, now))
            if (trip.stopIdList.indexOf(stopId) >= trip.currentStopSequence - 1) expected.add(trip.tripId);
        assertTrue(shown(main, expected.isEmpty() ? R.id.no_results_found : R.id.stop_time_list));
        // -1 stands for an empty result, matching tripsShown's -1 when the list is hidden.
        assertEquals(expected.isEmpty() ? -1 : expected.size(), tripsShown(main));
    }

    static int tripsShown(MainActivity main) {
        RecyclerView.Adapter<?> trips = ((RecyclerView) main.findViewById(R.id.stop_time_list)).getAdapter();
        // -1 is returned when there is no adapter or the list is hidden, so a count is only
        // reported for a visible list.
        return trips == null || !shown(main, R.id.stop_time_list) ? -1 : trips.getItemCount();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the app with location on and feeds a fix by Bandra, which becomes the origin; waits for its trips. */
    static ActivityController<MainActivity> startAppAtBandra() throws Exception {
        Device.setLocationOn(true);
        ActivityController<MainActivity> main = startApp();
        assertTrue(shown(main.get(), R.id.no_origin_set));
        // now is taken before the fix, and the expected trips are fetched from the backend for
        // that same second.
        long now = System.currentTimeMillis() / 1000;
        Device.feedLocation(19.0540, 72.8402);
        assertEquals("Bandra", text(main.get(), R.id.origin_text));
        assertTrue(shown(main.get(), R.id.origin_text) && !shown(main.get(), R.id.origin_hint));
        assertTripsLoadedFor(main.get(), 4, now);
        return main;
    }

    @Test
    public void firstFixInsideCitySetsNearestStationAndLoadsItsTrips() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            MainActivity main = startAppAtBandra().get();
            // A fix inside the city leaves the bottom bar hidden.
            assertTrue(!shown(main, R.id.bottom_bar));

            // Only the first fix sets the origin.
            Device.feedLocation(18.9353, 72.827);
            assertEquals("Bandra", text(main, R.id.origin_text));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void fixOutsideCityShowsOutOfCityBar() {
        Device.setLocationOn(true);
        MainActivity main = startApp().get();
        Device.feedLocation(18.5204, 73.8567); // Pune
        // Outside the city no origin is set: the hint and no-origin views stay, and the bar shows
        // only the out-of-city message.
        assertTrue(shown(main, R.id.bottom_bar) && shown(main, R.id.out_off_selected_city_message));
        assertTrue(!shown(main, R.id.location_disabled_message));
        assertTrue(shown(main, R.id.origin_hint) && shown(main, R.id.no_origin_set));
    }

    @Test
    public void locationOffShowsDisabledBarWhoseTapOpensSettings() {
        Device.setLocationOn(false);
        MainActivity main = startApp().get();
        assertTrue(shown(main, R.id.bottom_bar) && shown(main, R.id.location_disabled_message));
        assertTrue(!shown(main, R.id.out_off_selected_city_message));
        main.findViewById(R.id.location_disabled_message).performClick();
        // nextStarted skips any guide page the launch opened, so the settings intent behind it is
        // found.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
    }
}
