package com.calretia.rootin.database;

import android.content.Context;

/**
 * Station database on station_guide.db. SplashActivity and MyApplication each construct one when
 * needed.
 */
public final class StationDatabaseHelper extends com.d.a.a_2 {
    public StationDatabaseHelper(Context context) {
        super(context, "station_guide.db", (byte) 0);
        b = a;
    }
}
