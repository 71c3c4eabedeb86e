package com.calretia.rootin.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.calretia.rootin.R;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.utility.TimeUtils;

/**
 * Picks an origin stop by searching, by tapping one of up to three recent stops, or by tapping the
 * nearest station to the current fix. It returns the name under the "origin" extra with RESULT_OK.
 */
public class OriginSearchActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    private final String tag = "OriginActivity";

    /* Shared prefs related stuff */
    private SharedPreferences recentStopsPrefs;
    /**
     * One editor is created in onCreate and reused for every selectStop call. Its changes are
     * written out only by apply().
     */
    private SharedPreferences.Editor prefsEditor;

    /* List Adapter */
    ArrayAdapter<String> searchAdapter;

    /* Views */
    private EditText originText;
    private TextView nearestStopText;
    private TextView nearestStopFetchingText;
    private LinearLayout noRecentStopsLayout;
    private LinearLayout recentStopsLayout;
    private ListView stopListView;
    LinearLayout stopListContainer;
    LinearLayout stopSelectionContainer;

    /* Fused Location provider */
    private GoogleApiClient googleApiClient;
    /**
     * Used for both the normal and the fastest update interval, so fixes arrive at most once per
     * second.
     */
    private final int locationIntervalMs = 1000;

    /**
     * Uses the same row layout and text id as the search list, so recent rows and search rows read
     * their stop name the same way.
     */
    private void addRecentStopView(String recentStopName) {

        final RelativeLayout view1 = (RelativeLayout) getLayoutInflater().inflate(R.layout.include_search_activity_list_row,
                recentStopsLayout, false);

        /* Setting stop name */
        TextView textView = (TextView) view1.findViewById(R.id.text);
        textView.setText(recentStopName);

        /* Add the view */
        recentStopsLayout.addView(view1);
    }

    /**
     * Keeps at most three recent stops in slots 1..3, most recent first, with an empty string
     * meaning an unused slot. For [A,B,C], choosing C gives [C,A,B], B gives [B,A,C], A changes
     * nothing, and a new D gives [D,A,B], dropping C.
     */
    private void selectStop(String newStop) {

        /* Extract the saved recent stops */
        String recentOriginStop1 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", "");
        String recentOriginStop2 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", "");
        String recentOriginStop3 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_3", "");

        /* Add the new stop by analyzing different possible cases */
        /* Case a: When there are no recent stops add the new stop */
        if (recentOriginStop1.equals("")) {

            /* Adding the new stop to the top of the list */
            prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
        }

        /* Case b: Only one recent stop exists */
        else if (recentOriginStop2.equals("")) {

            /* Adding new stop only if it is not the same as very recently used stop */
            if (!newStop.equals(recentOriginStop1)) {
                // With one stop stored, a different stop pushes it to slot 2. Choosing the same
                // stop writes nothing.
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
            }
        }

        /* Case c: If only two stops exist */
        else if (recentOriginStop3.equals("")) {

            /* Adding the stop to the top of the list */
            if (!newStop.equals(recentOriginStop1) & !newStop.equals(recentOriginStop2)) {
                // With two stops stored, a new stop shifts both down, e.g. [A,B] plus C gives
                // [C,A,B].
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_3", recentOriginStop2);
            }

            /* If the stop already recently used, then rise it to the top of the list */
            else if (newStop.equals(recentOriginStop2)) {
                // Swaps slots 1 and 2, e.g. [A,B] becomes [B,A]. Choosing slot 1's stop writes
                // nothing.
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
            }
        }

        /* Case d: All three stops are present */
        else {

            /* Add the new stop to the top of the list if it is not one already present */
            if (!newStop.equals(recentOriginStop1) & !newStop.equals(recentOriginStop2) & !newStop.equals(recentOriginStop3)) {
                // Slot 3's old value is overwritten and lost.
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_3", recentOriginStop2);
            }

            /* If the stop was there it in the list, then bring it to the top of the list */
            else {

                // Slot 3 is left unchanged because only slots 1 and 2 swap.
                if (newStop.equals(recentOriginStop2)) {
                    prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                    prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
                }
                // Rotates all three, e.g. [A,B,C] becomes [C,A,B].
                if (newStop.equals(recentOriginStop3)) {
                    prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", newStop);
                    prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", recentOriginStop1);
                    prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_3", recentOriginStop2);
                }
            }
        }

        // Changes are written asynchronously, so the activity can finish right away.
        prefsEditor.apply();

        /* Set this stop to be the new origin stop and finish */
        Intent intent = new Intent();
        // The caller reads the chosen stop from the "origin" extra.
        intent.putExtra("origin", newStop);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Initialize the layout */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_origin_search);

        /* Prefs are for recent stops */
        recentStopsPrefs = getSharedPreferences("com.calretia.rootin.RECENT_STOPS_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        prefsEditor = recentStopsPrefs.edit();

         /* Setup toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

         /* Show the backButton to navigate back */
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        /* Clear the toolbar title */
        actionBar.setTitle("");

        /* Initializing view variables */
        originText = (EditText) findViewById(R.id.origin_text);
        nearestStopText = (TextView) findViewById(R.id.nearest_stop);
        nearestStopFetchingText = (TextView) findViewById(R.id.nearest_stop_fetching);
        noRecentStopsLayout = (LinearLayout) findViewById(R.id.no_recent_stops);
        recentStopsLayout = (LinearLayout) findViewById(R.id.recent_stops);
        stopListView = (ListView) findViewById(R.id.stop_list_view);
        stopListContainer = (LinearLayout) findViewById(R.id.stop_list_container);
        stopSelectionContainer = (LinearLayout) findViewById(R.id.stop_selection_container);

        /* Initializing the list adapter */
        searchAdapter = new ArrayAdapter<>(this,
                R.layout.include_search_activity_list_row, R.id.text, MyApplication.stationNames);
        // The adapter wraps MyApplication.stationNames, and typed text only filters what it shows.
        stopListView.setAdapter(searchAdapter);

        /* Adding listener to originText */
        originText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                /* Reflecting the changes on the list */
                searchAdapter.getFilter().filter(s);

                /* Show the list with search results if anything is typed*/
                if (s.length() > 0) {
                    stopSelectionContainer.setVisibility(View.INVISIBLE);
                    stopListContainer.setVisibility(View.VISIBLE);
                }

                /* Show the recent stops and nearest stop lists if no text*/
                if (s.length() == 0) {
                    // Emptying the text restores the recent and nearest stop view.
                    stopSelectionContainer.setVisibility(View.VISIBLE);
                    stopListContainer.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /* Extract the saved recent stops */
        String recentOriginStop1 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_1", "");
        String recentOriginStop2 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_2", "");
        String recentOriginStop3 = recentStopsPrefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_ORIGIN_STOP_3", "");

        /* If stops are present then hide no recent stops text and fill stops */
        if (!recentOriginStop1.equals("")) {
            // Slot 1 is filled first by selectStop, so a non-empty slot 1 means at least one
            // recent stop exists.
            noRecentStopsLayout.setVisibility(View.GONE);
            addRecentStopView(recentOriginStop1);
        }
        if (!recentOriginStop2.equals(""))
            addRecentStopView(recentOriginStop2);
        if (!recentOriginStop3.equals(""))
            addRecentStopView(recentOriginStop3);

        /* Start location service */
        buildGoogleApiClient();
    }

    @Override
    protected void onResume() {

        /* Force keyboard to be shown */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The soft input mode is set before super.onResume so the keyboard is requested as the
        // window resumes.
        super.onResume();
    }

    private synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public void onClickSearchActivityListRow(View view) {

        /* Extract the selected stop */
        final TextView textView = (TextView) view.findViewById(R.id.text);
        // The cast requires the row's text to be a plain String, as set by setText with a String.
        final String newStop = (String) textView.getText();
        selectStop(newStop);
    }

    public void onClickNearestStop(View view) {

        /* Extract the selected stop */
        final String newStop = (String) nearestStopText.getText();
        // If no station was within the search radius the text is empty, and there is no stop to
        // select.
        if (!newStop.equals("")) {
            selectStop(newStop);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ids other than home.
        return true;
    }

    @Override
    public void onBackPressed() {
        // While search results are shown, back clears the search and returns to the stop selection
        // view instead of leaving.
        if (stopListContainer.getVisibility() == View.VISIBLE) {
            stopListContainer.setVisibility(View.INVISIBLE);
            originText.setText("");

            // getCurrentFocus() can return null when no view has focus, which the empty catch
            // absorbs, so back never fails here.
            try {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException e) {
            }
        } else {
            // Runs only when no search results are showing.
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onStart() {

        // The client connects only when location is enabled. Otherwise a message is shown and no
        // fix will fill nearestStopText.
        if (TimeUtils.isLocationEnabled(this)) {
            nearestStopFetchingText.setText(getString(R.string.origin_search_activity_nearest_stop_fetching));

            /* Connect location service */
            googleApiClient.connect();
        } else {
            nearestStopFetchingText.setText(getString(R.string.origin_search_activity_location_not_enabled));
        }

        super.onStart();
    }


    @Override
    protected void onStop() {

        /* Stop location updates */
        stopLocationUpdates();
        super.onStop();
    }

    /**
     * The isConnected check lets onStop run safely when the client never connected because
     * location was off. A client still connecting is disconnected too, so it never calls back.
     */
    private void stopLocationUpdates() {
        /* Stop location service */
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {

        /* Initialize the locationRequest object */
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(locationIntervalMs);
        locationRequest.setFastestInterval(locationIntervalMs);
        // Balanced power accuracy is enough here, since only the closest station name is needed.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {

        // A null fix is ignored and updates keep running until a real one arrives.
        if (location != null) {

            /* Initialize the radius and stopName to default*/
            Double minimumDistance = MainActivity.searchRadius;
            // Stays empty if no station is closer than searchRadius.
            String nearestStopTextValue = "";

            Double currentLatitude = location.getLatitude();
            Double currentLongitude = location.getLongitude();

            // stationNames, stationLatitudes and stationLongitudes are parallel lists, so index i
            // must refer to the same station in all three.
            for (int i = 0; i < MyApplication.stationNames.size(); i++) {

                /* Calculate the distance */
                Double distance = Math.sqrt(
                        ((MyApplication.stationLatitudes.get(i) - currentLatitude) * (MyApplication.stationLatitudes.get(i) - currentLatitude)
                                +
                                (MyApplication.stationLongitudes.get(i) - currentLongitude) * (MyApplication.stationLongitudes.get(i) - currentLongitude))
                );

                // Plain Euclidean distance in degrees, so searchRadius must be in degrees too,
                // e.g. offsets of 0.03 and 0.04 give 0.05. Strict less-than keeps the first
                // station on ties.
                if (distance < minimumDistance) {
                    nearestStopTextValue = MyApplication.stationNames.get(i);
                    minimumDistance = distance;
                }
            }

            /* Update the text and view*/
            stopLocationUpdates();
            // Only the first non-null fix is used, since updates are removed and the client
            // disconnected before the result is shown.
            nearestStopFetchingText.setVisibility(View.GONE);
            nearestStopText.setVisibility(View.VISIBLE);
            nearestStopText.setText(nearestStopTextValue);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
