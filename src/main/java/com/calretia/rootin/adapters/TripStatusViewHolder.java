/*
 * Looks up the views of one timeline row once, when the holder is built, and keeps them in
 * package-private fields. TripStatusAdapter.onBindViewHolder then styles these fields directly on
 * each bind. The holder has no behaviour of its own; it only carries these references and the
 * adapter that created it.
 */
package com.calretia.rootin.adapters;

import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretia.rootin.R;

final class TripStatusViewHolder extends ViewHolder {
    final TripStatusAdapter adapter;

    TextView departureTime;
    TextView departureAmPm;
    View topVerticalLine;
    View bottomVerticalLine;
    View stopMarker;
    View keypointMarker;
    View keypointTopMarker;
    TextView stopName;
    TextView platformSide;
    TextView lastCrossed;
    ImageView liveIndicator;
    ImageView directionMarker;
    View directionMarkerStrip;

    public TripStatusViewHolder(TripStatusAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;

        // The casts assume these ids are TextViews, or ImageViews below, in the inflated row
        // layout; any other widget type throws ClassCastException when the holder is created.
        departureTime = (TextView) itemView.findViewById(R.id.departure_time);
        departureAmPm = (TextView) itemView.findViewById(R.id.departure_time_ampm);
        topVerticalLine = itemView.findViewById(R.id.top_vertical_line);
        bottomVerticalLine = itemView.findViewById(R.id.bottom_vertical_line);
        stopMarker = itemView.findViewById(R.id.stop_marker);
        keypointMarker = itemView.findViewById(R.id.stop_keypoint_marker);
        keypointTopMarker = itemView.findViewById(R.id.stop_keypoint_top_marker);
        stopName = (TextView) itemView.findViewById(R.id.stop_name);
        platformSide = (TextView) itemView.findViewById(R.id.platform_side);
        lastCrossed = (TextView) itemView.findViewById(R.id.last_crossed);
        liveIndicator = (ImageView) itemView.findViewById(R.id.live_indicator);
        directionMarker = (ImageView) itemView.findViewById(R.id.direction_marker);
        directionMarkerStrip = itemView.findViewById(R.id.direction_marker_strip);
    }
}
