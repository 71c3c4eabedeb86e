/*
 * Collects a typed message and, when the send button is tapped, wraps it in a plain-text
 * ACTION_SEND intent shown through a system chooser, so the user picks which app delivers it.
 * onCreate installs the toolbar, finds the views and attaches the click listener that calls
 * sendFeedback.
 */
package com.calretia.rootin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calretia.rootin.R;

/**
 * Takes a feedback message and hands it on through a share chooser, the way the app is shared.
 */
public class SubmitFeedbackActivity extends AppCompatActivity {

    /**
     * Kept as a field so sendFeedback reads the text at the moment of the tap, not when onCreate
     * ran.
     */
    private EditText feedbackMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.feedback_title));

        feedbackMessage = (EditText) findViewById(R.id.feedback_message);
        Button sendButton = (Button) findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * An empty field is still sent, as an empty string.
     */
    private void sendFeedback() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The type limits the chooser to apps that accept plain text.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, feedbackMessage.getText().toString());
        // Wrapping in a chooser shows the picker on every send, even if the user has set a default
        // app for this action.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.feedback_chooser_title)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the parent activity declared in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
