/*
 * Second guide page, built like the first. It paints the arc background, and its button starts the
 * third page and finishes this one, with back disabled. Only the origin's y differs: 128 here
 * against 88 on the first page.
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

public class MainActivityGuide2 extends AppCompatActivity {

    public void goToNextActivity(View view) {

        // Finishing after the start keeps only one guide page on the back stack at a time.
        Intent startIntent =
                new Intent(MainActivityGuide2.this, MainActivityGuide3.class);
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
        setContentView(R.layout.activity_main_activity_guide2);

        RelativeLayout container =
                (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        int width = size.x;
        int height = size.y;

        int background_color =
                getResources().getColor(R.color.activity_guide_background);

        // The values are converted by TimeUtils.toPixels before they reach the drawable, which
        // also receives the screen size.
        int origin_x = TimeUtils.toPixels(120);
        int origin_y = TimeUtils.toPixels(128);
        int radius = TimeUtils.toPixels(48);

        ArcBackgroundDrawable drawable =
                new ArcBackgroundDrawable(width, height, origin_x,
                        origin_y, radius, background_color);


        // View.setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            container.setBackgroundDrawable(drawable);
        } else {
            container.setBackground(drawable);
        }

    }

}
