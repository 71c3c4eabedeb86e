/*
 * Draws a vertical timeline of a trip's stops in a RecyclerView, one row per StopTime. Three row
 * indices steer the styling. originIndex is fixed in the constructor from the trip's current stop
 * sequence. currentIndex and destinationIndex are public fields the caller sets, and changes show
 * only when rows are bound again. Each bind first resets every styled view, then runs a fixed
 * series of position tests in which a later match overwrites what an earlier one set.
 */
package com.calretia.rootin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calretia.rootin.R;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.models.Trip;
import com.calretia.rootin.utility.TimeUtils;

import java.util.List;

public final class TripStatusAdapter extends Adapter {


    /**
     * Both start at 0, so until the caller sets them row 0 also counts as current and destination.
     */
    public int currentIndex;
    public int destinationIndex;
    /**
     * Handed unchanged to TimeUtils.splitTime for each row's departure time.
     */
    public String liveStatus;
    public String destinationName;
    public Trip trip;
    /**
     * Row index of the trip's current stop when the adapter is built; later changes to trip do not
     * move it.
     */
    int originIndex;
    Context context;
    List<StopTime> stopTimes;


    public TripStatusAdapter(Context context, Trip trip, List<StopTime> stopTimes) {
        this.context = context;
        this.trip = trip;
        this.stopTimes = stopTimes;
        // Subtracting 1 turns the stop sequence into a list position: sequence 3 gives row 2. trip
        // must not be null here.
        originIndex = this.trip.getCurrentStopSequence() - 1;
    }

    @Override
    public int getItemCount() {
        return stopTimes.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to parent itself; parent still
        // supplies the layout params.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.include_fragment_trip_status_row, parent, false);
        return new TripStatusViewHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only creates TripStatusViewHolder instances.
        TripStatusViewHolder viewHolder = (TripStatusViewHolder) holder;


        // Holders are recycled, so every view the tests below may change is first put back to its
        // default look: primary text, light lines, white stop circle, markers and lastCrossed
        // hidden. Without this reset a row would keep the styling of the stop it showed before.
        viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
        viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineLight));
        viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineLight));


        viewHolder.topVerticalLine.setVisibility(View.VISIBLE);
        viewHolder.bottomVerticalLine.setVisibility(View.VISIBLE);
        viewHolder.stopMarker.setVisibility(View.VISIBLE);
        viewHolder.stopMarker.setBackgroundResource(R.drawable.circle_white);
        viewHolder.keypointMarker.setVisibility(View.GONE);
        viewHolder.lastCrossed.setVisibility(View.GONE);
        viewHolder.directionMarker.setVisibility(View.GONE);
        viewHolder.directionMarkerStrip.setVisibility(View.GONE);

        // Follows MyApplication.currentTrip rather than this adapter's trip field, so all rows
        // show or hide the indicator together.
        if (MyApplication.currentTrip.getIsLive()) {
            viewHolder.liveIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.liveIndicator.setVisibility(View.GONE);
        }
        // Elements 0 and 1 are joined with a colon into departureTime and element 2 goes to
        // departureAmPm, so splitTime must return at least three entries.
        String[] theTime = TimeUtils.splitTime(stopTimes.get(position).getDeparture_time(), liveStatus);
        viewHolder.departureTime.setText(theTime[0] + ":" + theTime[1]);
        viewHolder.departureAmPm.setText(theTime[2]);
        // The stop id's position in stationStopIds picks the entry at the same position in
        // stationNames, so the two lists are read as aligned by index.
        viewHolder.stopName.setText(MyApplication.stationNames.get(MyApplication.stationStopIds.indexOf(stopTimes.get(position).getStop().getId())));
        String platform = stopTimes.get(position).getPlatform_side();
        // L, R and B map to left, right and both; any other code shows a dash.
        platform = platform.equals("L") ? "left" : platform.equals("R") ? "right" : platform.equals("B") ? "both" : "-";
        viewHolder.platformSide.setText(platform);


        // Row 0 is greyed out with the inactive origin circle and an invisible bottom line; an
        // override near the end restores it when row 0 is also the origin.
        if (position == 0) {

            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.bottomVerticalLine.setVisibility(View.INVISIBLE);
            viewHolder.stopMarker.setVisibility(View.GONE);
            viewHolder.keypointMarker.setVisibility(View.VISIBLE);
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_inactive);
        }
        // Rows strictly between row 0 and the origin only get tertiary text. Worked case with
        // originIndex 2, currentIndex 4, destinationIndex 6 and 9 rows: rows 0, 1, 7 and 8 are
        // grey, row 3 has colorPrimary lines and row 5 has dark lines.
        if (position > 0 & position < originIndex) {

            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
        }


        // Origin row: colorPrimary top line, light bottom line and the active origin circle; its
        // text colour is left as the earlier tests set it.
        if (position == originIndex) {

            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineLight));
            viewHolder.stopMarker.setVisibility(View.GONE);
            viewHolder.keypointMarker.setVisibility(View.VISIBLE);
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_active);
        }

        // Rows strictly between origin and current get colorPrimary on both lines; the range is
        // empty when the two indices are equal or adjacent.
        if (originIndex < position & position < currentIndex) {

            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        }


        // Current row swaps the stop circle for the current-location marker and shows the
        // direction marker, its strip and lastCrossed.
        if (position == currentIndex) {

            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
            viewHolder.stopMarker.setVisibility(View.GONE);
            viewHolder.keypointMarker.setVisibility(View.VISIBLE);
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_current_location);
            viewHolder.directionMarker.setVisibility(View.VISIBLE);
            viewHolder.directionMarkerStrip.setVisibility(View.VISIBLE);
            viewHolder.lastCrossed.setVisibility(View.VISIBLE);
        }


        // Rows strictly between current and destination get the dark line colour on both sides.
        if (currentIndex < position & position < destinationIndex) {

            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
        }


        // Destination row: dark bottom line and active destination circle; its top line is left
        // unchanged here.
        if (position == destinationIndex) {

            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
            viewHolder.stopMarker.setVisibility(View.GONE);
            viewHolder.keypointMarker.setVisibility(View.VISIBLE);
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_destination_circle_active);
        }

        // Rows after the destination are greyed out, except the last row, which has its own test
        // below.
        if (destinationIndex < position & position < stopTimes.size() - 1) {
            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));

        }


        // The last row is greyed out, drops its top line and shows the inactive destination
        // circle.
        if (position == stopTimes.size() - 1) {

            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
            viewHolder.topVerticalLine.setVisibility(View.GONE);
            viewHolder.stopMarker.setVisibility(View.GONE);
            viewHolder.keypointMarker.setVisibility(View.VISIBLE);
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_destination_circle_inactive);
        }


        // The overrides from here run last so they beat the single-index tests above. When row 0
        // is also the origin, it gets primary text, a colorPrimary top line and the active origin
        // circle back, while its bottom line stays invisible.
        if (position == 0 & position == originIndex) {

            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_active);
        }


        // When the last row is also the destination, its text goes back to primary and the active
        // circle replaces the inactive one; the top line stays hidden.
        if (position == stopTimes.size() - 1 & position == destinationIndex) {

            viewHolder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.departureAmPm.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.stopName.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.platformSide.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_destination_circle_active);
        }


        // When current equals origin, the origin circle replaces the current-location marker and
        // lastCrossed is hidden, while the direction marker and strip stay visible.
        if (position == currentIndex & position == originIndex) {

            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineDark));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineLight));
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_origin_circle_active);
            viewHolder.lastCrossed.setVisibility(View.GONE);
        }

        // When current equals destination, the current-location marker replaces the destination
        // circle, lastCrossed is hidden, and the lines turn light on top and colorPrimary below.
        if (position == currentIndex & position == destinationIndex) {

            viewHolder.topVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorCheckinActivityStatusFragmentVerticalLineLight));
            viewHolder.bottomVerticalLine.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            viewHolder.keypointMarker.setBackgroundResource(R.drawable.fragment_trip_status_current_location);
            viewHolder.lastCrossed.setVisibility(View.GONE);

        }
    }
}
