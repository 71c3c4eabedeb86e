/*
 * Binds one trip row of a RecyclerView list and runs its expandable detail panel and its check-in
 * flow. Tapping the row calls fetchStopTimes, which queues a Volley GET for the trip's stop times;
 * the response handler stores them and the server time in the adapter, then updateLastSeen,
 * bindLineName and populateStopList draw the panel. Only one row stays expanded: each holder
 * records itself in the adapter's expandedDetailContainer, expandedStopList and selectedPosition,
 * and every request carries one shared tag, so a new expansion cancels the old request. Check-in
 * compares the device position kept in MyApplication statics with the trip's shape points, read
 * from a bundled asset. On success it stores the trip there and opens CheckInActivity.
 */
package com.calretia.rootin.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calretia.rootin.R;
import com.calretia.rootin.activities.CheckInActivity;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.network.TripUrls;
import com.calretia.rootin.services.LocationService;
import com.calretia.rootin.utility.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves whatever row the RecyclerView binds to it, so every method looks the trip
 * up again through getAdapterPosition rather than caching it. The holder is its own click listener
 * for three views, and onClick tells them apart by identity.
 */
final class TripRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Shared with every other holder of the list; the holder both reads it (trips, context,
     * inflater, line maps) and writes it (stopTimes, referenceTime, the expanded-row fields,
     * selectedPosition).
     */
    final StopTimeListAdapter adapter;
    RelativeLayout mainView;
    View mask;
    TextView lastStopName;
    TextView departureTime;
    TextView departureTimeAmpm;
    TextView scheduleDepartureTime;
    TextView delayMessage;
    TextView platformLabel;
    TextView platformNumber;
    ImageView headSign;
    ImageView headSignExtra;
    LinearLayout detailInfoBarContainer;
    LinearLayout detailInfoBar;
    TextView lineFullName;
    LinearLayout lastSeen;
    TextView lastSeenAt;
    TextView lastSeenTime;
    TextView lastSeenTimeAmpm;
    LinearLayout stopList;
    LinearLayout progressContainer;
    ProgressBar progressCircle;
    TextView progressMessage;
    Button progressRetryButton;
    View liveWifiAnimation;
    View liveCrossedWifiAnimation;
    RelativeLayout checkinIconContainer;

    /**
     * Finds every child view once, so binding and click handling never search the view tree again.
     */
    public TripRowViewHolder(StopTimeListAdapter adapter, View v) {
        super(v);
        this.adapter = adapter;

        mainView = (RelativeLayout) v.findViewById(R.id.main_view);
        mask = v.findViewById(R.id.mask);
        lastStopName = (TextView) v.findViewById(R.id.last_stop_name);
        departureTime = (TextView) v.findViewById(R.id.departure_time);
        departureTimeAmpm = (TextView) v.findViewById(R.id.departure_time_ampm);
        scheduleDepartureTime = (TextView) v.findViewById(R.id.schedule_departure_time);
        delayMessage = (TextView) v.findViewById(R.id.delay_message);
        platformLabel = (TextView) v.findViewById(R.id.platform_label);
        platformNumber = (TextView) v.findViewById(R.id.platform_number);
        headSignExtra = (ImageView) v.findViewById(R.id.head_sign_extra);
        headSign = (ImageView) v.findViewById(R.id.head_sign);
        detailInfoBarContainer = (LinearLayout) v.findViewById(R.id.detail_info_bar_container);
        detailInfoBar = (LinearLayout) v.findViewById(R.id.detail_info_bar);
        lineFullName = (TextView) v.findViewById(R.id.line_full_name);
        lastSeen = (LinearLayout) v.findViewById(R.id.last_seen);
        lastSeenAt = (TextView) v.findViewById(R.id.last_seen_at);
        lastSeenTime = (TextView) v.findViewById(R.id.last_seen_time);
        lastSeenTimeAmpm = (TextView) v.findViewById(R.id.last_seen_time_ampm);
        stopList = (LinearLayout) v.findViewById(R.id.stop_list);
        progressContainer = (LinearLayout) v.findViewById(R.id.progress_container);
        progressCircle = (ProgressBar) v.findViewById(R.id.progress_circle);
        progressMessage = (TextView) v.findViewById(R.id.progress_message);
        progressRetryButton = (Button) v.findViewById(R.id.progress_retry_button);
        liveWifiAnimation = v.findViewById(R.id.live_wifi_animation);
        liveCrossedWifiAnimation = v.findViewById(R.id.live_crossed_wifi_animation);
        checkinIconContainer = (RelativeLayout) v.findViewById(R.id.checkin_icon_container);

        // Registering the same listener on three views is what lets onClick branch on which view
        // was tapped.
        mainView.setOnClickListener(this);
        checkinIconContainer.setOnClickListener(this);
        progressRetryButton.setOnClickListener(this);

    }

    /**
     * Reads the whole trip_shapes.json asset in one read into a buffer sized by available() and
     * decodes it as UTF-8. Any IOException is printed and turned into a null return.
     */
    private static String loadTripShapesJson(Context ctx) {
        String json = null;
        try {
            InputStream is = ctx.getAssets().open("trip_shapes/trip_shapes.json");
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Expects the asset to be a JSON object keyed by shape id, each value an array of three-number
     * arrays. A JSONException, such as a missing key, is printed, and the list gathered so far is
     * returned, which is empty when the key lookup itself fails.
     */
    private static List<List<Double>> getTripShapes(String shapeId, Context ctx) {
        List<List<Double>> shapes = new ArrayList<>();
        try {
            JSONObject jsonObj = new JSONObject(loadTripShapesJson(ctx));
            JSONArray shapesJson = jsonObj.getJSONArray(shapeId);

            for (int i = 0; i < shapesJson.length(); i++)
            {
                JSONArray shape = shapesJson.getJSONArray(i);
                List<Double> shapeList = new ArrayList<>();
                // The three numbers keep their file order. checkIn compares index 0 with latitude
                // and index 1 with longitude and does not use index 2 in the distance.
                shapeList.add(shape.getDouble(0));
                shapeList.add(shape.getDouble(1));
                shapeList.add(shape.getDouble(2));
                shapes.add(shapeList);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return shapes;
    }

    // Function that handles the entire checkin process.
    static void checkIn(final TripRowViewHolder holder) {

        int action;

        // Figure out if we should call checkin. Store action type in action.
        if (!TimeUtils.isLocationEnabled(holder.adapter.context)) {
            action = 0;
        } else {
            // Latitude, longitude and the found flag come from MyApplication statics, which this
            // method only reads.
            boolean locationFound = MyApplication.locationFound;
            double myLat = MyApplication.currentLatitude;
            double myLng = MyApplication.currentLongitude;

            if (!locationFound){ // meaning if we are not able to get a location from the LocationService.
                action = 1;
            } else {

                // The trip's shape id picks the shape points to compare against; the asset is read
                // and parsed again on every call.
                List<List<Double>> shapes = getTripShapes(holder.adapter.trips.get(holder.getAdapterPosition()).getShapeId(), holder.adapter.context);
                // The scan starts from MainActivity.searchRadius. An empty shape list leaves
                // that start value in place, and it is what gets compared with the radius.
                Double minDistanceToTrip = MainActivity.searchRadius;

                for (int i = 0; i < shapes.size(); i++) {
                    // Plain Euclidean distance in degrees, with no correction for longitude
                    // shrinking away from the equator. Example: point (10.000, 20.000) and device
                    // (10.003, 20.004) give sqrt(0.000009 + 0.000016) = 0.005 degrees.
                    Double distanceFromPointInShapeFile = Math.sqrt((Math.abs(shapes.get(i).get(0) - myLat) * Math.abs(shapes.get(i).get(0) - myLat) + Math.abs(shapes.get(i).get(1) - myLng) * Math.abs(shapes.get(i).get(1) - myLng)));
                    if (distanceFromPointInShapeFile < minDistanceToTrip) {
                        minDistanceToTrip = distanceFromPointInShapeFile;
                    }
                }

                // 111 km per degree
                if (minDistanceToTrip <= (MainActivity.checkInRadius / 111.0)) {
                    // The radius is converted to degrees before the comparison; for example, a
                    // checkInRadius of 2.22 gives a limit of 0.02 degrees, so the 0.005 above
                    // would check in.
                    action = 3;
                    // MyApplication.currentCoordinates is set only when check-in goes ahead. Other outcomes
                    // leave any earlier value in place.
                    MyApplication.currentCoordinates = shapes;
                } else {
                    action = 2;
                }
            }
        }

        // Based on action do stuff
        switch (action) {
            // Offers to open the system location settings; nothing here runs checkIn again after
            // the user comes back.
            case 0 :
                AlertDialog.Builder builder = new AlertDialog.Builder(holder.adapter.context);
                builder.setTitle(holder.adapter.context.getString(R.string.location_not_enabled_string));
                builder.setMessage(holder.adapter.context.getString(R.string.main_activity_stop_time_list_enable_gps_message));
                builder.setPositiveButton(holder.adapter.context.getString(R.string.enable),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                holder.adapter.context.startActivity(myIntent);
                            }
                        });
                builder.setNegativeButton(holder.adapter.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
                break;
            case 1 :
                AlertDialog.Builder builderOne = new AlertDialog.Builder(holder.adapter.context);
                builderOne.setTitle("Can not check in");
                builderOne.setMessage("Unable to locate you.");
                builderOne.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry runs the whole decision again, so it picks up any fix that
                                // MyApplication has received since the first attempt.
                                checkIn(holder);
                            }
                        });
                builderOne.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builderOne.show();
                break;
            case 2 :
                AlertDialog.Builder builderTwo = new AlertDialog.Builder(holder.adapter.context);
                builderTwo.setTitle("Can not check in");
                builderTwo.setMessage("Seems like you are not in this train.");
                builderTwo.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builderTwo.show();
                break;
            case 3 :
                // currentTrip must be assigned before the next lines, because the stop sequence is
                // read from it.
                MyApplication.currentTrip = holder.adapter.trips.get(holder.getAdapterPosition());
                MyApplication.checkedInDestination = holder.adapter.destinationName;
                MyApplication.checkedInStopSequence = MyApplication.currentTrip.currentStopSequence;
                // CheckInActivity starts with no extras; it gets the trip, destination, stop
                // sequence and coordinates only through the MyApplication statics set above.
                Intent intentOne = new Intent(holder.adapter.context, CheckInActivity.class);
                holder.adapter.context.startActivity(intentOne);
                break;
            default:
                break;
        }
    }

    private void fetchStopTimes() {

        // Cleared before the request, so until a response is parsed the adapter holds an empty
        // list rather than an earlier trip's stops.
        adapter.stopTimes = new ArrayList<>();

        // Cancels any request still pending under the shared tag, such as one started by another
        // row, so its response never lands in this row's views.
        adapter.requestQueue.cancelAll("main_activity_volley_request_tag");

        // Trip id and URL are fixed when the request is built; a later rebinding of the row does
        // not change them.
        int tripId = adapter.trips.get(this.getAdapterPosition()).tripId;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, TripUrls.buildTripUrl(tripId, adapter.context), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The body must be a JSON array whose first element holds server_timestamp and a
                // response array of stop times.
                JSONArray stopTimes = (JSONArray) response;
                List<StopTime> result = new ArrayList<>();
                Long referenceTime = 0L;

                try {

                    // If this element or its fields are missing, the JSONException is printed and
                    // result stays empty with referenceTime 0, but the panel is still shown below.
                    JSONObject jsonObject = stopTimes.getJSONObject(0);
                    referenceTime = jsonObject.getLong("server_timestamp");
                    adapter.referenceTime = referenceTime;
                    JSONArray jsonResponse = jsonObject.getJSONArray("response");

                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // Jackson maps each element to a StopTime; a mapping failure leaves result
                        // empty and the adapter's stopTimes as the empty list set at the start.
                        result = mapper.readValue(jsonResponse.toString(), new TypeReference<ArrayList<StopTime>>() {});
                        adapter.stopTimes = result;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Hiding the progress block and showing the detail bar happens whether or not
                // parsing succeeded.
                progressContainer.setVisibility(View.GONE);
                detailInfoBar.setVisibility(View.VISIBLE);

                updateLastSeen(result, referenceTime);
                bindLineName();
                populateStopList(stopList, result);
                // Scrolls again after the panel fills, since the row may have grown.
                adapter.layoutManager.scrollToPosition(getAdapterPosition());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress container stays visible and only swaps its spinner for the failure
                // text and the retry button, which onClick handles.
                progressCircle.setVisibility(View.GONE);
                progressMessage.setText(adapter.context.getString(R.string.loading_failed));
                progressRetryButton.setVisibility(View.VISIBLE);
            }
        });

        jsonArrayRequest.setTag("main_activity_volley_request_tag");
        // No retries and no backoff: one attempt, with MainActivity.retryTimeout as the timeout.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(MainActivity.retryTimeout, 0, 0.0F));

        adapter.requestQueue.add(jsonArrayRequest);

    }

    /**
     * Rows are built from the last stop to the first and each is inserted at index 0, so the
     * finished list shows the schedule in its own order. The indexes turn one-based sequence
     * numbers into positions in schedule. Later blocks override earlier ones for the same row.
     * Example: five stops, origin 1, destination 3 give: row 0 dimmed with an inactive origin
     * circle and no top line, row 1 the active origin, row 2 joined by both lines, row 3 the
     * current-location marker, row 4 dimmed with the inactive destination circle and no bottom
     * line.
     */
    public void populateStopList(LinearLayout stopList, final List<StopTime> schedule) {

        // Clears rows left from an earlier expansion before adding new ones.
        stopList.removeAllViews();
        int originStopIndex = adapter.trips.get(this.getAdapterPosition()).getCurrentStopSequence() - 1;
        // The destination index comes from TimeUtils using the adapter's destination name.
        int destinationStopIndex = TimeUtils.getPassengerDestinationIndex(adapter.trips.get(this.getAdapterPosition()), adapter.destinationName) - 1;

        for (int i = schedule.size() - 1; i >= 0; i = i - 1 ) {
            RelativeLayout row = (RelativeLayout) adapter.inflater.inflate(R.layout.include_stop_list_row, stopList, false);
            TextView departureTime = (TextView) row.findViewById(R.id.departure_time);
            TextView departureTimeAmpm = (TextView) row.findViewById(R.id.departure_time_ampm);
            View topVerticalLine = row.findViewById(R.id.top_vertical_line);
            View bottomVerticalLine = row.findViewById(R.id.bottom_vertical_line);
            View stopMarker = row.findViewById(R.id.stop_marker);
            View stopKeypointMarker = row.findViewById(R.id.stop_keypoint_marker);
            TextView stopName = (TextView) row.findViewById(R.id.stop_name);

            // formatTime gives the time text and the am/pm part as two array elements.
            String[] sep = StopTimeListAdapter.formatTime(schedule.get(i).getDeparture_time());
            departureTime.setText(sep[0]);
            departureTimeAmpm.setText(sep[1]);
            stopName.setText(schedule.get(i).getStop().getName());

            // The first stop of the trip is always dimmed with the inactive origin circle and no
            // line above it, unless the block for the origin at index 0 below overrides it.
            if (i == 0) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));

                topVerticalLine.setVisibility(View.INVISIBLE);

                stopMarker.setVisibility(View.GONE);
                stopKeypointMarker.setVisibility(View.VISIBLE);
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_inactive);
            }

            // Stops between the first stop and the origin stop are dimmed. The first stop itself is
            // handled above.
            if ((i < originStopIndex) & (i > 0)) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
            }

            // The origin stop gets the active origin marker and a coloured line below it.
            if (i == originStopIndex) {
                bottomVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
                stopMarker.setVisibility(View.GONE);
                stopKeypointMarker.setVisibility(View.VISIBLE);
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_active);
            }

            // Rows strictly between the origin stop and the destination stop get both line
            // segments coloured, joining the two markers.
            if ((i < destinationStopIndex) & (originStopIndex < i)) {
                topVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
                bottomVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
            }

            // The current-location marker replaces the origin-stop marker when both indexes
            // point at the same row.
            if (i == destinationStopIndex) {
                topVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
                stopMarker.setVisibility(View.GONE);
                stopKeypointMarker.setVisibility(View.VISIBLE);
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_current_location);
            }

            // Stops after the destination stop are dimmed, but not the last stop, which is styled
            // below.
            if ((destinationStopIndex < i) & (i < (schedule.size() - 1))) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
            }

            // The last stop ends the line: no segment below it and an inactive destination circle,
            // unless the final block below marks it as the destination.
            if (i == (schedule.size() - 1)) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextTertiary));

                bottomVerticalLine.setVisibility(View.GONE);

                stopMarker.setVisibility(View.GONE);
                stopKeypointMarker.setVisibility(View.VISIBLE);
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_destination_circle_inactive);
            }

            // This block runs after the destination-stop block, so at index 0 the active origin
            // marker and primary text win over the current-location marker.
            if ((i == originStopIndex) & (i == 0)) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));

                bottomVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_active);
            }

            // When the destination is the last stop, this block runs after the last-stop block and
            // restores primary text, the top line and the current-location marker.
            if ((i == destinationStopIndex) & (i == (schedule.size() - 1))) {
                departureTime.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));
                departureTimeAmpm.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));
                stopName.setTextColor(adapter.context.getResources().getColor(R.color.colorTextPrimary));

                topVerticalLine.setBackgroundColor(adapter.context.getResources().getColor(R.color.colorPrimary));
                stopKeypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_current_location);
            }

            // Inserting at 0 while counting down is what restores schedule order.
            stopList.addView(row,0);

        }
    }

    /**
     * Shown only for live trips with a nonzero currentStopStatus. The first stop with status 2
     * decides the result; when that is the first stop, the row is hidden. Its predecessor is used
     * if server time has passed that predecessor's live departure. Otherwise the stop before the
     * first live departure at or after server time is used. With no status-2 stop, only the last
     * stop matters: status 1 names it and status 0 hides the row.
     */
    public void updateLastSeen(List<StopTime> stopList, Long referenceTime) {
        // Both values are read from the adapter's trip at the current position; they decide
        // whether the row is shown at all.
        boolean isLive = adapter.trips.get(this.getAdapterPosition()).isLive;
        if ((adapter.trips.get(this.getAdapterPosition()).currentStopStatus != 0) & isLive) {
            lastSeen.setVisibility(View.VISIBLE);
            String tempName = "";
            // The name and time start empty, so the row shows blank text when a branch below sets
            // the row visible but finds no stop.
            String tempDepartureTime[] = new String[]{"",""};
            for(int i = 0; i < stopList.size(); i++) {
                if (stopList.get(i).getStatus() != 2) {
                    // Status 1 on the last stop with no status-2 stop before it names the last
                    // stop. A status other than 2 on any other stop changes nothing.
                    if ((i == (stopList.size() - 1)) & (stopList.get(i).getStatus() == 1)) {
                        tempName = stopList.get(i).getStop().getName();
                        tempDepartureTime = StopTimeListAdapter.formatTime(stopList.get(i).getLive_departure_time());
                    } else if ((i == (stopList.size() - 1)) & (stopList.get(i).getStatus() == 0)) {
                        lastSeen.setVisibility(View.GONE);
                    }
                } else if (i == 0) {
                    // Not past the first stop yet: no stop has been left, so the row is hidden.
                    lastSeen.setVisibility(View.GONE);
                    break;
                } else {
                    // Live departure of the stop just before the first status-2 stop. Example:
                    // server time 1000 and predecessor departure 900 give that predecessor.
                    Long stopTimestamp = stopList.get(i - 1).getLive_departure_timestamp();
                    if (referenceTime > stopTimestamp) {
                        tempName = stopList.get(i - 1).getStop().getName();
                        tempDepartureTime = StopTimeListAdapter.formatTime(stopList.get(i - 1).getLive_departure_time());
                        break;
                    } else {
                        // The search starts at the second stop, as the first has none before
                        // it: the stops before the status-2 stop are passed, the first of them
                        // at least.
                        for(int j = 1; j < stopList.size(); j++) {
                            if (stopList.get(j).getLive_departure_timestamp() >= referenceTime) {
                                tempName = stopList.get(j - 1).getStop().getName();
                                tempDepartureTime = StopTimeListAdapter.formatTime(stopList.get(j - 1).getLive_departure_time());
                                break;
                            }
                        }
                        // This break also ends the outer loop, so only the first status-2 stop is
                        // ever examined.
                        break;
                    }
                }
            }
            lastSeenAt.setText(tempName);
            lastSeenTime.setText(tempDepartureTime[0]);
            lastSeenTimeAmpm.setText(tempDepartureTime[1]);
        } else {
            lastSeen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // The row body toggles the panel: a visible panel collapses, a hidden one expands.
        if (v == mainView) {
            if (detailInfoBarContainer.getVisibility() == View.VISIBLE) {
                // Cancelling by the shared tag drops a pending fetch, so its handler never fills a
                // panel that has just been collapsed.
                adapter.requestQueue.cancelAll("main_activity_volley_request_tag");
                detailInfoBarContainer.setVisibility(View.GONE);
                stopList.removeAllViews();
                // -1 marks that no row is expanded.
                adapter.selectedPosition = -1;
            } else {
                try {
                    // Collapses whichever row was expanded before, through the views the adapter
                    // remembered. The catch covers those fields holding null, when no row has been
                    // expanded yet.
                    adapter.expandedDetailContainer.setVisibility(View.GONE);
                    adapter.expandedStopList.removeAllViews();
                } catch (NullPointerException ex) {
                    // do nothing
                }
                detailInfoBarContainer.setVisibility(View.VISIBLE);

                progressContainer.setVisibility(View.VISIBLE);
                progressMessage.setText(adapter.context.getString(R.string.stop_time_list_loading_route));
                progressCircle.setVisibility(View.VISIBLE);
                detailInfoBar.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the button's space, so the progress block keeps
                // one size between loading and failure.
                progressRetryButton.setVisibility(View.INVISIBLE);
                // The request is only queued here; its handlers run later, after the adapter
                // fields below have been set.
                fetchStopTimes();

                // Remembering this holder's views lets the next expanded row collapse this one.
                adapter.expandedDetailContainer = detailInfoBarContainer;
                adapter.expandedStopList = stopList;
                adapter.selectedPosition = this.getAdapterPosition();

                adapter.layoutManager.scrollToPosition(this.getAdapterPosition());
            }
        }

        if (v == checkinIconContainer) {

            // An existing check-in must be ended first: confirming stops LocationService, then
            // checks in to this trip.
            if (MyApplication.isCheckedIn) {
                AlertDialog.Builder alertDialogOne = new AlertDialog.Builder(adapter.context);
                alertDialogOne.setTitle(adapter.context.getString(R.string.main_activity_already_checked_in_title));
                // The message names this row's scheduled time and last stop, taken from the texts
                // already bound to the row.
                alertDialogOne.setMessage(adapter.context.getString(R.string.main_activity_already_checked_in_message) + " " + scheduleDepartureTime.getText() + " " + lastStopName.getText() + " ?");
                alertDialogOne.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(adapter.context, LocationService.class);
                                adapter.context.stopService(myIntent);
                                // The new check-in runs 100 ms after stopService has been
                                // requested, posted to the thread that handles the dialog click.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkIn(TripRowViewHolder.this);
                                    }
                                }, 100);
                            }
                        });
                alertDialogOne.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialogOne.show();
            } else {

                // With no active check-in, the user confirms the trip first; checkIn then decides
                // whether the check-in proceeds.
                AlertDialog.Builder alertDialogZero = new AlertDialog.Builder(adapter.context);
                alertDialogZero.setTitle("Travelling in "
                        + scheduleDepartureTime.getText() + " " + lastStopName.getText() + " ?");
                alertDialogZero.setMessage("Check in if you are travelling in this train.");
                alertDialogZero.setPositiveButton("Check in",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                                checkIn(TripRowViewHolder.this);
                            }
                        });
                alertDialogZero.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton) {
                            }
                        });
                alertDialogZero.show();

            }
        }

        // Retry puts back the loading state that the error handler replaced; the progress
        // container is still visible from that state.
        if (v == progressRetryButton) {
            progressCircle.setVisibility(View.VISIBLE);
            progressMessage.setText(adapter.context.getString(R.string.stop_time_list_loading_route));
            progressRetryButton.setVisibility(View.INVISIBLE);
            fetchStopTimes();
        }
    }

    /**
     * The trip's lineName is the key into the adapter's lineNames and lineColors maps, giving the
     * full line name and its text colour.
     */
    public void bindLineName() {
        lineFullName.setText(adapter.lineNames.get(adapter.trips.get(this.getAdapterPosition()).lineName));
        lineFullName.setTextColor(adapter.lineColors.get
                (adapter.trips.get(this.getAdapterPosition()).lineName));
    }

}
