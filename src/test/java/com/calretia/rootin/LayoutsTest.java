package com.calretia.rootin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.calretia.rootin.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest extends AppTestBase {
    /** Fields that hold the view a tap opened: none is open on a new screen. */
    private static final List<String> OPENED_LATER = Arrays.asList("currentView", "openExplanation", "openIcon",
            "activeContainer", "activeIcon");

    /** Every activity of the manifest opens, and each view its code looks up is there with the type it casts to. */
    @Test
    public void everyActivityBindsItsLayout() throws Exception {
        BackendServer backend = Device.startBackend();
        try {
            ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo("com.calretia.rootin", PackageManager.GET_ACTIVITIES).activities;
            assertTrue(activities.length >= 20);
            // CheckInActivity shows the trip a row has checked in to.
            MyApplication.currentTrip = Device.fetchTrips(MyApplication.stationStopIds.get(0), Device.todayAt(10, 0)).get(0);
            MyApplication.checkedInStopSequence = MyApplication.currentTrip.currentStopSequence;
            for (ActivityInfo info : activities) {
                Intent intent = new Intent().setClassName("com.calretia.rootin", info.name).putExtra("origin", "Dadar");
                Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                        .setup().get();
                for (Field field : activity.getClass().getDeclaredFields()) {
                    if (!View.class.isAssignableFrom(field.getType()) || OPENED_LATER.contains(field.getName())) continue;
                    field.setAccessible(true);
                    assertNotNull(info.name + "." + field.getName(), field.get(activity));
                }
            }
        } finally {
            backend.stop();
        }
    }
}
