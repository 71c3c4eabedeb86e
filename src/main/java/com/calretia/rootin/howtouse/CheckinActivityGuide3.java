/*
 * Last check-in guide screen. It draws the arc background centred on the display's top-right
 * corner. When goToNextActivity runs, it stores false under a flag key in a private preferences
 * file and finishes without starting another screen. The prefs and editor fields are set in
 * onCreate and used by goToNextActivity, so that method depends on onCreate having run first.
 */
package com.calretia.rootin.howtouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.calretia.rootin.R;
import com.calretia.rootin.utility.ArcBackgroundDrawable;
import com.calretia.rootin.utility.TimeUtils;

public class CheckinActivityGuide3 extends AppCompatActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_activity_guide3);

        // MODE_PRIVATE limits the file to this app. The same file name and key must be used
        // wherever the flag is read.
        prefs = this.getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        RelativeLayout screenRootLayout = (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenMaxX = size.x;
        int screenMaxY = size.y;

        // The centre (screenMaxX, 0) is the top-right corner of the measured area, e.g. (1080, 0)
        // on a display 1080 pixels wide.
        int spotlightCenterX = screenMaxX;
        int spotlightCenterY = 0;
        int spotlightRadius = TimeUtils.toPixels(72);

        int backgroundColorArc = getResources().getColor(R.color.activity_guide_background);

        ArcBackgroundDrawable backgroundArcDrawable
                = new ArcBackgroundDrawable(screenMaxX, screenMaxY,
                spotlightCenterX, spotlightCenterY,
                spotlightRadius,
                backgroundColorArc);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            screenRootLayout.setBackgroundDrawable(backgroundArcDrawable);
        } else {
            screenRootLayout.setBackground(backgroundArcDrawable);
        }

    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    public void goToNextActivity(View view) {
        prefsEditor.putBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_CHECKIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME", false);
        // apply() queues the write and returns at once, so finish() does not wait for the disk
        // write to complete.
        prefsEditor.apply();
        finish();
    }
}
