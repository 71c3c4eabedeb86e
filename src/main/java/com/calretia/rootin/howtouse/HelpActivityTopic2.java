/*
 * Shows a help topic as three collapsible sections. onCreate binds the views, installs the toolbar
 * with an up arrow and fills five text views from string resources, placing an icon inside two of
 * them. onClickHelpActivityTopicHeading toggles a section and uses activeContainer and activeIcon
 * to close the section opened before it, so expanding one section collapses the previous one. Back
 * navigates up to the parent activity instead of finishing normally.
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
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretia.rootin.R;

public class HelpActivityTopic2 extends AppCompatActivity {

    private final String logTag = "HelpActivity";

    private LinearLayout heading1Explanation,heading2Explanation,heading3Explanation;

    private ImageView icon1,icon2,icon3;

    /**
     * The explanation container and arrow icon expanded most recently by a tap. Both are null
     * until the first expansion and are always assigned together, so they refer to the same
     * section. Collapsing a section by tapping it again leaves them pointing at that section, so
     * the next expansion only hides an already hidden view.
     */
    private LinearLayout activeContainer=null;
    private ImageView activeIcon=null;

    private TextView baseText,heading1Point1,heading1Point2,heading2Point1,heading3Point1;

    /**
     * Click handler for the three heading containers, matched by view id; any other id falls to
     * default and changes nothing. Each case runs the same steps. If its explanation is visible,
     * it hides it and shows the expand-more arrow. Otherwise it closes the active section, shows
     * this one with the expand-less arrow and records it as active. Example: tap heading 1, then
     * heading 2, and heading 1 is hidden with its arrow reset before heading 2 opens.
     */
    public void onClickHelpActivityTopicHeading(View view){

        switch(view.getId()){

            case R.id.heading1_container:

                if(heading1Explanation.getVisibility() == View.VISIBLE){

                    heading1Explanation.setVisibility(View.GONE);
                    icon1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                }else{

                    // On the first expansion activeContainer is still null, so the call throws
                    // NullPointerException and the catch skips the close step.
                    try{
                        activeContainer.setVisibility(View.GONE);
                        activeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch(NullPointerException npe){
                        //do nothing
                    }

                    heading1Explanation.setVisibility(View.VISIBLE);
                    activeContainer = heading1Explanation;

                    icon1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));
                    activeIcon = icon1;
                }

                break;

            case R.id.heading2_container:

                if(heading2Explanation.getVisibility() == View.VISIBLE){

                    heading2Explanation.setVisibility(View.GONE);
                    icon2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));

                }else{

                    try{
                        activeContainer.setVisibility(View.GONE);
                        activeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch(NullPointerException npe){
                        //do nothing
                    }

                    heading2Explanation.setVisibility(View.VISIBLE);
                    activeContainer = heading2Explanation;

                    icon2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));
                    activeIcon = icon2;
                }

                break;

            case R.id.heading3_container:

                if(heading3Explanation.getVisibility() == View.VISIBLE){

                    heading3Explanation.setVisibility(View.GONE);
                    icon3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                }else{

                    try{
                        activeContainer.setVisibility(View.GONE);
                        activeIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_more_white_24dp));
                    }catch(NullPointerException npe){
                        //do nothing
                    }

                    heading3Explanation.setVisibility(View.VISIBLE);
                    activeContainer = heading3Explanation;

                    icon3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));
                    activeIcon = icon3;
                }

                break;

            default:
                break;


        }

    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called, so back handling is left entirely to NavUtils.navigateUpFromSameTask.
        NavUtils.navigateUpFromSameTask(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_topic2);

        // setSupportActionBar must run before getSupportActionBar, so that the returned action bar
        // wraps this toolbar and takes the up arrow and title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getString(R.string.title_activity_help_activity));

        heading1Explanation = (LinearLayout)findViewById(R.id.heading1_explanation_container);
        heading2Explanation = (LinearLayout)findViewById(R.id.heading2_explanation_container);
        heading3Explanation = (LinearLayout)findViewById(R.id.heading3_explanation_container);

        icon1 = (ImageView)findViewById(R.id.icon1);
        icon2 = (ImageView)findViewById(R.id.icon2);
        icon3 = (ImageView)findViewById(R.id.icon3);

        baseText = (TextView)findViewById(R.id.base_text);
        heading1Point1 = (TextView)findViewById(R.id.heading1_point1);
        heading1Point2 = (TextView)findViewById(R.id.heading1_point2);
        heading2Point1 = (TextView)findViewById(R.id.heading2_point1);
        heading3Point1 = (TextView)findViewById(R.id.heading3_point1);

        // shrink the icon by a third so it fits beside the text
        // The cast requires this resource to resolve to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this,R.drawable.ic_cancel_grey600_24dp)).getBitmap();
        // Width and height are multiplied by 2 before the integer division by 3. A 72 px side
        // becomes 48 and a 100 px side becomes 66. The last argument turns on filtering while
        // scaling.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 2/3, bitmap.getHeight() * 2/3, true);

        // One builder is reused for all five texts, and clear() empties it before each new text is
        // built.
        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(getString(R.string.activity_help_topic2_base_text1));
        baseText.setText(sb);

        sb.clear();
        sb.append(getString(R.string.activity_help_topic2_heading1_point1_text1));
        heading1Point1.setText(sb);

        sb.clear();
        sb.append(getString(R.string.activity_help_topic2_heading1_point2_text1));
        heading1Point2.setText(sb);

        sb.clear();
        // The appended " :" makes a colon the last character, and the ImageSpan over length()-1 to
        // length() draws the icon in place of that colon, keeping the space before it. Example: a
        // 10-character string grows to 12 and the span covers index 11 to 12.
        sb.append(getString(R.string.activity_help_topic2_heading2_point1_text1)).append(" :");
        sb.setSpan(new ImageSpan(this,R.drawable.activity_help_current_location, ImageSpan.ALIGN_BASELINE), sb.length()-1, sb.length(), 0);
        // The second string is appended after a separating space, so the icon sits between the two
        // string resources.
        sb.append(" ").append(getString(R.string.activity_help_topic2_heading2_point1_text2));
        heading2Point1.setText(sb);

        sb.clear();
        sb.append(getString(R.string.activity_help_topic2_heading3_point1_text1)).append(" :");
        // Same layout as heading 2, but the span draws the scaled bitmap made above instead of a
        // drawable resource.
        sb.setSpan(new ImageSpan(this,scaledBitmap, ImageSpan.ALIGN_BASELINE), sb.length()-1, sb.length(), 0);
        sb.append(" ").append(getString(R.string.activity_help_topic2_heading3_point1_text2));
        heading3Point1.setText(sb);

        sb.clear();

    }

}
