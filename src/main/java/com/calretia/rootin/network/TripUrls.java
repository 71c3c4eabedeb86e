/*
 * Builds a trip query by appending "trip_id=" and the id to a string resource. For example, id 42
 * yields the resource text followed by "trip_id=42", with no separator added.
 */
package com.calretia.rootin.network;

import android.content.Context;

import com.calretia.rootin.R;

public final class TripUrls {
    public static String buildTripUrl(int trip_id,Context context) {
        final String stopURLString = context.getResources().getString(R.string.stop_list_query);
        StringBuilder tripQuery = new StringBuilder();
        tripQuery.append(stopURLString);
        tripQuery.append("trip_id=");
        tripQuery.append(String.valueOf(trip_id));

        return tripQuery.toString();
    }
}
