/*
 * Turns a JSON response into Trip models. The trip entries sit in the "response" array of the
 * first element. For each entry, the code reads flags from the entry itself, stop-time fields from
 * its stoptime object and trip fields from the nested livetrip object, then passes them all to the
 * Trip constructor in one call. Two strings are reshaped along the way: the live departure time
 * loses everything from its first dot, and the headsign is split at a pipe into a headsign and a
 * sub-headsign.
 */
package com.calretia.rootin.network;

import com.calretia.rootin.models.Trip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TripParser {
    /**
     * A null response yields an empty list. If any required key is missing or has the wrong type,
     * parsing stops there and the trips built so far are returned. Each call returns a list of
     * its own.
     */
    public static List<Trip> parseTrips(JSONArray response) {
        List<Trip> trips = new ArrayList<Trip>();
        try {
            if (response == null) {
                return trips;
            } else {

                // An empty outer array, or a first element without a "response" array, throws
                // JSONException here. That is caught below, so the result is an empty list.
                JSONArray res = response.getJSONObject(0).getJSONArray("response");
                for (int i = 0; i < res.length();i++) {
                    // A new list is created for each trip, so no two trips are given the same list
                    // instance.
                    List<Integer> stopIdList = new ArrayList<>();
                    JSONObject trip_all_object = res.getJSONObject(i);
                    Boolean blink = trip_all_object.getBoolean("blink");
                    Boolean crossed = trip_all_object.getBoolean("crossed");
                    JSONObject stoptime = trip_all_object.getJSONObject("stoptime");
                    Integer status = stoptime.getInt("status");
                    Boolean starts_on_previous_day = stoptime.getBoolean("starts_on_previous_day");
                    Boolean live_starts_on_previous_day = stoptime.getBoolean("live_starts_on_previous_day");
                    String departure_stop_name = stoptime.getJSONObject("stop").getString("name");
                    String platform_name = stoptime.getString("platform_name");
                    Integer stop_sequence = stoptime.getInt("stop_sequence");
                    String live_departure_time = stoptime.getString("live_departure_time");
                    // split takes a regex, so the dot is escaped. For example, "08:15:30.250"
                    // becomes "08:15:30", and a value with no dot is kept whole.
                    List<String> items = Arrays.asList(live_departure_time.split("\\."));
                    live_departure_time = items.get(0);
                    Long departure_timestamp = stoptime.getLong("departure_timestamp");
                    Integer live_ratio = stoptime.getInt("live_ratio");
                    Integer livemax_ratio = stoptime.getInt("livemax_ratio");
                    String delay_error = stoptime.getString("delay_error");
                    String departure_time = stoptime.getString("departure_time");
                    Long live_departure_timestamp = stoptime.getLong("live_departure_timestamp");
                    JSONObject livetrip = stoptime.getJSONObject("livetrip");
                    String arrival_stop_name = livetrip.getJSONObject("last_stop").getString("name");
                    String headsign = livetrip.getString("headsign");
                    String subHeadsign = "";
                    // The pipe is escaped for the same reason. "Central|via Park" gives headsign
                    // "Central" and subHeadsign "via Park". A third part, as in "A|B|C", is
                    // dropped, and with no pipe the sub-headsign stays empty.
                    List<String> headsignsplits = Arrays.asList(headsign.split("\\|"));
                    if(headsignsplits.size()>1)
                    {
                        subHeadsign = headsignsplits.get(1);
                        headsign = headsignsplits.get(0);
                    }
                    else
                    {
                        headsign = headsignsplits.get(0);
                    }

                    JSONArray stop_id_list = livetrip.getJSONArray("stop_id_list");
                    for(int j=0;j<stop_id_list.length();j++)
                    {
                        // getInt throws for an element that cannot be read as an int, which ends
                        // the whole parse like any other bad field.
                        stopIdList.add(Integer.valueOf(stop_id_list.getInt(j)));
                    }

                    Boolean is_live = livetrip.getBoolean("is_live");
                    String shape_id = livetrip.getString("shape_id");
                    String origin_stop_name = livetrip.getJSONObject("first_stop").getString("name");
                    String line_name = livetrip.getJSONObject("line").getString("name");
                    Integer trip_id = livetrip.getInt("id");

                    // The arguments are positional, so their order must match the Trip
                    // constructor's parameters exactly. Adjacent values of the same type would be
                    // swapped without any error.
                    Trip trip= new Trip(blink,crossed,
                                        status,starts_on_previous_day,live_starts_on_previous_day,
                                        trip_id,line_name,
                                        departure_stop_name, stop_sequence,
                                        origin_stop_name, arrival_stop_name,
                                        departure_time,departure_timestamp,
                                        live_ratio, livemax_ratio,
                                        delay_error,live_departure_time,
                                        live_departure_timestamp,
                                        is_live, shape_id,
                                        headsign, subHeadsign, platform_name, stopIdList);
                    trips.add(trip);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return trips;
    }
}
