/*
 * Robolectric tests of checking in on a trip from a main-screen row, following the check-in
 * through CheckInActivity, LocationService, the backend's stop statuses and each way of checking
 * out. A test builds MainActivity with mainAt, taps the row's check-in control, opens the
 * CheckInActivity this starts, and starts the LocationService that activity asked for. The helpers
 * below drive dialogs, location fixes, notifications and the backend's stop list. Each activity is
 * built through open, so stop can close all of them. JUnit runs this class's @After before the
 * base class's, so the Volley wait and static reset come afterwards.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.calretia.rootin.utility.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** Check-in from a trip row to checkout. The trips are tomorrow's: none has started, whatever the time of day. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFromRowTest extends AppTestBase {
    /**
     * Reassigned when a test restarts the backend, so stop ends whichever server was started last.
     */
    BackendServer backend;
    ActivityController<MainActivity> main;
    /**
     * Set by mainAt to the Virar row; tapCheckIn always taps this row.
     */
    View row;
    /**
     * Newest controller first.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() {
        MyApplication.locationFound = false; // a fresh process has no fix yet
        backend = Device.startBackend();
        Device.setLocationOn(true);
    }

    @After
    public void stop() {
        for (ActivityController<?> controller : opened) controller.close(); // their receivers go with them
        finishRequests();
        backend.stop();
    }

    <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        // Inserted at the front so opened.get(0) is the controller just built; the cast back to
        // the caller's activity type is unchecked.
        opened.add(0, Robolectric.buildActivity(activity, intent));
        return (ActivityController<T>) opened.get(0);
    }

    /** The main screen at Bandra (by the fix given, else picked) with tomorrow's 10:00 trips; row: 10:24 to Virar. */
    void mainAt(boolean fixAtBandra) {
        main = open(MainActivity.class, null).setup();
        // Either branch gives the main screen Bandra as its origin: a fix near Bandra, or an
        // OriginSearchActivity result as if the user picked it after tapping the hint.
        if (fixAtBandra) Device.feedLocation(19.0544, 72.8406);
        else {
            main.get().findViewById(R.id.origin_hint).performClick();
            shadowOf(main.get()).receiveResult(new Intent(main.get(), OriginSearchActivity.class),
                    Activity.RESULT_OK, new Intent().putExtra("origin", "Bandra"));
        }
        // Today's 10:00 plus 86400 s, one day, which is tomorrow's 10:00.
        main.get().loadTrips(Device.todayAt(10, 0) + 86400);
        RecyclerView list = main.get().findViewById(R.id.stop_time_list);
        Device.waitUntil(() -> list.getChildCount() > 1, 5000);
        // Walks the list's children until it finds a row whose last stop is Virar; the loop has no
        // bound, so the list must contain such a row.
        for (int i = 0; row == null || !"Virar".equals(text(row, R.id.last_stop_name)); i++) row = list.getChildAt(i);
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
    }

    /** Taps the row's check-in control and confirms: the dialog that follows, if any. */
    Dialog tapCheckIn() {
        row.findViewById(R.id.checkin_icon_container).performClick();
        // Confirms whatever dialog the tap showed; the return value is the dialog that follows, or
        // null when none does.
        return click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
    }

    static Dialog click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // If the latest dialog is still the one clicked, no new dialog appeared, and null is
        // returned.
        return ShadowDialog.getLatestDialog() == dialog ? null : ShadowDialog.getLatestDialog();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog) {
        // Renders a dialog as "title / message", the form the assertions compare.
        return text(dialog.getWindow().getDecorView(), R.id.alertTitle) + " / " + text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /** Title / text of the notification posted under the id. */
    static String notified(int id) {
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static Notification shown(ServiceController<LocationService> service) {
        // The notification the service last passed to startForeground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    static String title(ServiceController<LocationService> service) {
        return shown(service).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static Intent nextService() {
        // Each call takes the next service Intent from the queue, so an Intent that is read is
        // consumed.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Opens the CheckInActivity the row's check-in started; waits for its stop times. */
    ActivityController<CheckInActivity> openCheckIn() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        while (intent.getComponent().getClassName().contains("Guide")) intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CheckInActivity> checkIn = open(CheckInActivity.class, intent).setup();
        Device.waitUntil(() -> MyApplication.isCheckedIn, 5000);
        return checkIn;
    }

    /** Starts LocationService as CheckInActivity asked, and lets its start point's reply arrive. */
    static ServiceController<LocationService> startService() {
        Intent intent = nextService();
        // Checks that the activity asked for a service start rather than some other action.
        assertEquals("com.calretia.rootin.location_service_start", intent.getAction());
        // Delivered as start command 1; later commands to the same service use id 2.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        // liveStatus leaves "not live" once the backend has replied to the start point.
        Device.waitUntil(() -> !MyApplication.liveStatus.equals("not live"), 5000);
        return service;
    }

    static void checkOutFromNotification(ServiceController<LocationService> service) {
        // Delivers the PendingIntent behind the notification's first action, the Check out button,
        // as another start command.
        service.withIntent(shadowOf(shown(service).actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    static void fix(double lat, double lon, float accuracy) {
        // Advancing the looper 10 s first keeps successive fixes 10 s apart in looper time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix looks
        // current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(Device.locationManager()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    static JSONObject backendStops(int tripId) {
        // Queries the backend directly, outside the app, at the stop_list_query URL with trip_id
        // appended; the body is a JSON array and its first element is used.
        try (InputStream in = new URL(RuntimeEnvironment.getApplication().getString(R.string.stop_list_query) + "trip_id=" + tripId).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), "UTF-8")).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stop statuses the backend gives: 1 for the stops the latest check-in point has passed. */
    static String backendStatuses(int tripId) {
        JSONArray stops = backendStops(tripId).optJSONArray("response");
        StringBuilder statuses = new StringBuilder();
        // One digit per stop in order, so a trip with 8 stops gives an 8-character string such as
        // 11112222; optInt gives 0 when the status is missing.
        for (int i = 0; i < stops.length(); i++) statuses.append(stops.optJSONObject(i).optInt("status"));
        return statuses.toString();
    }

    /** The stop-progress list's row at a position, as the list draws it. */
    static View stopRow(RecyclerView list, int position) {
        // Binds a fresh view-type-0 holder instead of reading a child, so the row is produced even
        // when it is off screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Minutes of "[H hr ]M min left". */
    static int minutesLeft(ServiceController<LocationService> service) {
        String text = shown(service).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        Matcher m = Pattern.compile("(?:(\\d+) hr )?(\\d+) min left").matcher(text);
        assertTrue(text, m.matches());
        // "1 hr 5 min left" gives 60 + 5 = 65; "7 min left" has no hour group and gives 7.
        return (m.group(1) == null ? 0 : Integer.parseInt(m.group(1)) * 60) + Integer.parseInt(m.group(2));
    }

    static int etaMinutes(CheckInActivity activity) {
        // Hours times 60 plus minutes: an hour field of 1 and a minute field of 05 give 65.
        return Integer.parseInt(text(activity, R.id.eta_time_hr)) * 60 + Integer.parseInt(text(activity, R.id.eta_time_min));
    }

    static void minuteTickAnHourLater() {
        MyApplication.clockOffsetSeconds += 3600; // the clock offset an hour more: an hour more left
        // The time-tick broadcast makes the app's receivers recompute their remaining times with
        // the new offset.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkInFromRowGivesEachDialogThenOpensCheckIn() {
        // With location off, the first tap must give the location-not-enabled dialog.
        Device.setLocationOn(false);
        mainAt(false);
        assertTrue(text(tapCheckIn()).startsWith(RuntimeEnvironment.getApplication().getString(R.string.location_not_enabled_string)));

        Device.setLocationOn(true);
        // Location is on but no fix has arrived yet, since start cleared locationFound.
        Dialog noFix = tapCheckIn();
        assertEquals("Can not check in / Unable to locate you.", text(noFix));
        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(19.05, 72.86); // 2 km east of the line
        // Confirming the no-fix dialog tries the check-in again, now with a fix that is off the
        // line.
        assertEquals("Can not check in / Seems like you are not in this train.", text(click(noFix, Dialog.BUTTON_POSITIVE)));

        main.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        Device.feedLocation(19.0544, 72.8406);
        // No dialog after confirming means the check-in was accepted.
        assertEquals(null, tapCheckIn());
        // The trailing space is the empty checked-in destination; the trip's shape has 241
        // coordinates.
        assertEquals("Virar WR_DN 241 ", MyApplication.currentTrip.lastStopName + " " + MyApplication.currentTrip.shapeId + " "
                + MyApplication.currentCoordinates.size() + " " + MyApplication.checkedInDestination);
        assertEquals(MyApplication.currentTrip.currentStopSequence, MyApplication.checkedInStopSequence);
        int tripId = MyApplication.currentTrip.tripId;

        ActivityController<CheckInActivity> checkIn = openCheckIn();
        ServiceController<LocationService> service = startService();
        // Tapping the row again while checked in gives "Already checked in"; confirming it stops
        // LocationService and ends the running check-in.
        row.findViewById(R.id.checkin_icon_container).performClick();
        Dialog already = ShadowDialog.getLatestDialog();
        assertTrue(text(already).startsWith("Already checked in / "));
        click(already, Dialog.BUTTON_POSITIVE);
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // destroy runs the teardown that the stop request would trigger.
        service.destroy();
        assertTrue(!MyApplication.isCheckedIn && checkIn.get().isFinishing());
        // After the old check-in ends, the confirmation leads to a new CheckInActivity for the
        // same trip.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        openCheckIn();
        assertEquals(tripId, (int) MyApplication.currentTrip.tripId);
    }

    @Test
    public void checkInActivityFetchesStopTimesShowsStatusTakesADestinationAndChecksOut() {
        mainAt(true);
        tapCheckIn();
        // With the backend down, CheckInActivity's fetch fails; only create() runs, so the dialogs
        // can be inspected as they come.
        backend.stop();
        ActivityController<CheckInActivity> failing = open(CheckInActivity.class, shadowOf(main.get()).getNextStartedActivity()).create();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while fetching, and the network error dialog replaces it.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Unable to check in / There seems to be a network issue.", text(error));
        assertFalse(progress.isShowing());
        // Retrying shows a second progress dialog and then another alert.
        click(error, Dialog.BUTTON_POSITIVE);
        Device.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != error, 5000);
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        // The negative button gives up: the activity finishes and the trip and coordinates are
        // back to their default instances, compared by identity.
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertTrue(failing.get().isFinishing());
        assertTrue(MyApplication.currentTrip == MyApplication.DEFAULT_TRIP && MyApplication.currentCoordinates == MyApplication.DEFAULT_COORDINATES);

        backend = Device.startBackend();
        tapCheckIn();
        CheckInActivity activity = openCheckIn().get();
        // Once the stop times arrive, the progress dialog is hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Virar", text(activity, R.id.destination_hint_last_stop));
        ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        // 25 ms after opening, CheckInActivity starts the first guide screen.
        assertEquals(CheckinActivityGuide1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The status tab: Virar's time, the trip not live yet, its 8 stops; arrival time and ETA take turns every 4 s.
        assertEquals("Trip progress", text(activity, R.id.custom_tab_view));
        // Virar's scheduled time, since the trip is not live yet.
        assertEquals("11:25 AM", text(activity, R.id.arrival_time) + " " + text(activity, R.id.arrival_time_ampm));
        // Minutes left to stop 7, Virar, rounded up: 30 min 1 s left gives (1801 + 59) / 60 = 31.
        long left = (MyApplication.currentStopTimes.get(7).getDeparture_timestamp() - Calendar.getInstance().getTimeInMillis() / 1000 + 59) / 60;
        // A tolerance of one minute allows a minute boundary to pass between the two readings.
        assertEquals(left, etaMinutes(activity), 1);
        minuteTickAnHourLater();
        assertEquals(left + 60, etaMinutes(activity), 1);
        // The offset is undone so later values follow the real clock again.
        MyApplication.clockOffsetSeconds -= 3600;
        // Not live: no delay message and no live animation.
        assertEquals(View.GONE, activity.findViewById(R.id.delay_message).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.live_wifi_animation).getVisibility());
        assertEquals(8, ((RecyclerView) activity.findViewById(R.id.stop_list_container)).getAdapter().getItemCount());
        View arrival = activity.findViewById(R.id.arrival_time_container), eta = activity.findViewById(R.id.eta_time_container);
        // The arrival time and ETA containers alternate every 4 s of looper time.
        assertTrue(arrival.isShown() && !eta.isShown());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(!arrival.isShown() && eta.isShown());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(arrival.isShown() && !eta.isShown());

        // A stop picked from the remaining ones becomes the destination; the notification follows it.
        ServiceController<LocationService> service = startService();
        // With no destination picked, the notification names the trip's last stop.
        assertEquals("Travelling to Virar", title(service));
        activity.findViewById(R.id.destination_container).performClick();
        ShadowLooper.idleMainLooper();
        ListView remaining = activity.findViewById(R.id.stop_list_view);
        // Four stops remain, with Andheri listed first.
        assertEquals("4 Andheri", remaining.getCount() + " " + remaining.getItemAtPosition(0));
        remaining.getChildAt(0).performClick();
        assertEquals("Andheri Andheri", text(activity, R.id.destination_text) + " " + MyApplication.checkedInDestination);
        // Andheri is stop index 4; its time is the scheduled departure plus liveStatus seconds,
        // formatted in US "h:mm a" to match the screen.
        long andheri = MyApplication.currentStopTimes.get(4).getDeparture_timestamp() + Long.parseLong(MyApplication.liveStatus);
        assertEquals(new SimpleDateFormat("h:mm a", Locale.US).format(new Date(1000 * andheri)),
                text(activity, R.id.arrival_time) + " " + text(activity, R.id.arrival_time_ampm));
        // Picking the destination sent the service a new Intent; delivering it as command 2
        // renames the notification.
        service.withIntent(nextService()).startCommand(0, 2);
        assertEquals("Travelling to Andheri", title(service));

        // The checkout button finishes the screen and stops LocationService; check-in ends only
        // once the service is destroyed.
        activity.findViewById(R.id.checkout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MyApplication.isCheckedIn);
    }

    @Test
    public void locationServiceReportsTheTripAndChecksOutEachWay() throws Exception {
        mainAt(true);
        tapCheckIn();
        ActivityController<CheckInActivity> checkIn = openCheckIn();
        int tripId = MyApplication.currentTrip.tripId;
        ServiceController<LocationService> service = startService();
        assertEquals("Travelling to Virar", title(service));
        assertEquals("Check out", shown(service).actions[0].title);

        // The start point (the fix at Bandra) reached the backend; its reply set the live status and clock offset.
        assertEquals("11112222", backendStatuses(tripId));
        JSONObject stops = backendStops(tripId), virar = stops.getJSONArray("response").getJSONObject(7);
        // liveStatus is Virar's live departure minus its scheduled one, in seconds.
        assertEquals(virar.getLong("live_departure_timestamp") - virar.getLong("departure_timestamp"), Long.parseLong(MyApplication.liveStatus));
        // The offset is local time minus the server's timestamp, give or take 2 s.
        assertEquals(Calendar.getInstance().getTimeInMillis() / 1000 - stops.getLong("server_timestamp"), MyApplication.clockOffsetSeconds, 2);
        assertEquals(TimeUtils.formatDelay(MyApplication.liveStatus), text(checkIn.get(), R.id.delay_message));
        assertEquals(View.VISIBLE, checkIn.get().findViewById(R.id.live_wifi_animation).getVisibility());

        // Past Andheri the current stop advances; the 4th accepted fix sends the batch.
        fix(19.13, 72.848, 10);
        // A fix north of Andheri moves the current stop sequence to 5.
        assertEquals(5, (int) MyApplication.checkedInStopSequence);
        RecyclerView stopList = checkIn.get().findViewById(R.id.stop_list_container);
        // Row 4 of the stop list now carries the last-crossed mark.
        assertEquals(View.VISIBLE, stopRow(stopList, 4).findViewById(R.id.last_crossed).getVisibility());
        fix(19.15, 72.850, 10);
        fix(19.17, 72.852, 10);
        Thread.sleep(1000); // the backend takes the latest point by its second
        // Three fixes so far, so the statuses at the backend are unchanged.
        assertEquals("11112222", backendStatuses(tripId));
        String liveStatus = MyApplication.liveStatus;
        fix(19.19, 72.854, 10);
        // The reply to the fourth fix changes liveStatus; by then the backend marks five stops
        // passed.
        Device.waitUntil(() -> !MyApplication.liveStatus.equals(liveStatus), 5000);
        assertEquals("11111222", backendStatuses(tripId));
        fix(19.2291, 72.8573, 2500); // Borivali, too coarse to count
        // The coarse fix leaves the stop sequence where it was.
        assertEquals(5, (int) MyApplication.checkedInStopSequence);

        int minutes = minutesLeft(service);
        minuteTickAnHourLater();
        // The remaining time in the notification grows by the hour added to the offset, within one
        // minute.
        assertEquals(minutes + 60, minutesLeft(service), 1);

        // The notification's Check out: the stop point (the last fix) reaches the backend, the screen in front closes.
        checkOutFromNotification(service);
        Thread.sleep(1000);
        service.destroy();
        // The stop point marks six stops passed.
        Device.waitUntil(() -> backendStatuses(tripId).equals("11111122"), 5000);
        assertTrue(!MyApplication.isCheckedIn && checkIn.get().isFinishing());

        tapCheckIn();
        openCheckIn();
        service = startService();
        // A fix at Virar, the destination, makes the service check out and stop itself, posting
        // notification 102.
        fix(19.4559, 72.8114, 10); // Virar
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Checked out / Reached destination", notified(102));
        service.destroy();

        tapCheckIn();
        openCheckIn();
        service = startService();
        // Turning location off makes the service check out with notification 101.
        Device.setLocationOn(false);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Checked out / Location disabled", notified(101));
        service.destroy();
        Device.setLocationOn(true);

        tapCheckIn();
        checkIn = openCheckIn();
        service = startService();
        // Five hours of looper time with no fixes lead to a timed-out checkout, notification 103,
        // which also finishes CheckInActivity.
        ShadowLooper.idleMainLooper(5, TimeUnit.HOURS);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // AUTO_CHECKOUT
        assertEquals("Checked out / Trip timed out", notified(103));
        assertTrue(checkIn.get().isFinishing());
    }

    @Test
    public void mainBottomBarFollowsTheCheckInAndTheScreenClosesBehind() {
        mainAt(true);
        tapCheckIn();
        ActivityController<CheckInActivity> checkIn = openCheckIn();
        ServiceController<LocationService> service = startService();
        // Back in front after the check-in, MainActivity shows the bottom bar with origin to
        // destination.
        main.pause().stop().restart().start().resume();
        View bar = main.get().findViewById(R.id.bottom_bar);
        assertTrue(bar.isShown() && main.get().findViewById(R.id.checkin_notification_container).isShown());
        assertEquals("Bandra to Virar", text(bar, R.id.checked_in_msg));
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        // Tapping the bar opens CheckInActivity again.
        main.get().findViewById(R.id.checkin_notification_container).performClick();
        Intent again = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CheckInActivity.class.getName(), again.getComponent().getClassName());

        checkIn.pause().stop(); // the first screen behind; the one opened from the bar shows the trip without a new fetch
        ActivityController<CheckInActivity> front = open(CheckInActivity.class, again).setup();
        // Counts every ProgressDialog shown in this test: only one, from the first screen.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
        assertEquals("Virar", text(front.get(), R.id.destination_hint_last_stop));
        checkOutFromNotification(service);
        service.destroy();
        // A notification checkout finishes both CheckInActivity screens and hides MainActivity's
        // bottom bar.
        assertTrue(checkIn.get().isFinishing() && front.get().isFinishing());
        assertEquals(View.GONE, bar.getVisibility());
    }
}
