/*
 * Sets up a screen with a toolbar that has an up arrow and a title, shows this app's installed
 * version name, and wires two buttons that start HelpActivity and FAQsActivity. Toolbar setup in
 * onCreate and the up handling in onOptionsItemSelected go together: the home item only appears
 * because onCreate enables it.
 */
package com.calretia.rootin.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calretia.rootin.R;
import com.calretia.rootin.howtouse.FAQsActivity;
import com.calretia.rootin.howtouse.HelpActivity;

/**
 * Shows the app's version and opens the help topics and the FAQs.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be installed first, because the action bar read on the next line is the
        // one built from it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.about_title));

        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            // The version comes from this app's own package info, requested with no flags, and
            // shows as "Version " followed by its versionName.
            version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only a stack trace is printed and the text view keeps whatever
            // text its layout gave it.
            e.printStackTrace();
        }

        Button helpButton = (Button) findViewById(R.id.about_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, HelpActivity.class));
            }
        });
        Button faqsButton = (Button) findViewById(R.id.about_faqs);
        faqsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, FAQsActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes this screen and returns to the parent activity declared for it in the
                // manifest; returning true marks the event as handled.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
