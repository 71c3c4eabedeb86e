package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calretia.rootin.activities.CheckInActivity;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.OriginSearchActivity;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.howtouse.CheckinActivityGuide1;
import com.calretia.rootin.services.LocationService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Check-in from a trip row of the main list to checkout, against the backend stand-in and the device's location.
 * The trips are tomorrow's, so none has started whatever the time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInFromRowTest extends AppTestBase {
    static final double[] BANDRA = {19.0544, 72.8406};
    BackendServer backend;
    ActivityController<MainActivity> main;
    View row;

    @Before
    public void start() {
        MyApplication.tripStarted = false; // a fresh process has no fix yet
        backend = Device.startBackend();
        Device.setLocationOn(true);
    }

    final java.util.List<ActivityController<?>> opened = new java.util.ArrayList<>();

    <T extends android.app.Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        opened.add(0, controller);
        return controller;
    }

    @After
    public void stop() {
        for (ActivityController<?> controller : opened) controller.close(); // their receivers go with them
        finishRequests();
        backend.stop();
    }

    /**
     * Lets Volley finish the requests in flight: a reply still queued on the main looper when a test ends is
     * dropped, and Volley then keeps every later request to the same address (the check-in POSTs) waiting.
     */
    static void finishRequests() {
        try {
            java.lang.reflect.Field field = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
            field.setAccessible(true);
            java.util.Set<?> current = (java.util.Set<?>) field.get(com.calretia.rootin.network.VolleyManager.getInstance().requestQueue);
            Device.waitUntil(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            }, 30000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen at Bandra with tomorrow's 10:00 trips; row = the first one to Virar (WR down, 10:24). */
    void mainAt(double[] fix) {
        main = open(MainActivity.class, null).setup();
        if (fix != null) Device.feedLocation(fix[0], fix[1]);
        else {
            main.get().findViewById(R.id.origin_hint).performClick();
            shadowOf(main.get()).receiveResult(new Intent(main.get(), OriginSearchActivity.class),
                    MainActivity.RESULT_OK, new Intent().putExtra("origin", "Bandra"));
        }
        main.get().loadTrips(Device.todayAt(10, 0) + 86400);
        RecyclerView list = main.get().findViewById(R.id.stop_time_list);
        Device.waitUntil(() -> list.getChildCount() > 1, 5000);
        row = list.getChildAt(0);
        for (int i = 0; !"Virar".equals(text(row, R.id.last_stop_name)); i++) row = list.getChildAt(i);
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
    }

    /** Taps the row's check-in control and confirms; returns the dialog that follows, if any. */
    Dialog tapCheckIn() {
        row.findViewById(R.id.checkin_icon_container).performClick();
        return click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
    }

    static Dialog click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog() == dialog ? null : ShadowDialog.getLatestDialog();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), R.id.alertTitle) + " / " + text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Opens the CheckInActivity the row's check-in started and waits for its stop times. */
    ActivityController<CheckInActivity> openCheckIn() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        while (intent.getComponent().getClassName().contains("Guide")) intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CheckInActivity> checkIn = open(CheckInActivity.class, intent).setup();
        Device.waitUntil(() -> MyApplication.currentIsLive, 5000);
        return checkIn;
    }

    /** Starts LocationService as CheckInActivity asked, and lets it send its start point. */
    static ServiceController<LocationService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.calretia.rootin.location_service_start", intent.getAction());
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        Device.waitUntil(() -> !MyApplication.liveStatus.equals("not live"), 5000);
        return service;
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static void fix(double lat, double lon, float accuracy) {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Device.locationManager()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** The trip's stop list as the backend now gives it: server_timestamp and response. */
    static org.json.JSONObject backendStops(int tripId) {
        String url = RuntimeEnvironment.getApplication().getString(R.string.stop_list_query) + "trip_id=" + tripId;
        try (InputStream in = new URL(url).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stop statuses the backend gives for the trip: 1 for the stops its latest check-in point has passed. */
    static String backendStatuses(int tripId) {
        JSONArray stops = backendStops(tripId).optJSONArray("response");
        StringBuilder statuses = new StringBuilder();
        for (int i = 0; i < stops.length(); i++) statuses.append(stops.optJSONObject(i).optInt("status"));
        return statuses.toString();
    }

    /** The stop-progress list's row at a position, as the list draws it. */
    @SuppressWarnings("unchecked")
    static View stopRow(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Minutes of "[H hr ]M min left". */
    static int minutesLeft(String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:(\\d+) hr )?(\\d+) min left").matcher(text);
        assertTrue(text, m.matches());
        return (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)) * 60) + Integer.parseInt(m.group(2));
    }

    @Test
    public void checkInFromRowGivesEachDialogThenOpensCheckIn() {
        Device.setLocationOn(false);
        mainAt(null);
        assertTrue(text(tapCheckIn()).startsWith(RuntimeEnvironment.getApplication().getString(R.string.location_not_enabled_string)));

        Device.setLocationOn(true);
        Dialog noFix = tapCheckIn();
        assertEquals("Can not check in / Unable to locate you.", text(noFix));
        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(19.05, 72.86); // 2 km east of the line
        assertEquals("Can not check in / Seems like you are not in this train.", text(click(noFix, Dialog.BUTTON_POSITIVE)));

        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(BANDRA[0], BANDRA[1]);
        assertEquals(null, tapCheckIn());
        assertEquals("Virar", MyApplication.currentTrip.lastStopName);
        assertEquals("WR_DN", MyApplication.currentTrip.shapeId);
        assertEquals(241, MyApplication.currentCoordinates.size());
        assertEquals("", MyApplication.currentTripId);
        assertEquals(MyApplication.currentTrip.currentStopSequence, MyApplication.currentDirection);
        int tripId = MyApplication.currentTrip.tripId;

        ActivityController<CheckInActivity> checkIn = openCheckIn();
        ServiceController<LocationService> service = startService();
        row.findViewById(R.id.checkin_icon_container).performClick();
        Dialog already = ShadowDialog.getLatestDialog();
        assertTrue(text(already).startsWith("Already checked in / "));
        click(already, Dialog.BUTTON_POSITIVE);
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MyApplication.currentIsLive);
        assertTrue(checkIn.get().isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        openCheckIn();
        assertEquals(tripId, (int) MyApplication.currentTrip.tripId);
    }

    @Test
    public void checkInActivityFetchesStopTimesShowsStatusTakesADestinationAndChecksOut() throws Exception {
        mainAt(BANDRA);
        tapCheckIn();
        backend.stop();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<CheckInActivity> failing = open(CheckInActivity.class, intent).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Unable to check in / There seems to be a network issue.", text(error));
        assertFalse(progress.isShowing());
        click(error, Dialog.BUTTON_POSITIVE);
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != error, 5000);
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(failing.get().isFinishing());
        assertTrue(MyApplication.currentTrip == MyApplication.DEFAULT_TRIP && MyApplication.currentCoordinates == MyApplication.DEFAULT_COORDINATES);

        backend = Device.startBackend();
        tapCheckIn();
        ActivityController<CheckInActivity> checkIn = openCheckIn();
        CheckInActivity activity = checkIn.get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(8, MyApplication.currentStopTimes.size());
        assertEquals("Virar", text(activity.getWindow().getDecorView(), R.id.destination_hint_last_stop));
        ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        assertEquals(CheckinActivityGuide1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The status tab: Virar's time, the trip not live yet, its stops; arrival time and ETA take turns every 4 s.
        assertEquals("11:25 AM", text(activity.getWindow().getDecorView(), R.id.arrival_time) + " " + text(activity.getWindow().getDecorView(), R.id.arrival_time_ampm));
        long left = (MyApplication.currentStopTimes.get(7).getDeparture_timestamp() - java.util.Calendar.getInstance().getTimeInMillis() / 1000 + 59) / 60;
        assertEquals(left, Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.eta_time_hr)) * 60
                + Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.eta_time_min)), 1);
        View arrival = activity.findViewById(R.id.arrival_time_container), eta = activity.findViewById(R.id.eta_time_container);
        assertEquals(View.GONE, activity.findViewById(R.id.delay_message).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.live_wifi_animation).getVisibility());
        RecyclerView stops = activity.findViewById(R.id.stop_list_container);
        assertEquals(8, stops.getAdapter().getItemCount());
        assertEquals("Trip progress", text(activity.findViewById(R.id.checkin_sliding_tabs), R.id.custom_tab_view));
        MyApplication.lastUpdateSeconds += 3600; // the minute tick after the clock was set an hour back
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(left + 60, Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.eta_time_hr)) * 60
                + Integer.parseInt(text(activity.getWindow().getDecorView(), R.id.eta_time_min)), 1);
        MyApplication.lastUpdateSeconds -= 3600;
        assertTrue(arrival.isShown() && !eta.isShown());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(!arrival.isShown() && eta.isShown());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(arrival.isShown() && !eta.isShown());

        // A stop picked from the remaining ones becomes the destination; the notification follows it.
        ServiceController<LocationService> service = startService();
        assertEquals("Travelling to Virar", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        activity.findViewById(R.id.destination_container).performClick();
        ShadowLooper.idleMainLooper();
        ListView remaining = activity.findViewById(R.id.stop_list_view);
        assertEquals(7, remaining.getCount());
        assertEquals("Mumbai Central", remaining.getItemAtPosition(0));
        remaining.getChildAt(3).performClick();
        assertEquals("Andheri", text(activity.getWindow().getDecorView(), R.id.destination_text));
        assertEquals("Andheri", MyApplication.currentTripId);
        assertEquals(View.GONE, activity.findViewById(R.id.destination_hint_last_stop).getVisibility());
        java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US);
        assertEquals(clock.format(new java.util.Date(1000 * (MyApplication.currentStopTimes.get(4).getDeparture_timestamp() + Long.parseLong(MyApplication.liveStatus)))),
                text(activity.getWindow().getDecorView(), R.id.arrival_time) + " " + text(activity.getWindow().getDecorView(), R.id.arrival_time_ampm));
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals("Travelling to Andheri", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));

        activity.findViewById(R.id.checkout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MyApplication.currentIsLive);
    }

    @Test
    public void locationServiceReportsTheTripAndChecksOutEachWay() throws Exception {
        mainAt(BANDRA);
        tapCheckIn();
        ActivityController<CheckInActivity> checkIn = openCheckIn();
        int tripId = MyApplication.currentTrip.tripId;
        ServiceController<LocationService> service = startService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Travelling to Virar", shown.extras.getCharSequence(Notification.EXTRA_TITLE));
        int minutes = minutesLeft(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Check out", shown.actions[0].title);

        // The start point (the fix at Bandra) reached the backend; its reply set the live status and the clock offset.
        assertEquals("11112222", backendStatuses(tripId));
        org.json.JSONObject stops = backendStops(tripId);
        org.json.JSONObject virar = stops.getJSONArray("response").getJSONObject(7);
        assertEquals(virar.getLong("live_departure_timestamp") - virar.getLong("departure_timestamp"), Long.parseLong(MyApplication.liveStatus));
        assertEquals(java.util.Calendar.getInstance().getTimeInMillis() / 1000 - stops.getLong("server_timestamp"), MyApplication.lastUpdateSeconds, 2);
        View screen = checkIn.get().getWindow().getDecorView();
        assertEquals(com.calretia.rootin.utility.TimeUtils.formatDelay(MyApplication.liveStatus), text(screen, R.id.delay_message));
        assertTrue(screen.findViewById(R.id.delay_message).isShown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.live_wifi_animation).getVisibility());

        // Moving along the line past Andheri advances the current stop; the 4th accepted fix sends the batch.
        fix(19.13, 72.848, 10);
        assertEquals(5, (int) MyApplication.currentDirection);
        RecyclerView stopList = screen.findViewById(R.id.stop_list_container);
        assertEquals(View.VISIBLE, stopRow(stopList, 4).findViewById(R.id.last_crossed).getVisibility());
        assertEquals(View.GONE, stopRow(stopList, 3).findViewById(R.id.last_crossed).getVisibility());
        fix(19.15, 72.850, 10);
        fix(19.17, 72.852, 10);
        Thread.sleep(1000);
        assertEquals("11112222", backendStatuses(tripId));
        String liveStatus = MyApplication.liveStatus;
        fix(19.19, 72.854, 10);
        Device.waitUntil(() -> !MyApplication.liveStatus.equals(liveStatus), 5000);
        assertEquals("11111222", backendStatuses(tripId));
        assertEquals(5, (int) MyApplication.currentDirection);
        fix(19.2291, 72.8573, 2500); // Borivali, too coarse to count
        assertEquals(5, (int) MyApplication.currentDirection);

        // The minute tick refreshes the time left (the clock set an hour back here).
        minutes = minutesLeft(shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MyApplication.lastUpdateSeconds += 3600;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(minutes + 60, minutesLeft(shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 1);

        // The notification's Check out; the stop point (last fix, Borivali) reaches the backend; the screen in front closes.
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(1000); // the backend takes the latest point by its second
        service.destroy();
        Device.waitUntil(() -> backendStatuses(tripId).equals("11111122"), 5000);
        assertTrue(checkIn.get().isFinishing());
        assertFalse(MyApplication.currentIsLive);

        // Reaching the destination checks out with its notification.
        tapCheckIn();
        openCheckIn();
        service = startService();
        fix(19.4559, 72.8114, 10);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Checked out / Reached destination", text(notification(102)));
        service.destroy();

        // Location turned off checks out with its notification.
        tapCheckIn();
        openCheckIn();
        service = startService();
        Device.setLocationOn(false);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Checked out / Location disabled", text(notification(101)));
        service.destroy();
        Device.setLocationOn(true);

        // After 5 h the service checks out by itself: AUTO_CHECKOUT closes the screen.
        tapCheckIn();
        checkIn = openCheckIn();
        service = startService();
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ShadowLooper.idleMainLooper(5, TimeUnit.HOURS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("Checked out / Reached destination", text(notification(101)));
        assertTrue(checkIn.get().isFinishing());
    }

    @Test
    public void mainBottomBarFollowsTheCheckInAndTheScreenClosesBehind() {
        mainAt(BANDRA);
        tapCheckIn();
        ActivityController<CheckInActivity> checkIn = openCheckIn();
        ServiceController<LocationService> service = startService();
        main.pause().stop().restart().start().resume();
        View bar = main.get().findViewById(R.id.bottom_bar);
        assertTrue(bar.isShown() && main.get().findViewById(R.id.checkin_notification_container).isShown());
        assertEquals("Churchgate to Virar", text(bar, R.id.checked_in_msg));
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        main.get().findViewById(R.id.checkin_notification_container).performClick();
        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), again.getComponent().getClassName());

        checkIn.pause().stop(); // the first screen behind; the one opened from the bar shows the trip without a new fetch
        ActivityController<CheckInActivity> front = open(CheckInActivity.class, again).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertEquals("Virar", text(front.get().getWindow().getDecorView(), R.id.destination_hint_last_stop));
        assertEquals(8, ((RecyclerView) front.get().findViewById(R.id.stop_list_container)).getAdapter().getItemCount());
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        service.destroy();
        assertTrue(checkIn.get().isFinishing() && front.get().isFinishing());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
