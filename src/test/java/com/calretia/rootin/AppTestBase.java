package com.calretia.rootin;

import com.android.volley.RequestQueue;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.network.VolleyManager;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.Set;

/**
 * A test starts from a fresh process: Robolectric makes a new Application for each test, but the app's static
 * state lives on in the shared class loader, so it is put back as a new process would have it.
 */
public abstract class AppTestBase {
    /** Volley replies left on the main looper at a test's end are lost, and hold later requests to that address. */
    static void finishRequests() {
        try {
            Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
            field.setAccessible(true);
            Set<?> current = (Set<?>) field.get(VolleyManager.getInstance().requestQueue);
            Device.waitUntil(() -> {
                synchronized (current) {
                    return current.isEmpty();
                }
            }, 30000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void endProcess() {
        finishRequests();
        MyApplication.stationNames.clear();
        MyApplication.stationLatitudes.clear();
        MyApplication.stationLongitudes.clear();
        MyApplication.stationStopIds.clear();
        MyApplication.currentTrip = MyApplication.DEFAULT_TRIP;
        MyApplication.currentStopTimes = MyApplication.DEFAULT_STOP_TIMES;
        MyApplication.isCheckedIn = MyApplication.DEFAULT_IS_CHECKED_IN;
        MyApplication.checkedInDestination = "";
        MyApplication.liveStatus = "not live";
        MyApplication.checkedInStopSequence = MyApplication.DEFAULT_STOP_SEQUENCE;
        MyApplication.currentCoordinates = MyApplication.DEFAULT_COORDINATES;
        MyApplication.clockOffsetSeconds = 0;
    }
}
