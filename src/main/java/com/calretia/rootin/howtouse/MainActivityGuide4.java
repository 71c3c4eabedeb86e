/*
 * Last guide page. It paints the arc background with its origin on the right edge at y 224 and a
 * radius of 56, both converted by TimeUtils.toPixels, and its button only finishes it. The earlier
 * pages finish as they advance, so closing this one reveals whatever lay below the guide in the
 * task.
 */
package com.calretia.rootin.howtouse;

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

public class MainActivityGuide4 extends AppCompatActivity {

    /**
     * No next screen is started; finish() alone ends the guide.
     */
    public void goToNextActivity(View view) {

        finish();
    }

    @Override
    public void onBackPressed() {

        // back is disabled while the guide is shown

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_guide4);

        RelativeLayout container =
                (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        int background_color =
                getResources().getColor(R.color.activity_guide_background);

        int origin_y = TimeUtils.toPixels(224);
        int radius = TimeUtils.toPixels(56);

        ArcBackgroundDrawable drawable =
                new ArcBackgroundDrawable(width, height, width,
                        origin_y, radius, background_color);


        // View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackgroundDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }

    }


}
