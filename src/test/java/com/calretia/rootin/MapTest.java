/*
 * Exercises the station map reached from the main screen's toolbar. startMain and started are
 * helpers that other tests also call: one replays the splash-to-main launch, the other drains
 * started intents until it finds one of a given class. openMap first checks that the map action is
 * refused without an origin, then feeds a fix and builds MapActivity from the resulting intent.
 * The tests then inspect the MapView's centre, zoom, marker overlays and bubbles, sending real
 * touch events through tap.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.MapActivity;
import com.calretia.rootin.activities.SplashActivity;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTestBase {
    /** The app from its start: SplashActivity, then the MainActivity it opens, 100 ms on. */
    static MainActivity startMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1000 ms covers the splash screen's delay, after which its next started activity is the
        // MainActivity intent.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        // 100 ms more lets work posted during the main screen's setup run before callers inspect
        // it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return main;
    }

    /** The next activity of that class the given one started, passing over others (the first-run guide). */
    static Intent started(Activity activity, Class<?> type) {
        // Every intent looked at is removed from the queue, including skipped ones and those with
        // no component, so a later call never sees them.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        return null;
    }

    /** The main screen's map action: without an origin, a toast; with the origin a fix gives, the station's map. */
    private static MapView openMap(double latitude, double longitude, String station) {
        Device.setLocationOn(true);
        MainActivity main = startMain();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_map, 0);
        // The first tap comes before any fix, so it must show the set-origin toast and start no
        // map.
        assertEquals(main.getString(R.string.set_origin_toast_message), ShadowToast.getTextOfLatestToast());
        assertNull(started(main, MapActivity.class));
        Device.feedLocation(latitude, longitude);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_map, 0);
        Intent intent = started(main, MapActivity.class);
        // The station's name reaches MapActivity as the "origin" extra and then becomes its action
        // bar title.
        assertEquals(station, intent.getStringExtra("origin"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
        assertEquals(station, map.getSupportActionBar().getTitle());
        return (MapView) map.findViewById(R.id.map_view);
    }

    private static void assertCentredOn(MapView mapView, double latitude, double longitude) {
        assertEquals(latitude, mapView.getCenter().getLatitude(), 1e-4);
        assertEquals(longitude, mapView.getCenter().getLongitude(), 1e-4);
        // Both map tests expect the zoom level of 17.5, within 0.01.
        assertEquals(17.5f, mapView.getZoomLevel(), 0.01f);
    }

    /** Checks an overlay holds just the markers "title=icon" given, each icon the named drawable at half size. */
    private static void assertMarkers(MapView mapView, ItemizedIconOverlay overlay, String... expected) {
        Map<String, String> icons = new HashMap<>();
        // Each entry splits at '=': e.g. "Taxi stand=ic_taxi" maps the title Taxi stand to the
        // drawable ic_taxi.
        for (String entry : expected) icons.put(entry.split("=")[0], entry.split("=")[1]);
        for (int i = 0; i < overlay.size(); i++) {
            // Removing each title as it is matched makes the final isEmpty check fail if an
            // expected marker never appeared.
            String title = overlay.getItem(i).getTitle(), name = icons.remove(title);
            Bitmap icon = ((BitmapDrawable) ContextCompat.getDrawable(mapView.getContext(),
                    mapView.getResources().getIdentifier(name, "drawable", "com.calretia.rootin"))).getBitmap();
            // The expected icon is the resource bitmap scaled to half its width and height with
            // filtering. sameAs compares pixels, which relies on the native graphics mode set on
            // the class.
            assertTrue(title, ((BitmapDrawable) overlay.getItem(i).getMarker(0)).getBitmap().sameAs(
                    Bitmap.createScaledBitmap(icon, icon.getWidth() / 2, icon.getHeight() / 2, true)));
        }
        assertTrue(icons.isEmpty());
    }

    private static Marker find(ItemizedIconOverlay overlay, String title) {
        for (int i = 0; ; i++) if (overlay.getItem(i).getTitle().equals(title)) return overlay.getItem(i);
    }

    /** A finger's tap on the marker's icon, as the map's gesture detector gets it. */
    private static void tap(MapView mapView, Marker marker) {
        // The marker's screen point comes from the current projection, so a tap follows the map
        // after any pan or zoom.
        PointF at = marker.getPositionOnScreen(mapView.getProjection(), null);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a single tap, placed 4 pixels above the
        // marker's screen position.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 4, 0));
        // Past the double-tap wait and the pan that brings the bubble into view.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
    }

    private static boolean bubbleOpen(MapView mapView, Marker marker) {
        // A bubble counts as open while its tooltip view is attached directly to the MapView.
        return marker.getToolTip(mapView).getView().getParent() == mapView;
    }

    @Test
    public void mappedStationShowsItsFacilitiesAndRecentres() {
        MapView mapView = openMap(19.0186, 72.8431, "Dadar");
        assertCentredOn(mapView, 19.0186, 72.843);

        // At 17.5 only the primary overlay is on the map.
        assertEquals(1, mapView.getItemizedOverlays().size());
        ItemizedIconOverlay primaryOverlay = mapView.getItemizedOverlays().get(0);
        assertMarkers(mapView, primaryOverlay, "Ticket counter=ic_ticket", "Reservation counter=ic_reservation",
                "Entry & Exit=ic_entrance", "Platform 1=ic_platform", "Taxi stand=ic_taxi", "Auto stand=ic_auto",
                "BEST bus depot=ic_bus", "Metro=ic_metro", "Pay & Park=ic_parking");

        // A tap opens the marker's bubble; a tap on another closes the first.
        Marker ticket = find(primaryOverlay, "Ticket counter"), platform = find(primaryOverlay, "Platform 1");
        tap(mapView, ticket);
        assertTrue(bubbleOpen(mapView, ticket));
        tap(mapView, platform);
        assertTrue(bubbleOpen(mapView, platform));
        // Opening the second bubble detached the first one's view, so only one bubble is open at a
        // time.
        assertTrue(!bubbleOpen(mapView, ticket));

        // Zooming to 18.5 adds the secondary facilities (the food stall never) and closes the bubble.
        mapView.setZoom(18.4f);
        // 18.4 is just below the threshold; the secondary overlay appears only at 18.5 and is gone
        // again at 18.
        assertEquals(1, mapView.getItemizedOverlays().size());
        mapView.setZoom(18.5f);
        assertTrue(!bubbleOpen(mapView, platform));
        assertEquals(2, mapView.getItemizedOverlays().size());
        assertMarkers(mapView, mapView.getItemizedOverlays().get(1), "Toilet=ic_toilet", "ATM=ic_atm",
                "Railway police=ic_security", "First aid=ic_medical");
        mapView.setZoom(18f);
        assertEquals(1, mapView.getItemizedOverlays().size());

        // The button closes an open bubble and goes back to the station at 17.5.
        tap(mapView, platform);
        // Panning away first makes the button's recentring show up in the centre check below.
        mapView.setCenter(new LatLng(19.03, 72.86));
        ((MapActivity) mapView.getContext()).findViewById(R.id.fab).performClick();
        // 2000 ms lets the recentring and the closing of the bubble complete before the checks.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(!bubbleOpen(mapView, platform));
        assertCentredOn(mapView, 19.0186, 72.843);
    }

    @Test
    public void unmappedStationShowsOnlyItsPosition() {
        MapView mapView = openMap(19.0544, 72.8402, "Bandra");
        // The expected longitude 72.8406 is 0.0004 off the fed 72.8402, beyond the 1e-4 tolerance,
        // so the map centres on the station's stored position rather than on the fix.
        assertCentredOn(mapView, 19.0544, 72.8406);
        // No overlays at all means this station shows no facility markers at the default zoom.
        assertTrue(mapView.getItemizedOverlays().isEmpty());
    }
}
