/*
 * First page of a chain of guide screens. It paints a full-screen background built from the
 * display size, an origin and a radius, and its button opens the second page and finishes this
 * one. Back presses are swallowed, so the button is the only way forward.
 */
package com.calretia.rootin.howtouse;

import android.content.Intent;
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

public class MainActivityGuide1 extends AppCompatActivity {

    /**
     * finish() after starting the next page keeps the finished guide pages off the back stack.
     */
    public void goToNextActivity(View view) {

        Intent startIntent =
                new Intent(MainActivityGuide1.this, MainActivityGuide2.class);
        startActivity(startIntent);

        finish();
    }

    @Override
    public void onBackPressed() {

        // back is disabled while the guide is shown

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity_guide1);

        RelativeLayout container =
                (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        int background_color =
                getResources().getColor(R.color.activity_guide_background);

        // Origin (120, 88) and radius 48 go through TimeUtils.toPixels before the drawable
        // combines them with the screen size.
        int origin_x = TimeUtils.toPixels(120);
        int origin_y = TimeUtils.toPixels(88);
        int radius = TimeUtils.toPixels(48);

        ArcBackgroundDrawable drawable =
                new ArcBackgroundDrawable(width, height, origin_x,
                        origin_y, radius, background_color);


        // View.setBackground exists only from API 16 (Jelly Bean), so older versions use
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackgroundDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }

    }


}
