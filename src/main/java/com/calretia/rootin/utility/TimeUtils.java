package com.calretia.rootin.utility;

import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;

import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.models.Trip;

import java.util.Calendar;

/**
 * Time, delay and unit helpers. Times of day come as "HH:mm:ss"; a live status is the delay in
 * seconds as text, or "not live".
 */
public class TimeUtils {

    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    // True when the GPS or the network location provider is on.
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static int toPixels(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Returns {12-hour hour, two-digit minute, "AM"/"PM"}; hour 0 and 12 both show as "12".
    public static String[] formatQueryTime(int hour, int minute, int second) {
        hour = hour % 24;
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return new String[]{String.valueOf(hour12), String.format("%02d", minute), hour < 12 ? "AM" : "PM"};
    }

    public static String[] currentQueryTime() {
        Calendar calendar = Calendar.getInstance();
        return formatQueryTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    // Reads "h:mm" and "AM"/"PM" back into {hour 0-23, minute}.
    public static Integer[] parseQueryTime(String time, String amPm) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]) % 12;
        if (amPm.equals("PM"))
            hour = hour + 12;
        return new Integer[]{hour, Integer.parseInt(parts[1])};
    }

    /**
     * Live minus scheduled time in minutes. A time of a trip that started on the previous day lies
     * 24 h later than the same time of a trip started today.
     */
    public static int getDelayMinutes(String liveTime, Boolean liveStartsOnPreviousDay, String time, Boolean startsOnPreviousDay) {
        int liveSeconds = toSeconds(liveTime) + (liveStartsOnPreviousDay ? SECONDS_PER_DAY : 0);
        int seconds = toSeconds(time) + (startsOnPreviousDay ? SECONDS_PER_DAY : 0);
        return (liveSeconds - seconds) / 60;
    }

    // Turns a delay in seconds, as text, into a short message.
    public static String formatDelay(String delaySeconds) {
        long delayMinutes = Math.round(Double.parseDouble(delaySeconds) / 60);
        if (delayMinutes > 0)
            return delayMinutes + " min late";
        if (delayMinutes < 0)
            return -delayMinutes + " min early";
        return "On time";
    }

    /**
     * 1-based position of the destination in the trip's stop id list; "" stands for the trip's last
     * stop. The name is turned into a stop id through MyApplication's parallel station lists.
     */
    public static int getPassengerDestinationIndex(Trip trip, String destinationName) {
        if (destinationName.equals(""))
            return trip.stopIdList.size();
        Integer stopId = MyApplication.stationStopIds.get(MyApplication.stationNames.indexOf(destinationName));
        return trip.stopIdList.indexOf(stopId) + 1;
    }

    // formatQueryTime parts of an "HH:mm:ss" time moved by the live status delay.
    public static String[] splitTime(String time, String liveStatus) {
        int seconds = (toSeconds(time) + delaySeconds(liveStatus)) % SECONDS_PER_DAY;
        if (seconds < 0)
            seconds = seconds + SECONDS_PER_DAY;
        return formatQueryTime(seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    // An epoch timestamp in seconds moved by the live status delay, still in seconds.
    public static Long toLiveTimestamp(Long timestamp, String liveStatus) {
        return timestamp + delaySeconds(liveStatus);
    }

    public static int roundUpMinutes(int seconds) {
        return (int) Math.ceil(seconds / 60.0);
    }

    public static Integer[] splitHoursMinutes(int minutes) {
        return new Integer[]{minutes / 60, minutes % 60};
    }

    private static int toSeconds(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    // "not live" moves nothing.
    private static int delaySeconds(String liveStatus) {
        if (liveStatus.equals("not live"))
            return 0;
        return (int) Math.round(Double.parseDouble(liveStatus));
    }
}
