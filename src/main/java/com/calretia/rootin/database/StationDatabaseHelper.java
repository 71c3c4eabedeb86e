/*
 * Opens the asset-backed station_guide.db at version 1 through SQLiteAssetHelper. setForcedUpgrade
 * makes a version change replace the database with the asset copy.
 */
package com.calretia.rootin.database;

import android.content.Context;

public final class StationDatabaseHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {
    public StationDatabaseHelper(Context context) {
        super(context, "station_guide.db", null, 1);
        setForcedUpgrade();
    }
}
