/*
 * FAQ screen whose five answer TextViews act as an accordion. openedAnswer and openedIndex track
 * the last answer opened. Tapping that same question toggles it, while tapping another hides the
 * tracked answer and shows the new one. The toolbar is installed as the support action bar with an
 * up arrow and title, and Back returns to the parent activity.
 */
package com.calretia.rootin.howtouse;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calretia.rootin.R;

public class FAQsActivity extends AppCompatActivity {

    /**
     * openedAnswer and openedIndex always name the same answer, because onCreate and every
     * openAnswer method set them together.
     */
    TextView openedAnswer;
    int openedIndex;
    TextView answer1, answer2, answer3, answer4, answer5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar installed on the line above, so this call
        // depends on that order.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle((getResources().getString(R.string.faqs)));

        // Tracking starts at answer1. The layout decides whether answer1 is shown at first, and
        // the first openAnswer1 call flips its visibility either way.
        openedAnswer = (TextView) findViewById(R.id.answer1);
        openedIndex = 1;

        answer1 = (TextView)findViewById(R.id.answer1);
        answer2 = (TextView)findViewById(R.id.answer2);
        answer3 = (TextView)findViewById(R.id.answer3);
        answer4 = (TextView)findViewById(R.id.answer4);
        answer5 = (TextView)findViewById(R.id.answer5);
    }

    @Override
    public void onBackPressed() {
        // navigateUpFromSameTask opens the parent activity declared in the manifest and finishes
        // this one, instead of just popping the back stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * If this is the tracked index, the answer toggles between VISIBLE and GONE and tracking stays
     * the same. Otherwise the tracked answer is hidden, even if it is already collapsed, and this
     * one opens. Example: with answer3 tracked, a tap here hides answer3, shows answer1 and sets
     * openedIndex to 1. The other four methods follow the same pattern for their own answer.
     */
    public void openAnswer1(View view) {
        if(openedIndex==1)
        {
            if(answer1.getVisibility() == View.VISIBLE) {
                answer1.setVisibility(View.GONE);
            }
            else {
                answer1.setVisibility(View.VISIBLE);
            }
        }
        else {
            openedAnswer.setVisibility(View.GONE);
            answer1.setVisibility(View.VISIBLE);

            openedAnswer = answer1;
            openedIndex = 1;
        }
    }

    public void openAnswer2(View view) {
        if(openedIndex==2) {
            if(answer2.getVisibility() == View.VISIBLE) {
                answer2.setVisibility(View.GONE);
            }
            else {
                answer2.setVisibility(View.VISIBLE);
            }
        }
        else {
            openedAnswer.setVisibility(View.GONE);
            answer2.setVisibility(View.VISIBLE);

            openedAnswer = answer2;
            openedIndex = 2;
        }
    }

    public void openAnswer3(View view) {
        if(openedIndex==3) {
            if(answer3.getVisibility() == View.VISIBLE) {
                answer3.setVisibility(View.GONE);
            } else {
                answer3.setVisibility(View.VISIBLE);
            }
        }
        else {
            openedAnswer.setVisibility(View.GONE);
            answer3.setVisibility(View.VISIBLE);

            openedAnswer = answer3;
            openedIndex = 3;
        }
    }

    public void openAnswer4(View view) {
        if(openedIndex==4) {
            if(answer4.getVisibility() == View.VISIBLE) {
                answer4.setVisibility(View.GONE);
            }
            else {
                answer4.setVisibility(View.VISIBLE);
            }
        }
        else {
            openedAnswer.setVisibility(View.GONE);
            answer4.setVisibility(View.VISIBLE);

            openedAnswer = answer4;
            openedIndex = 4;
        }
    }

    public void openAnswer5(View view) {
        if(openedIndex==5) {
            if(answer5.getVisibility() == View.VISIBLE) {
                answer5.setVisibility(View.GONE);
            }
            else {
                answer5.setVisibility(View.VISIBLE);
            }
        }
        else {
            openedAnswer.setVisibility(View.GONE);
            answer5.setVisibility(View.VISIBLE);

            openedAnswer = answer5;
            openedIndex = 5;
        }
    }
}
