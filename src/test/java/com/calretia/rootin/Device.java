package com.calretia.rootin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.net.Uri;

import com.calretia.rootin.models.Trip;
import com.calretia.rootin.network.TripParser;

import org.json.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the device does for the app under Robolectric: location fixes, waiting for the main thread and the network,
 * and the screen's pixels.
 */
public final class Device {
    private Device() {
    }

    /** Starts the backend stand-in at the address the app's strings name. */
    public static BackendServer startBackend() {
        return BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.stop_result_query)).getPort());
    }

    /** Epoch seconds of today at the given hour and minute, the way the app builds its query times. */
    public static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis() / 1000;
    }

    /** The trips the backend lists at a stop, read as the app reads them. */
    public static List<Trip> fetchTrips(int stopId, long epochSeconds) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.stop_result_query)
                + "stop_id=" + stopId + "&date_time=" + epochSeconds;
        try (InputStream in = new URL(url).openStream()) {
            return new ArrayList<>(TripParser.parseTrips(new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        }
    }

    /** Runs the main looper until the condition holds, letting Volley's threads reach the backend stand-in. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setLocationOn(boolean on) {
        shadowOf(locationManager()).setLocationEnabled(on);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** A GPS fix as the device's receiver would deliver it. */
    public static void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Draws the activity's window, over what lies beneath when given, and writes it as a PNG. */
    public static Bitmap savePng(Activity activity, Bitmap beneath, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
        }
        Bitmap bitmap = beneath != null ? beneath.copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }
}
