/*
 * Lets the user choose a destination stop, either by typing to filter the full station list or by
 * tapping one of up to three recent stops. The choice is returned to the caller as a "destination"
 * extra with RESULT_OK. The recent stops live in a private preferences file under three keys, with
 * slot 1 the most recent. onCreate reads these keys to build rows, and the row tap handler
 * reorders them before finishing. Typing hides the selection panel and shows the filtered list;
 * back clears the text, which reverses this.
 */
package com.calretia.rootin.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.calretia.rootin.R;
import com.calretia.rootin.application.MyApplication;

public class DestinationSearchActivity extends AppCompatActivity {

    private final String tag = "DestinationActivity";
    private EditText destinationInput;
    private LinearLayout noRecentStops;
    private LinearLayout recentStops;
    private ListView stopListView;
    ArrayAdapter<String> stopAdapter;
    LinearLayout stopListContainer;
    LinearLayout stopSelectionContainer;
    /**
     * Holds the three recent-destination keys; empty string means an unused slot.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_search);

        // Setup shared preferences
        prefs = getSharedPreferences("com.calretia.rootin.RECENT_STOPS_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Enable up button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

        destinationInput = (EditText) findViewById(R.id.destination_text);
        noRecentStops = (LinearLayout) findViewById(R.id.no_recent_stops);
        recentStops = (LinearLayout) findViewById(R.id.recent_stops);
        stopListView = (ListView) findViewById(R.id.stop_list_view);
        stopListContainer = (LinearLayout) findViewById(R.id.stop_list_container);
        stopSelectionContainer = (LinearLayout) findViewById(R.id.stop_selection_container);

        // The adapter wraps MyApplication.stationNames directly. ArrayAdapter's own filter keeps
        // the names that start with the typed text, or that have a word starting with it, ignoring
        // case.
        stopAdapter = new ArrayAdapter<String>(this, R.layout.include_search_activity_list_row, R.id.text, MyApplication.stationNames);
        stopListView.setAdapter(stopAdapter);

        destinationInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter runs asynchronously, while the visibility switch below takes effect
                // at once.
                stopAdapter.getFilter().filter(s);

                // Any text shows the results, however many characters arrive at once; no text
                // shows the selection. The second check is a separate if, but both can never hold
                // at once.
                if (s.length() > 0) {
                    stopSelectionContainer.setVisibility(View.INVISIBLE);
                    stopListContainer.setVisibility(View.VISIBLE);
                } if (s.length() == 0) {
                    stopSelectionContainer.setVisibility(View.VISIBLE);
                    stopListContainer.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Recent stops
        // Initialize the values for the 3 shared preferences keys for recent stops
        String recentStop1 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", "");
        String recentStop2 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", "");
        String recentStop3 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_3", "");

        // Slots fill from 1 upward in onClickSearchActivityListRow, so an empty slot 1 means there
        // are no recent stops and the placeholder stays visible.
        if (!recentStop1.equals("")) {
            noRecentStops.setVisibility(View.GONE);
            addRecentStopView(recentStop1);
        }

        if (!recentStop2.equals("")) {
            addRecentStopView(recentStop2);
        }

        if (!recentStop3.equals("")) {
            addRecentStopView(recentStop3);
        }
    }

    private void addRecentStopView(String label) {
        // Inflated with recentStops as parent but not attached, so the row gets that parent's
        // layout params. addView then appends rows in slot order, most recent at the top.
        RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.include_search_activity_list_row, this.recentStops, false);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(label);
        recentStops.addView(v);
    }

    @Override
    public void onBackPressed() {
        // If back button is hit while stop list is visible, hide it
        if (stopListContainer.getVisibility() == View.VISIBLE) {
            stopListContainer.setVisibility(View.INVISIBLE);
            // Clearing the text fires onTextChanged with an empty string, which shows the
            // selection panel again and resets the filter.
            destinationInput.setText("");

            // Hide soft keyboard
            try {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null; the resulting NullPointerException is caught and
                // the keyboard is left as it is.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException npe) {
            }
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onResume() {
        // Bring soft keyboard on
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    public void onClickSearchActivityListRow(View v) {
        // The same handler serves rows from the filtered list and the recent-stop rows, since both
        // use the same row layout.
        String destination = (String) ((TextView) v.findViewById(R.id.text)).getText();

        // Add the selected destination to the recent stops shared preferences
        String recentStop1 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", "");
        String recentStop2 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", "");
        String recentStop3 = prefs.getString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_3", "");

        // Keeps a most-recent-first list of up to three distinct names. With one slot [A]: B gives
        // [B, A], and A writes nothing. With [A, B]: C gives [C, A, B], B gives [B, A], and A is
        // unchanged. With [A, B, C]: D gives [D, A, B] and drops C, B gives [B, A, C], C gives [C,
        // A, B], and A is unchanged.
        if (recentStop1.equals("")) {
            prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
        } else if (recentStop2.equals("")) {
            if (!(destination.equals(recentStop1))) {
                // Move last stop up
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
            }
        } else if (recentStop3.equals("")) {
            if (!(destination.equals(recentStop1)) && !(destination.equals(recentStop2))) {
                // Move last 2 stops up
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_3", recentStop2);
            } else if (destination.equals(recentStop2)) {
                // Swap recent stops
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
            }
        } else if (!(destination.equals(recentStop1)) && !(destination.equals(recentStop2)) && !(destination.equals(recentStop3))) {
            // Move last 3 stops up
            prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
            prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
            prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_3", recentStop2);
        } else {
            if (destination.equals(recentStop2)) {
                // Swap recent stops 1 and 2
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
            }
            if (destination.equals(recentStop3)) {
                // Move last 2 stops up
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_1", destination);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_2", recentStop1);
                prefsEditor.putString("com.calretia.rootin.RECENT_STOP_SHARED_PREFS_KEY_RECENT_DESTINATION_STOP_3", recentStop2);
            }
        }

        // apply writes all queued puts in one asynchronous commit; when no put was made, nothing
        // changes.
        prefsEditor.apply();

        // Return intent
        Intent resultIntent = new Intent();
        resultIntent.putExtra("destination", destination);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
