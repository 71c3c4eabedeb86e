package com.calretia.rootin.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.calretia.rootin.R;
import com.calretia.rootin.database.StationDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

/**
 * Shows one station, named by the "origin" extra, which is also the toolbar title and the database
 * key. Marker overlays are built only when that station's row has status 1. Otherwise only the
 * station position and the button to re-centre on it are set up.
 */
public class MapActivity extends AppCompatActivity {
    /* String constants for activity and extra names*/
    private final String tag = "MapActivity";

    /* Constants for map zoom settings */
    private final float defaultZoom = 24;
    /**
     * With focusZoom 17.5 below overlayZoomThreshold 18.5, the station opens zoomed out past the
     * threshold, so the secondary overlay starts hidden until a zoom event reaches 18.5 or more.
     */
    final Float focusZoom = 17.5f;
    final Float overlayZoomThreshold = 18.5f;

    /* Toggle for whether markerOverlays have been loaded and shown */
    private Boolean overlaysLoaded = false;

    /* Container for selected station data */
    private int status;
    /**
     * Set once in onCreate from the station row. The marker loop declares locals with the same
     * names that shadow these fields, so only the station's own values reach the button handler.
     */
    private String description;
    Double latitude;
    Double longitude;

    /* Views */
    MapView mapView;
    private FloatingActionButton floatingActionButton;

    /* Attributes to shown for primary and secondary mapOverlays */
    Boolean secondaryOverlayShown = false;
    /**
     * Guards every use of selectedMarker, which stays null until a marker is first tapped. Every
     * handler checks this flag before touching selectedMarker and clears it afterwards.
     */
    Boolean markerSelected = false;

    /* markerOverlays */
    private ItemizedOverlay primaryOverlay;
    ItemizedOverlay secondaryOverlay;

    /* Marker currently selected */
    Marker selectedMarker;

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Inflating the layout */
        setContentView(R.layout.activity_map);

        /* Extract the station name passed by the caller */
        String stationName = getIntent().getStringExtra("origin");

        // VIEW OBJECTS //

        /* Setup toolbar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /* Show the backButton to navigate back */
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        /* Set the toolbar title to be the station name */
        actionBar.setTitle(stationName);

        /* Getting MapView and floatingActionButton objects */
        mapView = (MapView) findViewById(R.id.map_view);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);

        // GETTING DATA FROM DATABASE //

        /* Filter database to fetch data for station whose stopName is stationName */
        SQLiteDatabase db = new StationDatabaseHelper(this).getWritableDatabase();
        // A row whose name equals the origin extra is expected; only the first matching row is
        // read.
        Cursor stationCursor = db.query("railway_stations",
                new String[]{"name",
                        "description",
                        "lat",
                        "long",
                        "status"},
                "name=?",
                new String[]{stationName}, null, null, null);

        /* Extract data */
        stationCursor.moveToFirst();
        int descriptionIndex = stationCursor.getColumnIndex("description");
        int latitudeIndex = stationCursor.getColumnIndex("lat");
        int longitudeIndex = stationCursor.getColumnIndex("long");
        int statusIndex = stationCursor.getColumnIndex("status");
        description = stationCursor.getString(descriptionIndex);
        latitude = stationCursor.getDouble(latitudeIndex);
        longitude = stationCursor.getDouble(longitudeIndex);
        status = stationCursor.getInt(statusIndex);

        /* Close the db resources */
        stationCursor.close();
        // This database is closed here, and a new helper opens it again for the station guide
        // query below.
        db.close();


        // MAP CONFIGURATIONS

        /* Enabling offline cache */
        mapView.setDiskCacheEnabled(true);

        /* Setting location overlay watcher */
        mapView.setUserLocationEnabled(true);

        // OVERLAYS //

        /* Pin the initial center to station coordinates */
        mapView.setCenter(new LatLng(latitude, longitude));

        /* Zoom to required focusZoom level */
        mapView.setZoom(focusZoom);

        /* Deselect the selected marker on touching anywhere on the map */
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Closes the open marker before the map handles the touch, so a tap on empty map
                // leaves nothing selected.
                if (markerSelected) {
                    selectedMarker.getToolTip(mapView).close();
                    markerSelected = false;
                }
                // Returning false leaves the touch unconsumed, so the map still pans and zooms.
                return false;
            }
        });

        // ADDING OVERLAYS //

        /* Checking if station is mapped or not */
        if (status == 1) {

            /* Extracting drawables to be used for different mapOverlays */
            final Drawable ticketCounterDrawable = ContextCompat.getDrawable(this, R.drawable.ic_ticket);
            final Drawable reservationCounterDrawable = ContextCompat.getDrawable(this, R.drawable.ic_reservation);
            final Drawable entryExitDrawable = ContextCompat.getDrawable(this, R.drawable.ic_entrance);
            final Drawable platformDrawable = ContextCompat.getDrawable(this, R.drawable.ic_platform);
            final Drawable taxiStandDrawable = ContextCompat.getDrawable(this, R.drawable.ic_taxi);
            final Drawable autoStandDrawable = ContextCompat.getDrawable(this, R.drawable.ic_auto);
            final Drawable busStandDrawable = ContextCompat.getDrawable(this, R.drawable.ic_bus);
            final Drawable metroStarionDrawable = ContextCompat.getDrawable(this, R.drawable.ic_metro);
            final Drawable carParkingDrawable = ContextCompat.getDrawable(this, R.drawable.ic_parking);
            final Drawable toiletDrawable = ContextCompat.getDrawable(this, R.drawable.ic_toilet);
            final Drawable atmDrawable = ContextCompat.getDrawable(this, R.drawable.ic_atm);
            final Drawable securityDrawable = ContextCompat.getDrawable(this, R.drawable.ic_security);
            final Drawable medicalDrawable = ContextCompat.getDrawable(this, R.drawable.ic_medical);


            /* Add them to a list for easy scaling*/
            List<Drawable> drawables = new ArrayList<Drawable>();
            // The order of this list is the contract for the index-based map below. Inserting or
            // moving an entry shifts every later index.
            drawables.add(ticketCounterDrawable);
            drawables.add(reservationCounterDrawable);
            drawables.add(entryExitDrawable);
            drawables.add(platformDrawable);
            drawables.add(taxiStandDrawable);
            drawables.add(autoStandDrawable);
            drawables.add(busStandDrawable);
            drawables.add(metroStarionDrawable);
            drawables.add(carParkingDrawable);
            drawables.add(toiletDrawable);
            drawables.add(atmDrawable);
            drawables.add(securityDrawable);
            drawables.add(medicalDrawable);

            /* Scale down the drawables to half for use in map */
            for (int i = 0; i < drawables.size(); i++) {

                /* Get the original bitmap */
                final Bitmap originalBitmap = ((BitmapDrawable) drawables.get(i)).getBitmap();

                /* Resize the bitmap */
                final int width = originalBitmap.getWidth();
                final int height = originalBitmap.getHeight();
                // Each icon must be a BitmapDrawable or the cast above throws. Integer halving
                // rounds down, e.g. 48x48 becomes 24x24 and 25x25 becomes 12x12. A side of 1 pixel
                // would give 0, which createScaledBitmap rejects.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width / 2, height / 2, true);

                /* Set the scaled bitmap to replace the original */
                drawables.set(i, new BitmapDrawable(getResources(), scaledBitmap));
            }

            /* Initialize a mapping between description and respective drawable */
            final Map<String, Drawable> iconDrawableMap = new HashMap<>();
            // Keys must match the values stored in the guide's icon column. An icon value missing
            // from this map makes get return null for that marker's drawable.
            iconDrawableMap.put("Ticket counter", drawables.get(0));
            iconDrawableMap.put("Reservation counter", drawables.get(1));
            iconDrawableMap.put("Entry&Exit", drawables.get(2));
            iconDrawableMap.put("Platform", drawables.get(3));
            iconDrawableMap.put("Taxi", drawables.get(4));
            iconDrawableMap.put("Auto", drawables.get(5));
            iconDrawableMap.put("Bus", drawables.get(6));
            iconDrawableMap.put("Metro", drawables.get(7));
            iconDrawableMap.put("Pay&Park", drawables.get(8));
            iconDrawableMap.put("Toilet", drawables.get(9));
            iconDrawableMap.put("ATM", drawables.get(10));
            iconDrawableMap.put("Security", drawables.get(11));
            iconDrawableMap.put("Medical", drawables.get(12));

            /* Retrieving details of station guide items form DB */
            StationDatabaseHelper stationDatabaseHelper = new StationDatabaseHelper(this);
            SQLiteDatabase stationDatabase = stationDatabaseHelper.getWritableDatabase();
            // Rows come from the station_guide table for this station only. No order is requested,
            // so markers are added in whatever order the query returns.
            Cursor markersDataCursor = stationDatabase.query("station_guide",
                    new String[]{"type",
                            "name",
                            "description",
                            "lat",
                            "long",
                            "icon"},
                    "station_name=?",
                    new String[]{stationName}, null, null, null);


            // Column indexes are looked up once, before the loop, and reused for every row.
            int typeIndex = markersDataCursor.getColumnIndex("type");
            int nameIndex = markersDataCursor.getColumnIndex("name");
            int descriptionIndex1 = markersDataCursor.getColumnIndex("description");
            int latitudeIndex1 = markersDataCursor.getColumnIndex("lat");
            int longitudeIndex1 = markersDataCursor.getColumnIndex("long");
            int iconIndex = markersDataCursor.getColumnIndex("icon");


            /* Declare the list of markers for primary and secondary overlays */
            List<Marker> primaryOverlayMarkers = new ArrayList<>();
            List<Marker> secondaryOverlayMarkers = new ArrayList<>();


            /* Loop through all rows and inflate data */
            while (markersDataCursor.moveToNext()) {

                /* Extracting data from the rows */
                String type = markersDataCursor.getString(typeIndex);
                String name = markersDataCursor.getString(nameIndex);
                String description = markersDataCursor.getString(descriptionIndex1);
                // These locals shadow the description, latitude and longitude fields for the rest
                // of the loop body. type and icon are dereferenced below, so a row with either
                // null throws.
                Double latitude = markersDataCursor.getDouble(latitudeIndex1);
                Double longitude = markersDataCursor.getDouble(longitudeIndex1);
                String icon = markersDataCursor.getString(iconIndex);

                /* Category tag items go to the primary overlay */
                if (type.equals("Bookings") ||
                        type.equals("Waypoints") || type.equals("Other modes")) {

                    /* Adding all features as is to the primary overlay*/
                    Marker primaryMarker;
                    if (description == null)
                        primaryMarker = new Marker(mapView, name, null, new LatLng(latitude, longitude));
                    else
                        primaryMarker = new Marker(mapView, name, description, new LatLng(latitude, longitude));
                    // Bookings, Waypoints and Other modes rows are always shown in the primary
                    // overlay, whatever their icon.
                    primaryMarker.setMarker(iconDrawableMap.get(icon));
                    primaryOverlayMarkers.add(primaryMarker);
                }

                /* Skip the other category items like noodle stalls, books stalls etc */
                else if (!(icon.equals("Book stall") ||
                        icon.equals("Food stall") ||
                        icon.equals("Drinking water") ||
                        icon.equals("Security desk"))) {

                    /* Adding other items to the secondary overlay */
                    Marker secondaryMarker;

                    // Reached only for rows of any other type whose icon is not one of the four
                    // excluded stall and desk values. Rows with those icons get no marker at all.
                    if (description == null)
                        secondaryMarker = new Marker(mapView, name, null, new LatLng(latitude, longitude));
                    else
                        secondaryMarker = new Marker(mapView, name, description, new LatLng(latitude, longitude));

                    // An icon value outside iconDrawableMap passes null here.
                    secondaryMarker.setMarker(iconDrawableMap.get(icon));
                    secondaryOverlayMarkers.add(secondaryMarker);
                }
            }

            /* Close the resources */
            markersDataCursor.close();
            // Both the cursor and the database are closed before any overlay is created, since all
            // marker data is already in the two lists.
            stationDatabase.close();

            /* Initialize primary overlay */
            primaryOverlay = new ItemizedIconOverlay(this, primaryOverlayMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {

                // Keeps at most one marker open. The previous one is closed before the tapped one
                // is opened, then the tapped one is recorded for later closing.
                @Override
                public final boolean onItemSingleTapUp(int index, Marker item) {

                    Marker selectedMarker = item;

                    /* Checking if there was a previously selected marker and clear it */
                    if (markerSelected) {
                        // Uses the field, not the parameter of the same name, so it closes the
                        // marker that was open before this tap.
                        MapActivity.this.selectedMarker.getToolTip(mapView).close();
                        markerSelected = false;
                    }

                    /* Activate the selected marker on the map */
                    selectedMarker.showBubble(selectedMarker.getToolTip(mapView), mapView, true);

                    /* Save this selectedMarker as MapActivity.selectedMarker */
                    MapActivity.this.selectedMarker = selectedMarker;
                    markerSelected = true;
                    // Returning true reports the tap as handled.
                    return true;
                }

                @Override
                public final boolean onItemLongPress(int index, Marker item) {
                    return false;
                }
            });

            //* Add the mapOverlays to MapView */
            mapView.addItemizedOverlay(primaryOverlay);
            primaryOverlay.setEnabled(true);
            overlaysLoaded = true;

            /* Initialize secondary overlay but do not show it right now */
            secondaryOverlay = new ItemizedIconOverlay(this, secondaryOverlayMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {

                // Same selection logic as the primary handler. Both handlers share markerSelected
                // and selectedMarker, so opening a marker in one overlay closes one in the other.
                @Override
                public final boolean onItemSingleTapUp(int index, Marker item) {

                    Marker selectedMarker = item;

                    /* Checking if there was a previously selected marker and clear it */
                    if (markerSelected) {
                        MapActivity.this.selectedMarker.getToolTip(mapView).close();
                        markerSelected = false;
                    }

                    /* Activate the selected marker on the map */
                    selectedMarker.showBubble(selectedMarker.getToolTip(mapView), mapView, true);

                    /* Save this selectedMarker as MapActivity.selectedMarker */
                    MapActivity.this.selectedMarker = selectedMarker;
                    markerSelected = true;
                    return true;
                }

                @Override
                public final boolean onItemLongPress(int index, Marker item) {
                    return false;
                }
            });

            /* Show the secondary overlay if required */
            if (overlayZoomThreshold <= focusZoom) {
                // Runs only if the start zoom is already at or above the threshold, keeping the
                // start state consistent with the zoom listener below.
                mapView.addItemizedOverlay(secondaryOverlay);
                secondaryOverlay.setEnabled(true);
                secondaryOverlayShown = true;
            }

            /* Adding MapListener to show/hide secondaryOverlay based on zoom level */
            mapView.addListener(new com.mapbox.mapboxsdk.events.MapListener() {

                /* Required by interface */
                @Override
                public final void onScroll(com.mapbox.mapboxsdk.events.ScrollEvent event) {
                }

                @Override
                public final void onRotate(com.mapbox.mapboxsdk.events.RotateEvent event) {
                }

                // Every zoom change closes any open marker before the secondary overlay is shown
                // or hidden.
                @Override
                public final void onZoom(com.mapbox.mapboxsdk.events.ZoomEvent event) {
                    Float zoom = event.getZoomLevel();


                    /* Checking if there was a previously selected marker and clear it */
                    if (markerSelected) {
                        selectedMarker.getToolTip(mapView).close();
                        markerSelected = false;
                    }


                    /* If required zoom level is less than zoom threshold and secondaryMarkers are shown then hide them */
                    if (zoom < overlayZoomThreshold) {
                        // The shown flag makes each branch run once per threshold crossing.
                        // Repeated events on the same side of 18.5 change nothing.
                        if (secondaryOverlayShown) {
                            secondaryOverlay.setEnabled(false);
                            mapView.removeOverlay(secondaryOverlay);
                            secondaryOverlayShown = false;
                        }
                    }

                    /* If zoom level is greater than zoom threshold and secondary mapOverlays are not shown then show them */
                    else {
                        // A zoom equal to the threshold counts as zoomed in, e.g. 18.5 shows the
                        // overlay and 18.4 hides it.
                        if (!secondaryOverlayShown) {
                            mapView.addItemizedOverlay(secondaryOverlay);
                            secondaryOverlay.setEnabled(true);
                            secondaryOverlayShown = true;
                        }
                    }
                }
            });
        }

        /* Adding functionality to the floating highlight button object */
        floatingActionButton.setOnClickListener(new View.OnClickListener() {

            // Works whether or not overlays were built, because it relies only on the station
            // fields and the selection flag.
            @Override
            public void onClick(View v) {

                /* If a marker is active then disable it */
                if (markerSelected) {
                    // Closes the open marker first, so no stale selection remains after the map
                    // moves back to focusZoom.
                    selectedMarker.getToolTip(mapView).close();
                    markerSelected = false;
                }

                /* Centre the map to focus on station */
                final LatLng stationCoordinates = new LatLng(latitude, longitude);
                mapView.setCenter(stationCoordinates);
                mapView.setZoom(focusZoom);
            }
        });
    }
}
