/*
 * Shows the upcoming trips that pass a chosen origin station at a query time the user can pick or
 * shift, optionally narrowed to trips still heading for a chosen destination. The origin comes
 * from a search screen or, on the first location reading inside the city bounds, from the nearest
 * station. Either path calls loadTrips, whose Volley response trims and marks trips relative to
 * the origin and hands them to refreshTripList for display. Station names and stop ids are mapped
 * through parallel lists held in MyApplication, and the displayed query-time label is parsed again
 * whenever a new timestamp is needed. Only one of five content views is visible at a time,
 * switched by showView through viewTags, while lifecycle methods connect and release the location
 * client and the checkout receiver.
 */
package com.calretia.rootin.activities;

import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calretia.rootin.R;
import com.calretia.rootin.adapters.StopTimeListAdapter;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.howtouse.MainActivityGuide1;
import com.calretia.rootin.howtouse.MainActivityGuide4;
import com.calretia.rootin.models.Trip;
import com.calretia.rootin.network.TripParser;
import com.calretia.rootin.network.VolleyManager;
import com.calretia.rootin.utility.CityBounds;
import com.calretia.rootin.utility.TimeUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own location-client callbacks and location listener, so buildGoogleApiClient and
 * onConnected pass this to the fused-location API.
 */
public class MainActivity extends AppCompatActivity implements
        ConnectionCallbacks,
        OnConnectionFailedListener,
        LocationListener
{
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    /**
     * Socket timeout in milliseconds for each trip request; loadTrips pairs it with zero retries,
     * so one slow reply ends in the error view.
     */
    public static final Integer retryTimeout = 6000;
    /**
     * Starting minimum for the nearest-station search in onLocationChanged, compared against
     * distances in degrees of latitude and longitude; such differences stay well under 1000, so
     * any station list with at least one entry yields a match.
     */
    public static final Double searchRadius = 1000.0;
    public static final Double checkInRadius = 1.25;

    /**
     * Holds the first-run flags that refreshTripList and onResume read to decide when the guide
     * screens open.
     */
    private SharedPreferences firstTimePrefs;
    private SharedPreferences.Editor firstTimeEditor;

    /**
     * Holds the rate and share launch counters that onCreate updates once per creation.
     */
    private SharedPreferences rateSharePrefs;
    SharedPreferences.Editor rateShareEditor;


    private View currentView;
    GoogleApiClient googleApiClient;
    StopTimeListAdapter tripAdapter;
    private LinearLayoutManager tripLayoutManager;
    private RequestQueue requestQueue;

    private IntentFilter checkoutFilter;
    private MainReceiver checkoutReceiver;

    private AppBarLayout appBar;
    DrawerLayout drawerLayout;

    private TextView originText;
    private TextView originHint;

    TextView destinationText;
    TextView destinationHint;
    ImageView destinationClear;

    private RelativeLayout progressView;
    RecyclerView stopTimeList;

    RelativeLayout noResultsView;
    RelativeLayout progressErrorView;
    TextView progressErrorTitle;
    TextView progressErrorMessage;
    private RelativeLayout noOriginView;

    private LinearLayout queryTimeContainer;
    TextView queryTime;
    TextView queryTimeAmPm;
    private ImageView queryTimeMinus;
    private ImageView queryTimePlus;
    private ImageView refreshIcon;

    private FrameLayout bottomBar;
    private RelativeLayout checkinNotificationContainer;
    private TextView checkedInMessage;

    private RelativeLayout locationNotificationContainer;
    private TextView locationDisabledMessage;
    private TextView outOfCityMessage;

    /**
     * Tags naming the content view showView last made visible; currentViewTag holds one of them,
     * and other methods compare against it, for example to leave the error view in place.
     */
    public final String noVisibleViewTag = "no_visible_view_tag";
    public final String progressViewTag = "progress_view_tag";
    public final String progressErrorViewTag = "progress_error_view_tag";
    public final String noResultsFoundViewTag = "no_results_found_view_tag";
    public final String noOriginSetViewTag = "no_origin_set_view_tag";
    public final String stopTimeListViewTag = "stop_time_list_recycler_view_tag";

    private final String screenName = "Main Activity";

    /**
     * Wait before a drawer action opens a screen, counted from when onNavigationItemSelected
     * closes the drawer.
     */
    private final int delayMs = 300;
    /**
     * Interval for location updates in onConnected; updates stop after the first non-null reading
     * anyway.
     */
    private final int updateIntervalMs = 1000;
    private final int maxItems = 30;
    /**
     * Request codes matched in onActivityResult to tell origin results from destination results.
     */
    private final int originRequestCode = 1001;
    private final int destinationRequestCode = 1002;

    /**
     * Trips from the last successful response, already trimmed to those that have not passed the
     * origin; the destination filter works on a copy, so clearing the destination can show this
     * list again.
     */
    List<Trip> trips = new ArrayList<>();
    /**
     * Maps each switchable content view to its tag; showView looks the tag up here, so only views
     * registered in onCreate may be passed to it.
     */
    private Map<View, String> viewTags = new HashMap<>();

    /**
     * Kept current by the drawer listener so onBackPressed closes the drawer instead of leaving
     * the screen.
     */
    Boolean drawerOpen = false;
    /**
     * Set by showOrigin and never cleared here; it gates destination search, the map action, trip
     * processing in loadTrips and the automatic origin pick.
     */
    Boolean originSet = false;
    Boolean destinationSet = false;

    /**
     * Starts as the no-visible-view tag so the first showView call hides nothing.
     */
    String currentViewTag = noVisibleViewTag;


    /**
     * Hides the previously shown view unless nothing has been shown yet, then shows the given view
     * and records its tag from viewTags. For any view other than the trip list, the app bar
     * behavior receives an upward fling with a negative velocity of three bar heights, so the bar
     * expands above content that does not scroll.
     */
    private void showView(View view) {
        try {
            if (!currentViewTag.equals(noVisibleViewTag))
                currentView.setVisibility(View.INVISIBLE);
        }
        catch (NullPointerException ex) {

        }

        view.setVisibility(View.VISIBLE);
        currentView = view;
        // A view not in viewTags gives a null tag here, and the equals call below would then
        // throw.
        currentViewTag = viewTags.get(currentView);

        if (!currentViewTag.equals(stopTimeListViewTag)) {
            ((AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior())
                    .onNestedFling((CoordinatorLayout) appBar.getParent(), appBar, null, 0, -appBar.getHeight() * 3, false);
        }
    }

    /**
     * Location updates stop before the search opens, so no location reading can pick the nearest
     * station while the user is choosing one by hand; onStart connects the client again on return.
     */
    private void openOriginSearch() {
        if (googleApiClient.isConnected())
            stopLocationUpdates();

        Intent touchIntent = new Intent(MainActivity.this, OriginSearchActivity.class);
        startActivityForResult(touchIntent, originRequestCode);
    }

    // Moves the query time by the given number of minutes and reloads the trips
    private void shiftQueryTime(int minutes) {
        // Rebuilds today's date at the hour and minute shown in the label, with seconds carried
        // over from now, adds the shift in epoch seconds and formats the result. Example: 11:50 PM
        // plus 15 gives 23:50 plus 900 s, which rolls into the next day at 00:05, so
        // formatQueryTime gets hour 0 and minute 5 and loadTrips receives a next-day timestamp.
        Integer[] queryTimeArray = TimeUtils.parseQueryTime((String) queryTime.getText(),
                (String) queryTimeAmPm.getText());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, queryTimeArray[0]);
        calendar.set(Calendar.MINUTE, queryTimeArray[1]);

        long dateTime = calendar.getTimeInMillis() / 1000 + minutes * 60;
        calendar.setTimeInMillis(dateTime * 1000);

        showQueryTime(TimeUtils.formatQueryTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0));
        loadTrips(dateTime);
    }

    /**
     * Scrolls to the first trip not marked crossed, which loadTrips sets on trips standing at the
     * origin's stop; if every trip is marked, position 0 is used. Example: crossed flags true,
     * true, false give position 2.
     */
    private void scrollToNextStop(List<Trip> localTrips) {
        int nextStopSequence = 0;
        for (int i = 0; i < localTrips.size(); i++) {
            if (!localTrips.get(i).crossed) {
                nextStopSequence = i;
                break;
            }
        }

        tripLayoutManager.scrollToPosition(nextStopSequence);
    }

    private void openDestinationSearch() {
        // Destination filtering works on the origin's trips, so without an origin only a toast is
        // shown.
        if (originSet) {
            Intent touchIntent = new Intent(MainActivity.this, DestinationSearchActivity.class);
            startActivityForResult(touchIntent, destinationRequestCode);
        }
        else
            showSetOriginToast();
    }

    /**
     * The name shown here is read back by loadTrips, refreshTripList's caller chain and the map
     * action, and must match an entry in MyApplication.stationNames for the stop-id lookup to
     * succeed.
     */
    private void showOrigin(String startSource) {
        originHint.setVisibility(View.GONE);
        originText.setVisibility(View.VISIBLE);
        originText.setText(startSource);
        originSet = true;

    }

    final void updateBottomBar() {
        // The bar is hidden first and shown again only while checked in. The check-in row then
        // replaces any location message.
        bottomBar.setVisibility(View.GONE);
        if (MyApplication.isCheckedIn) {
            bottomBar.setVisibility(View.VISIBLE);
            checkinNotificationContainer.setVisibility(View.VISIBLE);
            locationNotificationContainer.setVisibility(View.GONE);

            // The result is used below as a 1-based sequence, the same way as
            // getCurrentStopSequence.
            int passengerDestinationIndex = TimeUtils.getPassengerDestinationIndex(MyApplication.currentTrip, MyApplication.checkedInDestination);

            // Sequences are 1-based, so one is subtracted before indexing the trip's stop ids;
            // each stop id is then turned into a name through the parallel stationStopIds and
            // stationNames lists. Example: current sequence 3 reads stopIdList element 2.
            String originStationName = MyApplication.stationNames.get(MyApplication.stationStopIds.indexOf(MyApplication.currentTrip.getStopIdList().get(MyApplication.currentTrip.getCurrentStopSequence() - 1)));
            String destinationStationName = MyApplication.stationNames.get(MyApplication.stationStopIds.indexOf(MyApplication.currentTrip.getStopIdList().get(passengerDestinationIndex - 1)));

            String message = originStationName + " to " + destinationStationName;
            checkedInMessage.setText(message);
        }
    }

    // Shows all loaded trips without the destination filter
    private void showUnfilteredTrips() {
        // Left alone while the error view is up, so a failed load keeps its message. The list view
        // is shown first and replaced by the no-results view when nothing was loaded; the empty
        // filter string tells the adapter no destination applies. Unlike refreshTripList, no
        // first-run guide is triggered here.
        if (!currentViewTag.equals(progressErrorViewTag)) {
            showView(stopTimeList);
            List<Trip> localTrips = trips;
            if (localTrips.size() == 0) {
                showView(noResultsView);
            }
            else {
                tripAdapter.setTrips(localTrips, "");
                stopTimeList.setAdapter(tripAdapter);
                scrollToNextStop(localTrips);
                stopTimeList.invalidate();
            }
        }
    }

    // Building the GoogleApi client
    private synchronized void buildGoogleApiClient() {
        // Registers this activity for connection callbacks; the client connects in onStart and,
        // once connected, onConnected asks for location updates.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Removing updates happens only on a connected client, so calling this twice is harmless; a
     * client still connecting is disconnected too, so it never calls back.
     */
    final void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    /**
     * Displays the stored trips, keeping only those whose stop list reaches the destination after
     * the train's current position when a destination is set. The destination name is mapped to a
     * stop id through the parallel name and id lists, so it must be a known station name.
     */
    final void refreshTripList() {
        showView(stopTimeList);
        List<Trip> workingList = trips;
        String destinationFilter = "";
        if (destinationSet) {
            destinationFilter = (String) destinationText.getText();
            int destinationId = MyApplication.stationStopIds.get(MyApplication.stationNames.indexOf(destinationFilter));
            workingList = new ArrayList<>();
            for (int i = 0; i < trips.size(); i++) {
                // indexOf gives -1 when a trip skips the destination, which never exceeds a
                // current index of zero or more. Example: current sequence 4 means index 3; a
                // destination at index 5 keeps the trip, one at index 2 drops it.
                if (trips.get(i).stopIdList.indexOf(destinationId) > trips.get(i).currentStopSequence - 1) {
                    workingList.add(trips.get(i));
                }
            }
        }

        if (workingList.size() == 0) {
            showView(noResultsView);
        }
        else {
            tripAdapter.setTrips(workingList, destinationFilter);
            stopTimeList.setAdapter(tripAdapter);

            scrollToNextStop(workingList);

            // On the first non-empty list ever shown the loaded flag is set, and the fourth guide
            // opens only if the first-guide flag checked in onResume already reads false; either
            // way this branch runs at most once.
            if (!firstTimePrefs.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_FIRST_TIME_TRIP_LIST_LOADED", false)) {
                firstTimeEditor.putBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_FIRST_TIME_TRIP_LIST_LOADED", true);
                firstTimeEditor.apply();

                if (!firstTimePrefs.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME", true)) {
                    Intent firstTimeUseIntent = new Intent(MainActivity.this, MainActivityGuide4.class);
                    startActivity(firstTimeUseIntent);
                }
            }
        }
    }

    private void openCheckIn() {
        startActivity(new Intent(MainActivity.this, CheckInActivity.class));
    }

    /**
     * Opens the system location settings; reached from the location-disabled message that onStart
     * shows.
     */
    private void openLocationSettings() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Starts LoginActivity delayMs after the drawer item was chosen; the other AfterDelay methods
     * below follow the same pattern with their own targets.
     */
    private void openSettingsAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        }, delayMs);
    }

    private void openFeedbackAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, SubmitFeedbackActivity.class));
            }
        }, delayMs);
    }

    private void shareAppAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                shareApp();
            }
        }, delayMs);
    }

    private void rateAppAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                rateApp();
            }
        }, delayMs);
    }

    private void openAboutAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        }, delayMs);
    }

    /**
     * Opens the store page for this package through a market URI; when no app handles that scheme
     * an error toast is shown, with its text centered only if the toast view has the standard
     * message field.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast errorToast = Toast.makeText(MainActivity.this, "Error: Not able to launch Google Play store", Toast.LENGTH_SHORT);
            TextView toastContainer = (TextView) errorToast.getView().findViewById(android.R.id.message);
            if (toastContainer != null) toastContainer.setGravity(Gravity.CENTER);
            errorToast.show();
        }
    }

    /**
     * Offers the fixed promotional text through the system chooser, so the user picks the sending
     * app.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Know how late your local train is running. Download Rootin app from Google Play.\nhttp://share.example/app");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Opens a 12-hour time picker seeded with the hour and minute currently shown. Choosing a time
     * reloads trips for that time on today's date and updates the label; cancelling or dismissing
     * changes nothing.
     */
    final void showTimePickerDialog() {
        Integer[] hourMinute = TimeUtils.parseQueryTime((String) queryTime.getText(),
                (String) queryTimeAmPm.getText());
        int hour = hourMinute[0];
        int minute = hourMinute[1];

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute are replaced; seconds and milliseconds keep their current
                // values.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                loadTrips(calendar.getTimeInMillis() / 1000);
                showQueryTime(TimeUtils.formatQueryTime(hourOfDay, minute, 0));
            }
        };

        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {}
        };

        // The last argument false selects 12-hour display, matching the AM/PM label.
        TimePickerDialog mTimePicker = new TimePickerDialog(MainActivity.this,
                timeSetListener, hour, minute, false);
        mTimePicker.setOnDismissListener(dismissListener);

        // The cancel button only closes the dialog; the time listener is not called.
        mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {}
                });

        mTimePicker.show();
    }

    /**
     * Requests trips at the origin for the given time in epoch seconds and shows the progress view
     * until the reply or the error replaces it. Cancelling earlier requests by tag first means a
     * late reply to a previous query cannot overwrite the newer one.
     */
    public final void loadTrips(long dateTime) {
        requestQueue.cancelAll("main_activity_volley_request_tag");
        showView(progressView);

        String originName = (String) originText.getText();
        // The origin label must hold a name in stationNames; its index picks the matching id from
        // the parallel stationStopIds list.
        int originId = MyApplication.stationStopIds.get(MyApplication.stationNames.indexOf(originName));

        // Appends stop_id and date_time to the base resource string; date_time is in seconds since
        // the epoch, since every caller divides milliseconds by 1000.
        String url = getResources().getString(R.string.stop_result_query) + "stop_id=" + originId + "&date_time=" + dateTime;
        JsonArrayRequest stopResultsRequest = new JsonArrayRequest(
                Request.Method.GET,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        List<Trip> localTrips = TripParser.parseTrips(response);

                        // Without an origin the parsed trips are dropped and the progress view
                        // stays.
                        if (originSet) {
                            Iterator<Trip> it = localTrips.iterator();

                            while (it.hasNext()) {
                                Trip trip = it.next();

                                int indexInList = 0;
                                try {
                                    // A lookup failure yields -1, which is below any current index
                                    // of zero or more, so the check below removes the trip.
                                    indexInList = trip.stopIdList.indexOf(MyApplication.stationStopIds.get(MyApplication.stationNames.indexOf(originText.getText().toString())));
                                } catch (Exception e) {
                                    indexInList = -1;
                                }

                                // Compares the origin's 0-based index with the train's 1-based
                                // current sequence. Example: current sequence 3 is index 2; an
                                // origin at index 1 removes the trip, at index 2 marks it not
                                // crossed, and at index 4 marks it crossed.
                                if (indexInList < trip.currentStopSequence - 1)
                                    it.remove();
                                else {
                                    if (indexInList == trip.currentStopSequence - 1)
                                        trip.crossed = false;
                                    else
                                        trip.crossed = true;
                                }
                            }

                            // The stored list is replaced only on success, so refreshTripList and
                            // a later clearing of the destination both work from this trimmed set.
                            trips = localTrips;
                            refreshTripList();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Generic texts apply unless the error is a network or server error, which
                        // get their own title and message.
                        String progressErrorTitleText = getString(R.string.error_title_generic);
                        String progressErrorMessageText = getString(R.string.default_error_message);

                        if (error instanceof NetworkError) {
                            progressErrorTitleText = getString(R.string.error_title_network);
                            progressErrorMessageText = getString(R.string.error_message_network);
                        }
                        else if (error instanceof ServerError) {
                            progressErrorTitleText = getString(R.string.error_title_server);
                            progressErrorMessageText = getString(R.string.error_message_server);
                        }

                        progressErrorTitle.setText(progressErrorTitleText);
                        progressErrorMessage.setText(progressErrorMessageText);
                        showView(progressErrorView);
                    }
        });

        stopResultsRequest.setTag("main_activity_volley_request_tag");
        // Timeout of retryTimeout milliseconds with no retries and no backoff, so each query ends
        // after one attempt.
        stopResultsRequest.setRetryPolicy(new DefaultRetryPolicy(retryTimeout, 0, 0.0f));

        requestQueue.add(stopResultsRequest);
    }

    /**
     * Expects hour, minute and AM/PM strings at positions 0, 1 and 2, as returned by the TimeUtils
     * query-time helpers.
     */
    final void showQueryTime(String[] queryTimes) {
        queryTime.setText(queryTimes[0] + ":" + queryTimes[1]);
        queryTimeAmPm.setText(queryTimes[2]);
    }

    final void resetQueryTime() {
        showQueryTime(TimeUtils.currentQueryTime());
    }

    final void showSetOriginToast() {
        Toast setOriginToast = Toast.makeText(MainActivity.this, getResources().getString(R.string.set_origin_toast_message), Toast.LENGTH_SHORT);
        TextView toastContainer = (TextView) setOriginToast.getView().findViewById(android.R.id.message);
        if (toastContainer != null) toastContainer.setGravity(Gravity.CENTER);
        setOriginToast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results other than OK are ignored, so backing out of a search keeps the previous origin
        // or destination.
        final boolean resultOk = (resultCode == RESULT_OK);

        if ((requestCode == originRequestCode) & resultOk) {
            String startSource = data.getStringExtra ("origin");
            showOrigin(startSource);

            // A new origin always reloads at the current time and resets the label to now,
            // dropping any time the user had chosen.
            loadTrips(Calendar.getInstance().getTimeInMillis() / 1000);
            showQueryTime(TimeUtils.currentQueryTime());
        }

        if ((requestCode == destinationRequestCode) & resultOk) {
            String lastStationName = data.getStringExtra("destination");

            destinationHint.setVisibility(View.GONE);
            destinationText.setVisibility(View.VISIBLE);
            destinationText.setText(lastStationName);

            destinationClear.setVisibility(View.VISIBLE);

            // With the flag set, refreshTripList filters the stored trips at once without a new
            // request; it is skipped while the error view shows, so the message stays until a
            // retry.
            destinationSet = true;

            if (!currentViewTag.equals(progressErrorViewTag))
                refreshTripList();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only with the drawer closed does back leave the
        // activity.
        if (drawerOpen)
            drawerLayout.closeDrawers();
        else
            super.onBackPressed();
    }

    /**
     * Rebuilds a timestamp from the displayed hour and minute on today's date and reloads; the
     * refresh icon in onCreate does the same.
     */
    public void onClickRetry(final View view) {
        Integer[] queryTimeArray = TimeUtils.parseQueryTime((String) queryTime.getText(), (String) queryTimeAmPm.getText());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, queryTimeArray[0]);
        calendar.set(Calendar.MINUTE, queryTimeArray[1]);

        long dateTime = calendar.getTimeInMillis() / 1000;
        loadTrips(dateTime);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Asks for readings every updateIntervalMs at balanced power; onLocationChanged removes
        // the request after the first non-null reading.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(updateIntervalMs);
        locationRequest.setFastestInterval(updateIntervalMs);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Connection failure and suspension are ignored, leaving the origin to be chosen by hand.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {}

    @Override
    public void onConnectionSuspended(int arg0) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both preference files and their editors are opened before anything uses them:
        // refreshTripList, onResume and the counter logic at the end of this method.
        firstTimePrefs = getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        firstTimeEditor = firstTimePrefs.edit();

        rateSharePrefs = getSharedPreferences("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        rateShareEditor = rateSharePrefs.edit();

        // Shared request queue; loadTrips cancels and adds requests on it by tag.
        requestQueue = VolleyManager.getInstance().requestQueue;

        FacebookSdk.sdkInitialize(getApplicationContext());
        analytics = GoogleAnalytics.getInstance(MainActivity.this);
        // Analytics hits are stored locally and dispatched every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        analytics.setDryRun(false);

        analytics.getLogger().setLogLevel(Logger.LogLevel.WARNING);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
        tracker.setScreenName(screenName);

        // Checkout broadcasts are handled by MainReceiver, which is registered in onStart and
        // unregistered in onStop.
        checkoutFilter = new IntentFilter();
        checkoutFilter.addAction("com.calretia.rootin.AUTO_CHECKOUT");
        checkoutFilter.addAction("com.calretia.rootin.CHECKOUT");
        checkoutReceiver = new MainReceiver(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Only the open and closed states matter; they keep drawerOpen current for onBackPressed.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener () {
            @Override
            public void onDrawerStateChanged(int newState)  {}

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView)  {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View statusBarHeightView = navigationView.findViewById(R.id.status_bar_height);
        // From Lollipop on, the spacer view in the drawer header is sized to the system status bar
        // height, looked up by resource name; it stays 0 when the platform has no such dimension.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 0;
            if(statusBarHeightId > 0)
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);

            statusBarHeightView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    statusBarHeight));
        }
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
            {
                // This method is called when an item in drawer is selected
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    int selected = menuItem.getItemId();
                    drawerLayout.closeDrawers();

                    // Each choice waits delayMs before acting, since the drawer was just told to
                    // close.
                    switch (selected) {
                        case R.id.action_settings:
                            openSettingsAfterDelay();
                            break;
                        case R.id.action_feedback_report:
                            openFeedbackAfterDelay();
                            break;
                        case R.id.action_share_app:
                            shareAppAfterDelay();
                            break;
                        case R.id.action_rate:
                            rateAppAfterDelay();
                            break;
                        case R.id.action_about:
                            openAboutAfterDelay();
                            break;
                    }

                    return true;
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.show();

        // The home button serves as the drawer toggle; onOptionsItemSelected opens the drawer when
        // it is pressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.main_activity_title));

        appBar = (AppBarLayout) findViewById(R.id.app_bar);

        originText = (TextView) findViewById(R.id.origin_text);
        originHint = (TextView) findViewById(R.id.origin_hint);
        destinationText = (TextView) findViewById(R.id.destination_text);
        destinationHint = (TextView) findViewById(R.id.destination_hint_last_stop);
        destinationClear = (ImageView) findViewById(R.id.destination_clear);

        progressView = (RelativeLayout) findViewById(R.id.progress);
        stopTimeList = (RecyclerView) findViewById(R.id.stop_time_list);

        noResultsView = (RelativeLayout) findViewById(R.id.no_results_found);
        progressErrorView = (RelativeLayout) findViewById(R.id.progress_error);
        progressErrorTitle = (TextView) findViewById(R.id.progress_error_title);
        progressErrorMessage = (TextView) findViewById(R.id.progress_error_message);
        noOriginView = (RelativeLayout) findViewById(R.id.no_origin_set);

        queryTimeContainer = (LinearLayout) findViewById(R.id.query_time_container);
        queryTime = (TextView) findViewById(R.id.query_time);
        queryTimeAmPm = (TextView) findViewById(R.id.query_time_ampm);
        queryTimeMinus = (ImageView) findViewById(R.id.query_time_minus);
        queryTimePlus = (ImageView) findViewById(R.id.query_time_plus);
        refreshIcon = (ImageView) findViewById(R.id.refresh_icon);

        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        checkinNotificationContainer = (RelativeLayout) findViewById(R.id.checkin_notification_container);
        checkedInMessage = (TextView) findViewById(R.id.checked_in_msg);

        locationNotificationContainer = (RelativeLayout) findViewById(R.id.location_notification_container);
        locationDisabledMessage = (TextView) findViewById(R.id.location_disabled_message);
        outOfCityMessage = (TextView) findViewById(R.id.out_off_selected_city_message);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        // While a non-list view is shown, the app bar accepts every nested scroll start; for the
        // trip list the default behavior decides.
        layoutParams.setBehavior(new AppBarLayout.Behavior() {
            @Override
            public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
                if (currentViewTag.equals(progressViewTag) || currentViewTag.equals(noOriginSetViewTag) || currentViewTag.equals(noResultsFoundViewTag) || currentViewTag.equals(progressErrorViewTag)) {
                    return true;
                }

                return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
            }
        });

        stopTimeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Before Lollipop, scroll flags follow the list position: enter-always while the
                // list can still scroll up, exit-until-collapsed once it is at the top.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) appBar.getChildAt(0).getLayoutParams();
                    if (recyclerView.canScrollVertically(-1))
                        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                    else
                        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
                }
            }
        });

        tripLayoutManager = new LinearLayoutManager(MainActivity.this);
        stopTimeList.setLayoutManager(tripLayoutManager);
        // The adapter also receives the layout manager; one adapter is reused for every list
        // shown, with trips and filter swapped in through setTrips.
        tripAdapter = new StopTimeListAdapter(MainActivity.this, tripLayoutManager);

        originText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOriginSearch();
            }
        });

        originHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOriginSearch();
            }
        });

        destinationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDestinationSearch();
            }
        });

        destinationHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDestinationSearch();
            }
        });

        destinationClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets the destination controls and shows the stored trips again
                // without a new request.
                destinationSet = false;

                destinationText.setText("");
                destinationText.setVisibility(View.GONE);
                destinationHint.setVisibility(View.VISIBLE);
                destinationClear.setVisibility(View.GONE);

                showUnfilteredTrips();
            }
        });

        queryTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog();
            }
        });

        queryTimeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each arrow moves the query time by 15 minutes and reloads.
                shiftQueryTime(-15);
            }
        });

        queryTimePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftQueryTime(15);
            }
        });

        checkinNotificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCheckIn();
            }
        });

        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads at the displayed time on today's date, as onClickRetry does.
                Integer[] queryTimeArray = TimeUtils.parseQueryTime((String) queryTime.getText(),
                        (String) queryTimeAmPm.getText());
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, queryTimeArray[0]);
                calendar.set(Calendar.MINUTE, queryTimeArray[1]);

                loadTrips(calendar.getTimeInMillis() / 1000);
            }
        });

        locationDisabledMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationSettings();
            }
        });

        // The label starts at the current time, and the view tags must be in place before showView
        // is first called, since it looks the tag up; the screen starts on the no-origin view.
        resetQueryTime();
        viewTags.put(progressView, progressViewTag);
        viewTags.put(progressErrorView, progressErrorViewTag);
        viewTags.put(noResultsView, noResultsFoundViewTag);
        viewTags.put(noOriginView, noOriginSetViewTag);
        viewTags.put(stopTimeList, stopTimeListViewTag);

        showView(noOriginView);

        // Only built here; onStart connects it.
        buildGoogleApiClient();

        // The rate counter starts at 1 and grows by one per creation up to 100. When a creation
        // finds exactly 25 the prompt shows instead of counting: Rate or No set 100, which never
        // matches again, and Later resets to 1, so the prompt returns on the 25th following
        // creation. Dismissing without a button leaves 25, so it shows again next time.
        if (rateSharePrefs.getInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 1) == 25) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle("Rate Rootin")
            .setMessage("If you like using Rootin, take a moment to rate us :).")
            .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 100);
                    rateShareEditor.apply();

                    rateApp();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 100);
                    rateShareEditor.apply();
                }
            })
            .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 1);
                    rateShareEditor.apply();
                }
            });
            builder.show();
        }
        else {
            // A value of 100, set after Rate or No, is rewritten unchanged; lower values count up
            // by one.
            int rateCounter = rateSharePrefs.getInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 1);
            if (rateCounter >= 100) {
                rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", 100);
                rateShareEditor.apply();
            }
            else {
                rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_RATE_COUNTER", rateCounter + 1);
                rateShareEditor.apply();
            }
        }

        // Same scheme for sharing, prompting when a creation finds 35; Later brings it back on the
        // 35th following creation.
        if (rateSharePrefs.getInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 1) == 35) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle("Share Rootin")
            .setMessage("If you like using Rootin, share it with your friends :).")
            .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 100);
                    rateShareEditor.apply();

                    shareApp();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 100);
                    rateShareEditor.apply();
                }
            })
            .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 1);
                    rateShareEditor.apply();
                }
            });
            builder.show();
        }
        else {
            int shareCounter = rateSharePrefs.getInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 1);
            if (shareCounter >= 100) {
                rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", 100);
                rateShareEditor.apply();
            }
            else {
                rateShareEditor.putInt("com.calretia.rootin.RATE_AND_SHARE_COUNTER_SHARED_PREFS_KEY_SHARE_COUNTER", shareCounter + 1);
                rateShareEditor.apply();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null readings are ignored and leave updates running; any other reading is stored in
        // MyApplication and then ends updates.
        if (location != null) {
            Double currentLatitude = location.getLatitude();
            Double currentLongitude = location.getLongitude();

            MyApplication.currentLatitude = currentLatitude;
            MyApplication.currentLongitude = currentLongitude;
            MyApplication.locationFound = true;

            // Bounding-box test on the city's latitude and longitude limits, using
            // non-short-circuit & on plain booleans.
            boolean withinCity = CityBounds.minLatitude <= currentLatitude & currentLatitude <= CityBounds.maxLatitude & CityBounds.minLongitude <= currentLongitude & currentLongitude <= CityBounds.maxLongitude;

            if (withinCity) {
                if (!originSet) {
                    // Nearest station by straight-line distance in degrees, run only while no
                    // origin is set. Example: a station 0.03 north and 0.04 east of the reading is
                    // 0.05 away. The winner becomes the origin, the label resets to now and trips
                    // load for now.
                    Double minDistance = searchRadius;
                    String closestStation = "";
                    Double currentDistance = 0.0;

                    for (int i = 0; i < MyApplication.stationNames.size(); i++) {
                        currentDistance = Math.sqrt((MyApplication.stationLatitudes.get(i) - currentLatitude) * (MyApplication.stationLatitudes.get(i) - currentLatitude) + (MyApplication.stationLongitudes.get(i) - currentLongitude) * (MyApplication.stationLongitudes.get(i) - currentLongitude));

                        if (currentDistance < minDistance) {
                            minDistance = currentDistance;
                            closestStation = MyApplication.stationNames.get(i);
                        }
                    }

                    showOrigin(closestStation);
                    resetQueryTime();
                    loadTrips(Calendar.getInstance().getTimeInMillis() / 1000);
                }
            }
            else {
                // Outside the city the bar shows the out-of-city message and hides any check-in
                // row.
                bottomBar.setVisibility(View.VISIBLE);
                checkinNotificationContainer.setVisibility(View.GONE);
                checkedInMessage.setText("");

                locationNotificationContainer.setVisibility(View.VISIBLE);
                locationDisabledMessage.setVisibility(View.GONE);
                outOfCityMessage.setVisibility(View.VISIBLE);
            }

            // One reading is enough; later movement does not change the origin.
            stopLocationUpdates();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The map screen receives the origin name and needs one to be set.
            case R.id.action_map:
                if (originSet) {
                    String originTitle = (String) originText.getText();
                    Intent mapIntent = new Intent(MainActivity.this, MapActivity.class);
                    mapIntent.putExtra("origin", originTitle);
                    startActivity(mapIntent);
                }
                else
                    showSetOriginToast();

                return true;

            case android.R.id.home:
                // The home button opens the drawer from the start edge.
                drawerLayout.openDrawer(Gravity.START);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first guide opens on every resume, 50 ms later, while its flag still reads true; the
        // default is true, so a fresh install sees it.
        if (firstTimePrefs.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME", true)) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    Intent firstTimeUseIntent = new Intent(MainActivity.this, MainActivityGuide1.class);
                    startActivity(firstTimeUseIntent);
                }
            };
            handler.postDelayed(runnable, 50);
        }
    }

    @Override
    protected void onStart() {
        // The bottom bar is first set from the check-in state, then replaced by the
        // location-disabled message when location is off.
        updateBottomBar();
        // Connecting leads to onConnected, which starts updates; they are removed again by
        // onLocationChanged or onStop.
        if (TimeUtils.isLocationEnabled(MainActivity.this))
            googleApiClient.connect();
        else {
            bottomBar.setVisibility(View.VISIBLE);
            checkinNotificationContainer.setVisibility(View.GONE);
            checkedInMessage.setText("");

            locationNotificationContainer.setVisibility(View.VISIBLE);
            locationDisabledMessage.setVisibility(View.VISIBLE);
            outOfCityMessage.setVisibility(View.GONE);
        }

        // Registered here and removed in onStop, so checkout broadcasts reach this screen only
        // while it is started.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(checkoutReceiver, checkoutFilter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnects the client so no location reading arrives while the screen is stopped.
        stopLocationUpdates();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(checkoutReceiver);
        }
        catch (IllegalArgumentException ex) {}

        super.onStop();
    }
}
