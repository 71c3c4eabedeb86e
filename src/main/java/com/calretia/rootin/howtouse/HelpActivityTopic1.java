/*
 * Help topic with three collapsible headings. onCreate fills the TextViews with text that has
 * small icons inline, built in one reused SpannableStringBuilder: append a string, draw an image
 * over a trailing colon, then append the next string. onClickHelpActivityTopicHeading treats the
 * three explanation containers as an accordion. openExplanation and openIcon remember the last
 * expanded container and its arrow. Expanding one heading collapses the remembered one, and each
 * arrow shows expand-less while open and expand-more while closed.
 */
package com.calretia.rootin.howtouse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretia.rootin.R;

public class HelpActivityTopic1 extends AppCompatActivity {

    private final String tag = "HelpActivity";

    /**
     * openExplanation and openIcon stay null until the first expansion. After that, they always
     * hold a matching container and icon pair, since both are assigned together.
     */
    private LinearLayout heading1Explanation, heading2Explanation, heading3Explanation, openExplanation;

    private ImageView icon1, icon2, icon3, openIcon;

    private TextView baseText, heading1Point1, heading2Point1, heading2Point2, heading3Point1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_topic1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_help_activity));

        heading1Explanation = (LinearLayout) findViewById(R.id.heading1_explanation_container);
        heading2Explanation = (LinearLayout) findViewById(R.id.heading2_explanation_container);
        heading3Explanation = (LinearLayout) findViewById(R.id.heading3_explanation_container);

        icon1 = (ImageView) findViewById(R.id.icon1);
        icon2 = (ImageView) findViewById(R.id.icon2);
        icon3 = (ImageView) findViewById(R.id.icon3);

        baseText = (TextView) findViewById(R.id.base_text);
        heading1Point1 = (TextView) findViewById(R.id.heading1_point1);
        heading2Point1 = (TextView) findViewById(R.id.heading2_point1);
        heading2Point2 = (TextView) findViewById(R.id.heading2_point2);
        heading3Point1 = (TextView) findViewById(R.id.heading3_point1);



        // The cast requires ContextCompat.getDrawable to return a BitmapDrawable for these three ids; any other
        // drawable type throws ClassCastException.
        Bitmap moreVertBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_more_vert_grey600_24dp)).getBitmap();
        // Scales to two thirds with integer math, multiplying first. A 72-pixel side becomes 48,
        // and a 50-pixel side becomes 33 (100/3 truncated). The true flag enables filtering for
        // smoother downscaling.
        Bitmap moreVertScaled = Bitmap.createScaledBitmap(moreVertBitmap, moreVertBitmap.getWidth()*2/3, moreVertBitmap.getHeight()*2/3, true);

        Bitmap liveImageBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_live_24dp_color_live_anim2)).getBitmap();
        Bitmap liveImageScaled = Bitmap.createScaledBitmap(liveImageBitmap, liveImageBitmap.getWidth()*2/3, liveImageBitmap.getHeight()*2/3, true);

        Bitmap clearBitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_clear_grey600_24dp)).getBitmap();
        Bitmap clearBitmapScaled = Bitmap.createScaledBitmap(clearBitmap, clearBitmap.getWidth()*2/3, clearBitmap.getHeight()*2/3, true);

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ssb.append(getString(R.string.activity_help_topic1_base_text1)).append(" :");
        // The span covers only the last character, the colon just appended, so the image is drawn
        // in place of the colon after a space. This resource-id form is not rescaled here, unlike
        // the bitmaps scaled above.
        ssb.setSpan(new ImageSpan(this, R.drawable.activity_help_origin, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length()-1, ssb.length(), 0);
        ssb.append(" ").append(getString(R.string.activity_help_topic1_base_text2));
        baseText.setText(ssb);
        // Clearing removes both text and spans so the next paragraph starts from an empty builder.
        // It runs after setText, so the finished paragraph has already been handed to the view.
        ssb.clear();

        ssb.append(getString(R.string.activity_help_topic1_heading1_point1_text1)).append(" :");
        ssb.setSpan(new ImageSpan(this, R.drawable.activity_help_destination, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length()-1, ssb.length(), 0);
        ssb.append(" ").append(getString(R.string.activity_help_topic1_heading1_point1_text2)).append(" :");
        // Second icon in the same paragraph. ssb.length()-1 now points at the second colon, so the
        // first span stays where it was.
        ssb.setSpan(new ImageSpan(this, clearBitmapScaled, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length()-1, ssb.length(), 0);
        ssb.append(" ").append(getString(R.string.activity_help_topic1_heading1_point1_text3));
        heading1Point1.setText(ssb);
        ssb.clear();

        // This paragraph has no icon and is plain appended text.
        ssb.append(getString(R.string.activity_help_topic1_heading2_point1_text1));
        heading2Point1.setText(ssb);
        ssb.clear();

        ssb.append(getString(R.string.activity_help_topic1_heading2_point2_text1)).append(" :");
        ssb.setSpan(new ImageSpan(this, liveImageScaled, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length()-1, ssb.length(), 0);
        ssb.append(" ").append(getString(R.string.activity_help_topic1_heading2_point2_text2));
        heading2Point2.setText(ssb);
        ssb.clear();

        ssb.append(getString(R.string.activity_help_topic1_heading3_point1_text1)).append(" :");
        ssb.setSpan(new ImageSpan(this, moreVertScaled, DynamicDrawableSpan.ALIGN_BASELINE), ssb.length()-1, ssb.length(), 0);
        ssb.append(" ").append(getString(R.string.activity_help_topic1_heading3_point1_text2));
        heading3Point1.setText(ssb);
        ssb.clear();
    }

    @Override
    public void onBackPressed() {
        // Returns to the parent declared in the manifest and finishes this screen.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Tapping an expanded heading collapses it and switches its arrow to expand-more, but it stays
     * remembered. Tapping a collapsed heading first collapses whatever is remembered, then expands
     * the tapped one and remembers it. Example: with heading1 open, tapping heading3 hides
     * heading1 with expand-more, shows heading3 with expand-less, and sets openExplanation to
     * heading3Explanation. Other view ids do nothing.
     */
    public void onClickHelpActivityTopicHeading(View view) {
        switch (view.getId()) {
            case R.id.heading1_container:
                if(heading1Explanation.getVisibility() == View.VISIBLE) {
                    heading1Explanation.setVisibility(View.GONE);
                    icon1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                } else {
                    // On the first expansion, openExplanation and openIcon are still null, so the
                    // call throws and the empty catch skips the collapse step. Later on, hiding a
                    // remembered container that is already collapsed is harmless.
                    try {
                        openExplanation.setVisibility(View.GONE);
                        openIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch (NullPointerException e) {

                    }
                    heading1Explanation.setVisibility(View.VISIBLE);
                    icon1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));

                    // The new heading is remembered only after it is shown, so the try above acted
                    // on the heading remembered before this tap. That may be this same heading,
                    // after it was collapsed.
                    openExplanation = heading1Explanation;
                    openIcon = icon1;
                }
                break;
            case R.id.heading2_container:
                if(heading2Explanation.getVisibility() == View.VISIBLE)
                {
                    heading2Explanation.setVisibility(View.GONE);
                    icon2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                } else {
                    try {
                        openExplanation.setVisibility(View.GONE);
                        openIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch (NullPointerException e) {

                    }
                    heading2Explanation.setVisibility(View.VISIBLE);
                    icon2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));

                    openExplanation = heading2Explanation;
                    openIcon = icon2;
                }
                break;
            case R.id.heading3_container:
                if(heading3Explanation.getVisibility() == View.VISIBLE)
                {
                    heading3Explanation.setVisibility(View.GONE);
                    icon3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                } else {
                    try {
                        openExplanation.setVisibility(View.GONE);
                        openIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch (NullPointerException e) {

                    }
                    heading3Explanation.setVisibility(View.VISIBLE);
                    icon3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));

                    openExplanation = heading3Explanation;
                    openIcon = icon3;
                }
                break;
        }
    }
}
