/*
 * Third guide page. It stores false under the guide key in shared preferences, then picks the next
 * screen: the fourth page if a stored flag says the trip list has loaded, otherwise MainActivity.
 * The preferences and their editor are created in onCreate, which runs before any button click can
 * reach goToNextActivity. The background's origin is the top-right corner of the screen.
 */
package com.calretia.rootin.howtouse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.calretia.rootin.R;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.utility.ArcBackgroundDrawable;
import com.calretia.rootin.utility.TimeUtils;

public class MainActivityGuide3 extends AppCompatActivity {

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public void goToNextActivity(View view) {

        // apply() updates the in-memory preferences at once and writes the file in the background.
        preferencesEditor.putBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_GUIDE_SHOWN_FIRST_TIME",false);
        preferencesEditor.apply();

        // A missing key reads as false, so a device that never stored the trip-list flag goes
        // straight to MainActivity.
        boolean trip_list_load_complete = preferences.getBoolean("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_KEY_IS_VERSION4_2_MAIN_ACTIVITY_FIRST_TIME_TRIP_LIST_LOADED", false);

        // without a loaded trip list, skip the last guide page
        if(!trip_list_load_complete){

            Intent startIntent =
                    new Intent(MainActivityGuide3.this, MainActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
            // above it are removed instead of stacking on top of it.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);

            finish();
        }else{
            Intent startIntent =
                    new Intent(MainActivityGuide3.this, MainActivityGuide4.class);
            startActivity(startIntent);

            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // back is disabled while the guide is shown

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_activity_guide3);

        preferences = getSharedPreferences("com.calretia.rootin.FIRST_TIME_SHARED_PREFS_FILE_NAME", MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        RelativeLayout container =
                (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        int background_color =
                getResources().getColor(R.color.activity_guide_background);

        // The origin is x equal to the screen width and y equal to 0, which is the top-right
        // corner. The radius is 72 before conversion.
        int origin_y = 0;
        int radius = TimeUtils.toPixels(72);

        ArcBackgroundDrawable drawable =
                new ArcBackgroundDrawable(width, height, width,
                        origin_y, radius, background_color);


        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackgroundDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }

    }

}
