/*
 * Runs the check-in screen for the trip held in the static MyApplication fields. On first entry it
 * has no stop times, so it sends one Volley GET for the trip. The reply fills
 * MyApplication.currentStopTimes, the live delay and the clock offset, and then LocationService is
 * started. If stop times are already loaded it builds the screen straight away. Either way
 * showDestination, populateStopList and setupPager build the destination header, the list of
 * remaining stops and the tabbed pager. Picking a stop sets the checked-in destination and asks
 * LocationService to update. updateCheckinStatus and refreshCheckinStopList push refreshes into
 * the visible CheckinStatusFragment, so they need setupPager to have run first.
 */
package com.calretia.rootin.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calretia.rootin.R;
import com.calretia.rootin.adapters.TripPagerAdapter;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.fragments.CheckinStatusFragment;
import com.calretia.rootin.howtouse.CheckinActivityGuide1;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.network.TripUrls;
import com.calretia.rootin.network.VolleyManager;
import com.calretia.rootin.services.LocationService;
import com.calretia.rootin.utility.TimeUtils;
import com.calretia.rootin.utility.tabs.SlidingTabLayout;
import com.calretia.rootin.utility.tabs.TabColorizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInActivity extends AppCompatActivity {

    private final String tag = "CheckInActivity";
    /**
     * Position the stop list scrolls to after it is filled; 0 is the first stop not yet passed.
     */
    private final int defaultIndex = 0;
    /**
     * Filter for checkinReceiver, which is only registered while the activity is started.
     */
    private IntentFilter checkinFilter;
    private CheckInReceiver checkinReceiver;
    private RelativeLayout checkoutView;
    private CheckInFinishReceiver checkoutReceiver;
    private IntentFilter checkoutFilter;
    private FragmentManager fragmentManager;

    private LinearLayout destinationContainer;
    private TextView destinationText;
    private TextView lastStopHint;
    private TextView changeDestinationHint;
    LinearLayout mainContent;
    LinearLayout stopListContainer;
    private ListView stopListView;
    private ArrayAdapter<String> stopAdapter;
    /**
     * Local copy of MyApplication.checkedInDestination, written by showDestination and by a
     * stop-list row tap.
     */
    private String destination;
    boolean started;
    /**
     * Kept in a field so that the success and error callbacks of startCheckIn can dismiss the
     * dialog that call showed.
     */
    ProgressDialog progressDialog;
    private ViewPager viewPager;
    /**
     * Null until setupPager runs; every method that asks it for the current fragment depends on
     * that call.
     */
    TripPagerAdapter pagerAdapter;
    private SlidingTabLayout slidingTabs;
    /**
     * Private "first time" preferences file; in this class it is only read, for the guide-shown
     * flag.
     */
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        // Setup shared preferences
        prefs = getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Checkin broadcast receiver
        checkinFilter = new IntentFilter();
        // CHECKOUT and AUTO_CHECKOUT are in both filters, so while the activity is started both
        // receivers get these actions.
        checkinFilter.addAction("com.calretia.rootin.CHECKOUT");
        checkinFilter.addAction("com.calretia.rootin.AUTO_CHECKOUT");
        checkinFilter.addAction("com.calretia.rootin.LOCATIONQUERYRESPONSE");
        checkinFilter.addAction("com.calretia.rootin.LOCATIONUPDATE");
        checkinReceiver = new CheckInReceiver(this);
        // Stop checkin broadcast receiver
        checkoutFilter = new IntentFilter();
        checkoutFilter.addAction("com.calretia.rootin.CHECKOUT");
        checkoutFilter.addAction("com.calretia.rootin.AUTO_CHECKOUT");
        checkoutReceiver = new CheckInFinishReceiver(this);
        // checkoutReceiver is paired here and in onDestroy, spanning the whole activity life.
        // checkinReceiver is paired only in onStart and onStop.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(checkoutReceiver, checkoutFilter);

        slidingTabs = (SlidingTabLayout) findViewById(R.id.checkin_sliding_tabs);
        viewPager = (ViewPager) findViewById(R.id.checkin_view_pager);

        destinationContainer = (LinearLayout) findViewById(R.id.destination_container);
        destinationText = (TextView) findViewById(R.id.destination_text);
        lastStopHint = (TextView) findViewById(R.id.destination_hint_last_stop);
        changeDestinationHint = (TextView) findViewById(R.id.destination_hint_click_to_change);

        mainContent = (LinearLayout) findViewById(R.id.main_content);
        stopListContainer = (LinearLayout) findViewById(R.id.stop_list_container);
        stopListView = (ListView) findViewById(R.id.stop_list_view);

        checkoutView = (RelativeLayout) findViewById(R.id.checkout);

        // Enable up button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.checkin_activity_title));

        // Sliding tab layout stuff
        // Set sliding tabs to distribute evenly
        slidingTabs.setDistributeEvenly(true);
        // Set tab colors
        slidingTabs.setBackgroundColor(getResources().getColor(R.color.white));
        slidingTabs.setCustomTabColorizer(new TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });
        // Set contents of the tabs
        slidingTabs.tabViewLayoutId = R.layout.sliding_tab_layout_custom_tab_view;
        slidingTabs.tabViewTextViewId = R.id.custom_tab_view;

        destinationContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stop list is shown over the main content; INVISIBLE keeps the layout space,
                // and back or a row tap swaps the two views back.
                mainContent.setVisibility(View.INVISIBLE);
                stopListContainer.setVisibility(View.VISIBLE);
            }
        });

        checkoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activity object stays usable after finish(), so the service intent below is
                // still sent. With the flag false, a click ends the screen and stops
                // LocationService.
                finish();
                boolean showReachedNotification = false;

                if (showReachedNotification) {
                    // Show destination reached sticky notification
                    Intent intent = new Intent(CheckInActivity.this, LocationService.class);
                    intent.setAction("com.calretia.rootin.location_show_destination_reached_notification_service_stop");
                    startService(intent);
                } else {
                    // Stop location service
                    Intent stopLocationServiceIntent = new Intent(CheckInActivity.this, LocationService.class);
                    stopService(stopLocationServiceIntent);
                }
            }
        });

        // An empty stop-time list means this trip has not been loaded yet, so a request is sent.
        // Otherwise the stored stop times are reused and no network call is made.
        if (MyApplication.currentStopTimes.size() == 0) {
            startCheckIn();
        } else {
            showDestination();
            populateStopList();
            setupPager();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any IllegalArgumentException from unregistering is ignored so that destruction
            // carries on.
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(checkoutReceiver);
        } catch (IllegalArgumentException iae) {}
    }

    @Override
    public void onBackPressed() {
        // If back button is hit while stop list is visible, hide it
        if (stopListContainer.getVisibility() == View.VISIBLE) {
            stopListContainer.setVisibility(View.INVISIBLE);
            mainContent.setVisibility(View.VISIBLE);
        } else {
            // Not on the stop list, so leave for the parent activity declared for this one in the
            // manifest.
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Handles a tap on a row built from include_search_activity_list_row and reads the stop name
     * from that row's R.id.text view.
     */
    public void onClickSearchActivityListRow(View v) {
        String destination = (String) ((TextView) v.findViewById(R.id.text)).getText();
        stopListContainer.setVisibility(View.INVISIBLE);
        mainContent.setVisibility(View.VISIBLE);
        this.destination = destination;
        lastStopHint.setVisibility(View.GONE);
        changeDestinationHint.setVisibility(View.GONE);
        destinationText.setVisibility(TextView.VISIBLE);
        destinationText.setText(this.destination);

        // Update destination when user updates in checkin activity
        MyApplication.checkedInDestination = this.destination;
        // Send intent to update location information
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction("com.calretia.rootin.location_service_update_destination");
        startService(intent);

        // The stop list is only filled together with setupPager, so pagerAdapter is set by the
        // time a row can be tapped. Tabs other than the status fragment are left as they are.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment instanceof CheckinStatusFragment) {
            CheckinStatusFragment checkinStatusFragment = (CheckinStatusFragment) currentFragment;
            checkinStatusFragment.updateArrivalTime();
            checkinStatusFragment.updateEta();
            checkinStatusFragment.refreshStopList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started is true only between onStart and onStop, the same window in which checkinReceiver
        // is paired.
        started = true;
        // Register broadcast receivers
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(checkinReceiver, checkinFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        // Unregister broadcast receivers
        try {
            android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(checkinReceiver);
        } catch (IllegalArgumentException iae) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow acts like back, so it closes the stop list before it leaves
                // the screen.
                onBackPressed();
                break;
        }

        // Returns true for every item, so no selection is passed on to default handling.
        return true;
    }

    /**
     * Shows a progress dialog, sends one GET for the current trip and handles the reply in one of
     * two callbacks. Success loads the stop times and starts tracking. Failure offers Retry, which
     * calls this method again with a new dialog, or Cancel, which resets the trip state and closes
     * the screen.
     */
    void startCheckIn() {
        // Show dialog while querying for trip data
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking you in");
        progressDialog.show();

        // The trip comes from MyApplication.currentTrip, which must be set before this activity is
        // opened.
        int tripId = MyApplication.currentTrip.getTripId();

        // Send volley request
        RequestQueue requestQueue = VolleyManager.getInstance().requestQueue;
        // The reply is a JSON array. Its first element holds "server_timestamp" and a "response"
        // array of stop times.
        JsonArrayRequest tripsRequest = new JsonArrayRequest(Request.Method.GET, TripUrls.buildTripUrl(tripId, this),
                new Response.Listener() {

                    @Override
                    public final void onResponse(Object responseObject) {
                        // Process response and start LocationService
                        JSONArray response = (JSONArray) responseObject;
                        JSONObject result;
                        // Both timestamps are in seconds. The server value starts equal to the
                        // client value, so if parsing fails clockOffsetSeconds ends up 0. For
                        // example, client 1000 and server 940 give 60, positive when the client
                        // clock is ahead.
                        Long clientTimestamp = Calendar.getInstance().getTimeInMillis()/1000;
                        Long serverTimestamp = clientTimestamp;
                        JSONArray stopTimesJsonArray;

                        try {
                            // If the first element or either key is missing, the JSONException
                            // skips the parsing: currentStopTimes keeps its old value, the offset
                            // ends up 0, and the screen is still built below.
                            result = response.getJSONObject(0);
                            serverTimestamp = result.getLong("server_timestamp");
                            stopTimesJsonArray = result.getJSONArray("response");

                            ObjectMapper objectMapper = new ObjectMapper();
                            try {
                                // The TypeReference keeps the generic element type, so Jackson
                                // maps each array element into a StopTime. The new list replaces
                                // MyApplication.currentStopTimes.
                                MyApplication.currentStopTimes = objectMapper.readValue(stopTimesJsonArray.toString(), new TypeReference<ArrayList<StopTime>>() {});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Dismiss dialog
                        progressDialog.dismiss();

                        //Show destination
                        showDestination();

                        // Set stop list arrayadapter
                        populateStopList();
                        setupPager();

                        // Start tracking this trip
                        MyApplication.isCheckedIn = true;

                        // A trip counts as live by its isLive flag; the delay compares the live
                        // and scheduled departure times, each with its previous-day flag.
                        if (MyApplication.currentTrip.isLive) {
                            // getDelayMinutes is scaled to seconds and stored as text, so 3
                            // minutes becomes "180". A trip that isn't live gets "not live"
                            // instead.
                            MyApplication.liveStatus = String.valueOf(TimeUtils.getDelayMinutes(MyApplication.currentTrip.getLiveDepartureTime(),
                                    MyApplication.currentTrip.liveStartOnPreviousDay, MyApplication.currentTrip.getDepartureTime(),
                                    MyApplication.currentTrip.startOnPreviousDay) * 60);
                        } else {
                            MyApplication.liveStatus = "not live";
                        }

                        MyApplication.clockOffsetSeconds = clientTimestamp - serverTimestamp;

                        // Start location tracking
                        Intent intent = new Intent(CheckInActivity.this, LocationService.class);
                        intent.setAction("com.calretia.rootin.location_service_start");
                        startService(intent);

                        // Show highlights of checkin activity on first run
                        if (prefs.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_CHECKIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME", true)) {
                            // Open the guide after a short delay
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(CheckInActivity.this, CheckinActivityGuide1.class);
                                    CheckInActivity.this.startActivity(intent);
                                }
                            }, 25);
                        }
                    }
                },
                new Response.ErrorListener() {

                	// Reached on a network failure or a timeout; with no retries set, the first
                	// failure lands here.
                	@Override
                	public final void onErrorResponse(VolleyError error) {
                        // Dismiss progress dialog
                        progressDialog.dismiss();

                        // Show alert dialog
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(CheckInActivity.this);
                        builder.setTitle("Unable to check in");
                        builder.setMessage("There seems to be a network issue.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry
                                startCheckIn();
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Stops activity
                                finish();
                                // Reset current trip
                                MyApplication.currentTrip = MyApplication.DEFAULT_TRIP;
                                // checkedInDestination is reset to the value showDestination checks for,
                                // so the next check-in shows the last-stop hint again.
                                MyApplication.checkedInDestination = "";
                                // Together with the resets above, this puts trip, stop sequence
                                // and coordinates back to their MyApplication defaults.
                                MyApplication.checkedInStopSequence = MyApplication.DEFAULT_STOP_SEQUENCE;
                                MyApplication.currentCoordinates = MyApplication.DEFAULT_COORDINATES;
                            }
                        });
                        builder.show();
                	}
                });
        // The tag is shared with requests filed under the main activity's tag, so cancelling that
        // tag on the queue also drops this request.
        tripsRequest.setTag("main_activity_volley_request_tag");
        // No retries
        tripsRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.retryTimeout, 0, 0));
        requestQueue.add(tripsRequest);
    }

    /**
     * Fills the destination header from MyApplication.checkedInDestination. An empty value leaves
     * the hint views showing and puts the trip's last stop name in the hint; any other value hides
     * the hints and shows the name.
     */
    void showDestination() {
        // Show destination
        destination = MyApplication.checkedInDestination;
        // If no destination is set, show the last stop of the trip as a hint
        if (destination.equals("")) {
            // Station names are found through two parallel lists. For example, stop ids [12, 40,
            // 57] give 57, and if 57 is at index 3 of stationStopIds the name is
            // stationNames.get(3).
            int lastStopId = MyApplication.currentTrip.getStopIdList().get(MyApplication.currentTrip.getStopIdList().size() - 1);
            String lastStopName = MyApplication.stationNames.get(MyApplication.stationStopIds.indexOf(lastStopId));
            // Show hint view
            lastStopHint.setText(lastStopName);
        }
        else {
            lastStopHint.setVisibility(View.GONE);
            changeDestinationHint.setVisibility(View.GONE);
            destinationText.setVisibility(TextView.VISIBLE);
            destinationText.setText(destination);
        }
    }

    /**
     * Lists the names of the stops from currentStopSequence to the end of the trip. For example,
     * sequence 2 on a six-stop trip gives the stops at indexes 2 to 5, four names, with the
     * sequence used as a 0-based index.
     */
    void populateStopList() {
        List<String> stops = new ArrayList<String>();
        // Stops already passed are not in the list
        for (int i=MyApplication.currentTrip.currentStopSequence; i<MyApplication.currentTrip.stopIdList.size(); i++){
            // Get station name from stop id
            String stopName = MyApplication.stationNames.get(MyApplication.stationStopIds.indexOf(MyApplication.currentTrip.stopIdList.get(i)));
            stops.add(stopName);
        }

        stopAdapter = new ArrayAdapter<String>(this, R.layout.include_search_activity_list_row, R.id.text, stops);
        stopListView.setAdapter(stopAdapter);
        // Scrolls back to the top, the next stop still ahead.
        stopListView.smoothScrollToPosition(defaultIndex);
    }

    /**
     * Each call makes a new TripPagerAdapter over the support fragment manager and attaches it to
     * both the pager and the tabs.
     */
    void setupPager() {
        fragmentManager = getSupportFragmentManager();
        pagerAdapter = new TripPagerAdapter(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        slidingTabs.setViewPager(viewPager);
    }

    // Refreshes all information shown by the checkin status fragment
    void updateCheckinStatus() {
        // Same precondition as a row tap: setupPager must already have set pagerAdapter.
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment instanceof CheckinStatusFragment) {
            CheckinStatusFragment checkinStatusFragment = (CheckinStatusFragment) currentFragment;
            checkinStatusFragment.updateArrivalTime();
            checkinStatusFragment.updateEta();
            checkinStatusFragment.updateDelayMessage();
            checkinStatusFragment.updateLiveAnimation();
            checkinStatusFragment.refreshStopList();
        }
    }

    // Refreshes only the stop list of the checkin status fragment
    void refreshCheckinStopList() {
        Fragment currentFragment = pagerAdapter.getCurrentFragment();
        if (currentFragment instanceof CheckinStatusFragment) {
            ((CheckinStatusFragment) currentFragment).refreshStopList();
        }
    }
}
