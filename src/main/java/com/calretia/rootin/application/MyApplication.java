/*
 * Holds app-wide static state read by activities, fragments and receivers: the station lists, the
 * current location and the current check-in trip. On start it records itself as instance. It then
 * reads every row of the railway_stations table from the station database into four parallel
 * lists, so index i in each list describes the same station. getContext works only after onCreate
 * has set instance.
 */
package com.calretia.rootin.application;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calretia.rootin.database.StationDatabaseHelper;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.models.Trip;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    public static final Boolean DEFAULT_IS_CHECKED_IN = false;
    public static final Integer DEFAULT_STOP_SEQUENCE = 1;
    public static final Double DEFAULT_LATITUDE = 0.0;
    public static final Double DEFAULT_LONGITUDE = 0.0;
    /**
     * currentTrip, currentStopTimes and currentCoordinates start out as these same objects rather
     * than copies. Changes made through them therefore reach the defaults until the fields are
     * reassigned.
     */
    public static final Trip DEFAULT_TRIP = new Trip();
    public static final List<StopTime> DEFAULT_STOP_TIMES = new ArrayList<>();
    public static final List<List<Double>> DEFAULT_COORDINATES = new ArrayList<>();
    @SuppressWarnings("StaticFieldLeak")
    public static MyApplication instance;
    /**
     * onCreate appends one entry to each of these four lists per row, which keeps their indexes
     * aligned.
     */
    public static List<String> stationNames = new ArrayList<String>();
    public static List<Double> stationLatitudes = new ArrayList<Double>();
    public static List<Double> stationLongitudes = new ArrayList<Double>();
    public static List<Integer> stationStopIds = new ArrayList<Integer>();

    public static boolean locationFound = false;
    public static Double currentLatitude = 0.0;
    public static Double currentLongitude = 0.0;

    public static Trip currentTrip = DEFAULT_TRIP;
    public static List<StopTime> currentStopTimes = DEFAULT_STOP_TIMES;
    public static Boolean isCheckedIn = DEFAULT_IS_CHECKED_IN;
    public static String checkedInDestination = "";
    public static String liveStatus = "not live";
    public static Integer checkedInStopSequence = DEFAULT_STOP_SEQUENCE;
    public static Double currentStartLatitude = DEFAULT_LATITUDE;
    public static Double currentStartLongitude = DEFAULT_LONGITUDE;
    /**
     * Seconds that local time is ahead of server time. CheckinStatusFragment subtracts it from
     * local seconds to get server seconds.
     */
    public static long clockOffsetSeconds = 0;

    public static List<List<Double>> currentCoordinates = DEFAULT_COORDINATES;


    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        String[] projection = {
                "type",
                "name",
                "description",
                "lat",
                "long",
                "status",
                "stop_id",
                "stop_code"};

        StationDatabaseHelper dbHelper = new StationDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The null arguments select every row with no filter and no ORDER BY, so list order is
        // whatever order SQLite returns.
        Cursor cursor = db.query(
                "railway_stations",
                projection,
                null,
                null,
                null,
                null,
                null);
        int nameColumnIndex = cursor.getColumnIndex("name");
        int latColumnIndex = cursor.getColumnIndex("lat");
        int lngColumnIndex = cursor.getColumnIndex("long");
        int stopIdColumnIndex = cursor.getColumnIndex("stop_id");
        while (cursor.moveToNext()) {
            String name = cursor.getString(nameColumnIndex);
            Double lat = cursor.getDouble(latColumnIndex);
            Double lng = cursor.getDouble(lngColumnIndex);
            Integer stopId = cursor.getInt(stopIdColumnIndex);
            stationNames.add(name);
            stationLatitudes.add(lat);
            stationLongitudes.add(lng);
            stationStopIds.add(stopId);
        }
        // Cursor and database are closed once the loop ends; the lists keep the values already
        // read.
        cursor.close();
        db.close();
    }
}
