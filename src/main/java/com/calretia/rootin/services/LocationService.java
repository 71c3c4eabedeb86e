/*
 * Runs as a foreground service for one checked-in trip. It records the device's position as JSON
 * points and posts them in batches to a check-in endpoint through the shared Volley queue.
 * onCreate reads the trip from MyApplication, shows the countdown notification, arms a five-hour
 * timeout and connects the Google API client. onConnected then sends a start point and subscribes
 * to updates, and onLocationChanged adds points, detects arrival and tracks the stop already
 * passed. Server answers update MyApplication's delay and clock offset and rebuild the
 * notification. Every stop ends in onDestroy, which sends a final stop point, resets the shared
 * trip state and broadcasts how the trip ended.
 */
package com.calretia.rootin.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calretia.rootin.R;
import com.calretia.rootin.activities.CheckInActivity;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.network.VolleyManager;
import com.calretia.rootin.models.LocationQueryResponse;
import com.calretia.rootin.utility.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    // Constants
    private final String providersChangedAction = "android.location.PROVIDERS_CHANGED";
    private final String logTag = "LocationService";
    /**
     * Notification ids are shared with ProvidersChangedReceiver (it posts disabledNotificationId);
     * showCheckInNotification cancels 101, 102 and 103 when the trip notification is shown again.
     */
    private final int foregroundNotificationId = 100;
    final int disabledNotificationId = 101;
    private final int reachedNotificationId = 102;
    private final int checkoutNotificationId = 103;
    private final int locationIntervalMillis = 10000;
    /**
     * 18 * 1000 * 1000 ms is 18,000,000 ms, which is five hours; after that timeoutTask checks the
     * user out automatically.
     */
    private final int timeoutMillis = 18 * 1000 * 1000;
    /**
     * A batch is sent after every fourth fix that passes the accuracy check in onLocationChanged.
     */
    private final int fixesPerBatch = 4;
    /**
     * Counts attempts per batch, with the first send included: errorCount reaches 4 after the
     * fourth timeout or network error, and no resend follows.
     */
    private final int maxSendAttempts = 4;
    /**
     * getLastLocation is polled up to this many times in onConnected.
     */
    private final int maxLocationAttempts = 4;
    /**
     * Per-attempt timeout handed to Volley, whose own retries are switched off so that
     * onErrorResponse alone decides on resending.
     */
    private final int requestTimeoutMillis = 6 * 1000;

    // Receivers
    private ProvidersChangedReceiver providersReceiver;
    private TimeTickReceiver timeTickReceiver;

    // Intent filters
    private IntentFilter providersFilter;
    private IntentFilter timeTickFilter;

    // Data
    Integer isStart;
    /**
     * Becomes 1 only in onDestroy, which also keeps onResponse from updating the live status after
     * checkout.
     */
    Integer isStop;
    /**
     * Reset to 0 before each new batch; the first successful response sets it to 1, so any later
     * response for that batch is ignored.
     */
    Integer responseHandled;
    /**
     * Points not yet confirmed by the server: cleared on a successful response or a non-network
     * error, and kept after network failures so they go out with the next batch.
     */
    JSONArray pendingPoints;
    String userId;
    /**
     * Copied from MyApplication.currentTrip at creation, so it keeps its value after onDestroy
     * resets that global.
     */
    Integer tripId;

    Integer errorCount;
    /**
     * Accepted fixes since the last batch send, from 0 up to fixesPerBatch.
     */
    private Integer fixCount;

    private Notification foregroundNotification;

    // Location updates
    Double latitude;
    Double longitude;
    Float accuracy;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;

    // Auto check out
    private Runnable timeoutTask;
    private Handler handler;
    /**
     * Set only by timeoutTask, so onDestroy can tell a timeout from any other kind of stop.
     */
    Boolean autoCheckout;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize variables
        buildApiClient();
        isStart = 1;
        isStop = 0;
        fixCount = 0;
        errorCount = 0;
        responseHandled = 0;
        pendingPoints = new JSONArray();
        userId = getAccountEmail();
        autoCheckout = false;
        // MyApplication.currentTrip must be set before the service starts; showCheckInNotification
        // next also reads the checked-in destination, stop times and station lists from
        // MyApplication.
        tripId = MyApplication.currentTrip.tripId;

        // Start foreground service
        showCheckInNotification();

        // Auto check out handler
        handler = new Handler();
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                // The flag is set before stopSelf because onDestroy reads it to choose the
                // timed-out notification and broadcast.
                autoCheckout = true;
                stopSelf();
            }
        };
        handler.postDelayed(timeoutTask, timeoutMillis);

        // Create receiver to receive providers changed broadcast intent
        providersFilter = new IntentFilter();
        providersFilter.addAction(providersChangedAction);
        providersReceiver = new ProvidersChangedReceiver(this);
        // Registered here and unregistered in onDestroy; the receiver stops the service when
        // location is turned off.
        registerReceiver(providersReceiver, providersFilter);

        // Create receiver to receive time tick broadcast intent
        timeTickFilter = new IntentFilter();
        timeTickFilter.addAction("android.intent.action.TIME_TICK");
        timeTickReceiver = new TimeTickReceiver(this);
        // TIME_TICK arrives once a minute and refreshes the countdown in the notification.
        registerReceiver(timeTickReceiver, timeTickFilter);

        // Start sending location data to server
        apiClient.connect();
    }

    /**
     * START_STICKY asks the system to restart the service if it is killed; such a restart brings a
     * null intent, and a start with no action asks nothing either.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        // Process notification action
        if (intent.getAction().equals("com.calretia.rootin.location_service_stop")) {
            stopSelf();
        } else if (intent.getAction().equals("com.calretia.rootin.location_show_destination_reached_notification_service_stop")) {
            stopSelf();
            showReachedNotification();
        } else if (intent.getAction().equals("com.calretia.rootin.location_service_update_destination")) {
            // Rebuilds the notification, whose title and countdown come from
            // MyApplication.checkedInDestination.
            refreshNotification();
        }
        return START_STICKY;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Send starting location if available
        for (int i = 0; i < maxLocationAttempts; i++) {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                accuracy = lastLocation.getAccuracy();

                String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);
                JSONObject point = new JSONObject();
                try {
                    point.put("user_id", userId);
                    point.put("is_start", isStart);
                    point.put("is_stop", isStop);
                    point.put("trip_id", tripId);
                    point.put("lat", latitude);
                    point.put("lon", longitude);
                    point.put("timestamp", timestamp);
                    point.put("accuracy", accuracy);
                } catch (JSONException e) {
                }
                // The start point is sent at once instead of waiting for a batch of four fixes.
                pendingPoints.put(point);
                isStart = 0;

                // A new batch begins, so the retry counter and the response guard are reset before
                // sending.
                errorCount = 0;
                responseHandled = 0;
                try {
                    sendCheckins(pendingPoints);
                } catch (JSONException e) {
                }
                break;
            }
        }

        // Setup the location request
        locationRequest = new LocationRequest();
        // Requests updates every 10 s at balanced power; with the fastest interval equal to the
        // interval, fixes do not arrive more often than that.
        locationRequest.setInterval(locationIntervalMillis);
        locationRequest.setFastestInterval(locationIntervalMillis);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Start location updates
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Update location data
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();

        // Location accuracy is a radius in metres. Fixes at 2000 m or worse still update the
        // fields above but are not recorded and are not used for arrival or stop tracking.
        if (accuracy < 2000.0F) {
            fixCount++;
            String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);

            JSONObject point = new JSONObject();
            try {
                point.put("user_id", userId);
                point.put("is_start", isStart);
                point.put("is_stop", isStop);
                point.put("trip_id", tripId);
                point.put("lat", latitude);
                point.put("lon", longitude);
                point.put("timestamp", timestamp);
                point.put("accuracy", accuracy);
            } catch (JSONException e) {
            }
            pendingPoints.put(point);
            isStart = 0;

            // Stored for other screens; onDestroy resets them to their defaults.
            MyApplication.currentStartLatitude = latitude;
            MyApplication.currentStartLongitude = longitude;

            // Calculate the minimum distance between the location and the trip path and it's fraction
            Double nearestFraction = 0.0;
            Double secondNearestFraction = 0.0;
            Double minDist1 = MainActivity.searchRadius;
            for (int i = 0; i < MyApplication.currentCoordinates.size(); i++) {
                Double d = Math.sqrt((MyApplication.currentCoordinates.get(i).get(0) - latitude) * (MyApplication.currentCoordinates.get(i).get(0) - latitude) + (MyApplication.currentCoordinates.get(i).get(1) - longitude) * (MyApplication.currentCoordinates.get(i).get(1) - longitude));
                if (d < minDist1) {
                    nearestFraction = MyApplication.currentCoordinates.get(i).get(2);
                    minDist1 = d;
                }
            }

            // Mark user as reached the destination
            if (minDist1 < 18) {
                // getPassengerDestinationIndex is used 1-based here, hence the - 1 before indexing
                // currentStopTimes.
                int index = TimeUtils.getPassengerDestinationIndex(MyApplication.currentTrip, MyApplication.checkedInDestination) - 1;
                if (nearestFraction >= MyApplication.currentStopTimes.get(index).getTrip_fraction()) {
                    stopSelf();
                    showReachedNotification();
                } else {
                    // Calculate the second minimum distance between the location and the trip path and it's fraction
                    Double secondMinDist = MainActivity.searchRadius;
                    for (int i = 0; i < MyApplication.currentCoordinates.size(); i++) {
                        Double d = Math.sqrt((MyApplication.currentCoordinates.get(i).get(0) - latitude) * (MyApplication.currentCoordinates.get(i).get(0) - latitude) + (MyApplication.currentCoordinates.get(i).get(1) - longitude) * (MyApplication.currentCoordinates.get(i).get(1) - longitude));
                        if (minDist1 < d & d < secondMinDist) {
                            secondNearestFraction = MyApplication.currentCoordinates.get(i).get(2);
                            secondMinDist = d;
                        }
                    }
                    Double minFraction = Math.min(nearestFraction, secondNearestFraction);

                    // Find the stop sequence for the current trip fraction
                    int stopSequence = 1;
                    for (int j = 0; j < MyApplication.currentStopTimes.size(); j++) {
                        if (MyApplication.currentStopTimes.get(j).getTrip_fraction() > minFraction) {
                            stopSequence = j;
                            break;
                        } else if (MyApplication.currentStopTimes.get(j).getTrip_fraction() == minFraction) {
                            stopSequence = j + 1;
                            break;
                        }
                    }
                    // Never reported below the trip's current stop sequence.
                    stopSequence = Math.max(stopSequence, MyApplication.currentTrip.getCurrentStopSequence());

                    // Broadcasts only on change, so repeated fixes near the same stop send
                    // nothing.
                    if (stopSequence != MyApplication.checkedInStopSequence) {
                        MyApplication.checkedInStopSequence = stopSequence;

                        // Update the trip status
                        Intent currentFinderIntent = new Intent("com.calretia.rootin.LOCATIONUPDATE");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(currentFinderIntent);
                    }
                }
            }
        }

        // The check sits outside the accuracy block, but fixCount only grows inside it, so this
        // fires right after every fourth accepted fix. It sends all pending points, including any
        // left from a batch that failed on the network; at the requested 10 s interval this is
        // about every 40 s.
        if (fixCount == fixesPerBatch) {
            fixCount = 0;

            errorCount = 0;
            responseHandled = 0;
            try {
                sendCheckins(pendingPoints);
            } catch (JSONException e) {
            }
        }
    }

    private synchronized void buildApiClient() {
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * stopForeground(true) removes the current notification before showCheckInNotification
     * rebuilds it and calls startForeground again. This runs on each minute tick, on a destination
     * change and on a handled server response.
     */
    final void refreshNotification() {
        stopForeground(true);
        showCheckInNotification();
    }

    /**
     * Posted under its own id, separate from the foreground id 100, so stopForeground in onDestroy
     * leaves it in place.
     */
    private void showReachedNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(getResources().getColor(R.color.colorPrimaryDark));
        Notification notification = notificationBuilder.setContentTitle("Checked out")
                .setContentText("Reached destination")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("Checked out since you have reached destination."))
                .build();

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(reachedNotificationId,
                notification);

        Toast toast = Toast.makeText(this, "Reached destination\nChecked out since reached destination",
                Toast.LENGTH_SHORT);
        // The toast text has two lines, so its message view is looked up to centre them; the
        // lookup can return null, hence the check.
        TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Wraps the points in one object with the current Unix time in seconds and posts a one-element
     * JSON array to the URL in R.string.checkin_query. The success listener acts on the first
     * answer per batch, and the error listener resends the same points after timeouts or network
     * errors. onConnected and onLocationChanged reset errorCount and responseHandled before
     * calling this.
     */
    public final void sendCheckins(final JSONArray points) throws JSONException {
        // Send current location data to the server
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);

        JSONObject dict = new JSONObject();
        dict.put("curr_timestamp", timestamp);
        dict.put("checkin_list", points);
        JSONArray jsonPostArray = new JSONArray();
        jsonPostArray.put(dict);

        String query = getResources().getString(R.string.checkin_query);
        RequestQueue queue = VolleyManager.getInstance().requestQueue;
        JsonArrayRequest checkinRequest = new JsonArrayRequest(query, jsonPostArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (responseHandled == 0) {
                            responseHandled = 1;
                            pendingPoints = new JSONArray();
                            if (isStop == 0) {
                                List<LocationQueryResponse> locationQueryResponse = new ArrayList<>();

                                Long current = Calendar.getInstance().getTimeInMillis() / 1000;
                                long serverTimestamp = current;
                                try {
                                    // Get checkin response time
                                    JSONObject jObj = response.getJSONObject(0);
                                    serverTimestamp = jObj.getLong("server_timestamp");

                                    // Get locations list from the response
                                    JSONArray jArray = jObj.getJSONArray("response");
                                    ObjectMapper objectMapper = new ObjectMapper();
                                    locationQueryResponse = objectMapper
                                            .readValue(jArray.toString(),
                                                    new TypeReference<ArrayList<LocationQueryResponse>>() {
                                                    });

                                } catch (IOException e) {
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // An empty or unreadable answer has no latest update to apply.
                                if (locationQueryResponse.isEmpty()) {
                                    return;
                                }

                                // Update the live status from the latest response
                                LocationQueryResponse latestUpdate =
                                        locationQueryResponse.get(locationQueryResponse.size() - 1);
                                Double distanceFromSource = latestUpdate.getTrip_fraction() * 1000;
                                if (distanceFromSource <= 0) {
                                    distanceFromSource = 0.0;
                                } else if (distanceFromSource >= 1000) {
                                    distanceFromSource = 1000.0;
                                }
                                MyApplication.liveStatus = latestUpdate.getDelay();
                                // Positive when the device clock is ahead of the server; for
                                // example, device 1000 s and server 990 s give an offset of 10.
                                MyApplication.clockOffsetSeconds = current - serverTimestamp;

                                // Update quick card
                                refreshNotification();

                                // Broadcast the query response
                                Intent intent = new Intent("com.calretia.rootin.LOCATIONQUERYRESPONSE");
                                LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(intent);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Timeouts and network errors resend the same points until errorCount
                        // reaches maxSendAttempts, and after that the points stay pending; any
                        // other error discards every pending point.
                        if (error instanceof TimeoutError || error instanceof NetworkError) {
                            errorCount++;
                            if (errorCount < maxSendAttempts) {
                                try {
                                    sendCheckins(points);
                                } catch (JSONException e) {
                                }
                            }
                        } else {
                            pendingPoints = new JSONArray();
                        }
                    }
                });

        // Sets a 6 s timeout, zero Volley retries and no backoff, so each onErrorResponse call
        // stands for exactly one failed attempt.
        checkinRequest.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMillis, 0, 0.0F));

        queue.add(checkinRequest);
    }

    /**
     * Returns the name of the first account of type com.google. If there is none, it returns a
     * random number from 0 to 9999 joined to a fixed domain suffix, drawn anew on each call.
     */
    private String getAccountEmail() {
        AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        String possibleEmail = String.valueOf(new Random().nextInt(10000)) + "@dummy.com";
        for (Account account : accounts) {
            if (account.type.equalsIgnoreCase("com.google")) {
                possibleEmail = account.name;
                break;
            }
        }
        return possibleEmail;
    }

    /**
     * Tapping the notification opens CheckInActivity, and the Check out action sends the stop
     * action back to onStartCommand. FLAG_UPDATE_CURRENT reuses the same pending intents on every
     * rebuild.
     */
    private void showCheckInNotification() {
        Intent checkInIntent = new Intent(this, CheckInActivity.class);

        Intent checkOutIntent = new Intent(this, LocationService.class);
        checkOutIntent.setAction("com.calretia.rootin.location_service_stop");

        PendingIntent pCheckInIntent =
                PendingIntent.getActivity(this, 0, checkInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pCheckOutIntent =
                PendingIntent.getService(this, 0, checkOutIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(getResources().getColor(R.color.colorPrimaryDark));
        // The destination index is 1-based, so index - 1 selects the destination's stop id and
        // stop times. The title uses the station name found at that stop id's position in
        // MyApplication.stationStopIds.
        int destinationIndex = TimeUtils.getPassengerDestinationIndex(MyApplication.currentTrip, MyApplication.checkedInDestination);
        notificationBuilder = notificationBuilder.setContentTitle("Travelling to " + MyApplication.stationNames.get(MyApplication.stationStopIds.
                indexOf(MyApplication.currentTrip.getStopIdList().get(destinationIndex - 1))));
        // Departure time at the destination, adjusted by TimeUtils using the live delay held in
        // MyApplication.liveStatus.
        Long departureTimestamp = TimeUtils.toLiveTimestamp(MyApplication.currentStopTimes.get(destinationIndex - 1)
                .getDeparture_timestamp(), MyApplication.liveStatus);
        // Shifting the device clock by clockOffsetSeconds makes the countdown follow server time.
        Long currentTimestamp = Calendar.getInstance().getTimeInMillis() / 1000 - MyApplication.clockOffsetSeconds;
        // The seconds left are turned into minutes by TimeUtils, and a past departure shows as 0.
        // The split yields hours then minutes, and the hours part is left out of the text when it
        // is zero.
        int remaining = TimeUtils.roundUpMinutes((int) (departureTimestamp - currentTimestamp));
        Integer[] hoursMinutes = TimeUtils.splitHoursMinutes(remaining <= 0 ? 0 : remaining);
        notificationBuilder = notificationBuilder.setContentText(hoursMinutes[0] != 0
                ? hoursMinutes[0] + " hr " + hoursMinutes[1] + " min left"
                : hoursMinutes[1] + " min left");
        notificationBuilder.setContentIntent(pCheckInIntent);
        notificationBuilder.addAction(0, "Check out", pCheckOutIntent);
        foregroundNotification = notificationBuilder.build();
        // Re-posting under the same id each time keeps a single ongoing notification.
        startForeground(foregroundNotificationId, foregroundNotification);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(reachedNotificationId);
        notificationManager.cancel(disabledNotificationId);
        notificationManager.cancel(checkoutNotificationId);
    }

    @Override
    public void onDestroy() {
        // Reset variables
        MyApplication.currentTrip = MyApplication.DEFAULT_TRIP;
        MyApplication.currentStopTimes = MyApplication.DEFAULT_STOP_TIMES;
        MyApplication.isCheckedIn = MyApplication.DEFAULT_IS_CHECKED_IN;
        MyApplication.checkedInDestination = "";
        MyApplication.liveStatus = "not live";
        MyApplication.checkedInStopSequence = MyApplication.DEFAULT_STOP_SEQUENCE;
        MyApplication.currentStartLatitude = MyApplication.DEFAULT_LATITUDE;
        MyApplication.currentStartLongitude = MyApplication.DEFAULT_LONGITUDE;
        MyApplication.clockOffsetSeconds = 0L;
        MyApplication.currentCoordinates = MyApplication.DEFAULT_COORDINATES;

        // Stop location updates; a client still connecting is disconnected too
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();

        // Build the stop point
        isStop = 1;
        String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000);
        JSONObject point = new JSONObject();
        try {
            point.put("user_id", userId);
            point.put("is_start", isStart);
            point.put("is_stop", isStop);
            point.put("trip_id", tripId);
            point.put("lat", latitude);
            point.put("lon", longitude);
            point.put("timestamp", timestamp);
            point.put("accuracy", accuracy);
        } catch (JSONException e) {
        }

        // Send current end location after the points not yet delivered
        pendingPoints.put(point);
        try {
            // Because isStop is now 1, any response to this send skips the live status update and
            // the notification refresh.
            sendCheckins(pendingPoints);
        } catch (JSONException e) {
        }

        // After a timeout the task has already run; otherwise it is cancelled so it does not fire
        // once this service is gone.
        if (!autoCheckout) {
            handler.removeCallbacks(timeoutTask);
        }

        // Unregister receivers
        unregisterReceiver(providersReceiver);
        unregisterReceiver(timeTickReceiver);

        // A timeout is reported with AUTO_CHECKOUT, notification 103 and a toast; every other stop
        // only gets the CHECKOUT broadcast from here.
        if (autoCheckout) {
            Intent autoCheckoutIntent = new Intent("com.calretia.rootin.AUTO_CHECKOUT");
            LocalBroadcastManager.getInstance(this).sendBroadcast(autoCheckoutIntent);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.colorPrimaryDark));
            Notification notification = notificationBuilder.setContentTitle("Checked out")
                    .setContentText("Trip timed out")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Checked out automatically after 5 hours."))
                    .build();

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(checkoutNotificationId,
                    notification);

            Toast toast = Toast.makeText(this, "Trip timed out\nChecked out automatically after 5 hours",
                    Toast.LENGTH_SHORT);
            TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setGravity(Gravity.CENTER);
            }
            toast.show();
        } else {
            Intent manualCheckoutIntent = new Intent("com.calretia.rootin.CHECKOUT");
            LocalBroadcastManager.getInstance(this).sendBroadcast(manualCheckoutIntent);
        }

        // Removes the foreground trip notification; the checkout notifications use other ids and
        // remain.
        stopForeground(true);
        super.onDestroy();
    }
}
