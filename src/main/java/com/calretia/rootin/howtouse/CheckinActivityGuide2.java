/*
 * Second check-in guide screen. It uses the same arc background as the first, but centred
 * horizontally near the bottom edge. goToNextActivity replaces this screen with
 * CheckinActivityGuide3, and back presses are swallowed.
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

public class CheckinActivityGuide2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin_activity_guide2);

        RelativeLayout screenRootLayout = (RelativeLayout) findViewById(R.id.container);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenMaxX = size.x;
        int screenMaxY = size.y;

        // The centre is derived from the measured size. On a 1080x1920 display, x is 540 and y is
        // 1920 minus TimeUtils.toPixels(50), so the centre follows the bottom edge on any screen
        // height.
        int spotlightCenterX = screenMaxX / 2;
        int spotlightCenterY = screenMaxY - TimeUtils.toPixels(50);
        int spotlightRadius = TimeUtils.toPixels(56);

        int backgroundColorArc = getResources().getColor(R.color.activity_guide_background);

        ArcBackgroundDrawable backgroundArcDrawable = new ArcBackgroundDrawable(screenMaxX, screenMaxY, spotlightCenterX, spotlightCenterY, spotlightRadius, backgroundColorArc);

        // Same version switch as the first screen: setBackground needs API 16.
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
        // startActivity followed by finish removes this screen from the back stack once the next
        // one starts.
        Intent intent = new Intent(CheckinActivityGuide2.this, CheckinActivityGuide3.class);
        startActivity(intent);
        finish();
    }
}
