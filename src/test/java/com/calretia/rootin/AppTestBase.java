package com.calretia.rootin;

import com.calretia.rootin.application.MyApplication;

import org.junit.After;

/**
 * A test starts from a fresh process: Robolectric makes a new Application for each test, but the app's static
 * state lives on in the shared class loader, so it is put back as a new process would have it.
 */
public abstract class AppTestBase {
    @After
    public void endProcess() {
        MyApplication.stationNames.clear();
        MyApplication.stationLatitudes.clear();
        MyApplication.stationLongitudes.clear();
        MyApplication.stationStopIds.clear();
        MyApplication.currentTrip = MyApplication.DEFAULT_TRIP;
        MyApplication.currentStopTimes = MyApplication.DEFAULT_STOP_TIMES;
        MyApplication.currentIsLive = MyApplication.DEFAULT_IS_LIVE;
        MyApplication.currentTripId = "";
        MyApplication.liveStatus = "not live";
        MyApplication.currentDirection = MyApplication.DEFAULT_DIRECTION;
        MyApplication.currentCoordinates = MyApplication.DEFAULT_COORDINATES;
        MyApplication.lastUpdateSeconds = 0;
    }
}
