/*
 * First of three check-in guide screens. It paints the root layout with an ArcBackgroundDrawable
 * built from the display size, a centre and radius passed through TimeUtils.toPixels, and a guide
 * colour. When goToNextActivity runs, it moves on to CheckinActivityGuide2. Back presses are
 * ignored, so that method is the only way the code offers to leave this screen.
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

public class CheckinActivityGuide1 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_activity_guide1);

        RelativeLayout screenRootLayout = (RelativeLayout)findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the Point with the display's usable width and height in pixels. These
        // become the width and height passed to the drawable.
        display.getSize(size);

        int screenMaxX = size.x;
        int screenMaxY = size.y;

        int spotlightCenterX = TimeUtils.toPixels(80);
        int spotlightCenterY = TimeUtils.toPixels(72);
        int spotlightRadius = TimeUtils.toPixels(48);

        int backgroundColorArc = getResources().getColor(R.color.activity_guide_background);

        ArcBackgroundDrawable backgroundArcDrawable
                = new ArcBackgroundDrawable(screenMaxX, screenMaxY,
                spotlightCenterX, spotlightCenterY,
                spotlightRadius, backgroundColorArc);

        // setBackground exists only from API 16 (Jelly Bean), so older releases go through the
        // deprecated setBackgroundDrawable.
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
        Intent intent = new Intent(this, CheckinActivityGuide2.class);
        startActivity(intent);
        // Finishing right after the start keeps only one guide screen on the back stack at a time.
        finish();
    }
}
