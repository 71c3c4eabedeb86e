/*
 * Help menu screen. The toolbar acts as the action bar with an up arrow. A click handler opens
 * HelpActivityTopic1 or HelpActivityTopic2 depending on which topic view was tapped, and Back goes
 * to the parent activity.
 */
package com.calretia.rootin.howtouse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calretia.rootin.R;

public class HelpActivity extends AppCompatActivity {

    private final String tag = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_activity_help_activity));
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent declared in the manifest and finishes this screen, rather than simply
        // popping it.
        NavUtils.navigateUpFromSameTask(this);
    }

    public void onClickHelpActivityTopic(View view) {
        // Views with any other id fall through the switch and do nothing. The topic screens are
        // started on top, so this screen stays below them.
        switch (view.getId()) {
            case R.id.topic1:
                Intent intentHelpActivityTopic1 = new Intent(HelpActivity.this, HelpActivityTopic1.class);
                startActivity(intentHelpActivityTopic1);
                break;
            case R.id.topic2:
                Intent intentHelpActivityTopic2 = new Intent(HelpActivity.this, HelpActivityTopic2.class);
                startActivity(intentHelpActivityTopic2);
                break;
        }
    }
}
