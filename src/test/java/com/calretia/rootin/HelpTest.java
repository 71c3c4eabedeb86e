/*
 * Checks the help and FAQ pages reached from the About screen. open taps a button, checks the
 * started intent's target and builds that activity from it, so each screen is reached the way a
 * user reaches it. headings reads a help topic's three collapsible sections as a string of '+' and
 * '-' and checks that each arrow icon agrees. tap clicks a heading and returns that string, and
 * icons counts inline image spans in chosen text views. The tests compare these strings with
 * expected sequences.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretia.rootin.activities.AboutActivity;
import com.calretia.rootin.howtouse.FAQsActivity;
import com.calretia.rootin.howtouse.HelpActivity;
import com.calretia.rootin.howtouse.HelpActivityTopic1;
import com.calretia.rootin.howtouse.HelpActivityTopic2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTestBase {
    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int id(Activity activity, String name) {
        // Ids are resolved by name at run time because the topics and the FAQ use numbered ids,
        // such as heading1_container or answer3, built by concatenation.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Which of the three explanations are open, each with its heading's arrow: "+" open (expand_less), "-" closed. */
    private static String headings(Activity topic) {
        StringBuilder state = new StringBuilder();
        for (int n = 1; n <= 3; n++) {
            boolean open = topic.findViewById(id(topic, "heading" + n + "_explanation_container"))
                    .getVisibility() == View.VISIBLE;
            // getCreatedFromResId recovers which drawable resource the arrow was loaded from,
            // since the ImageView itself holds only the drawable.
            int arrow = shadowOf(((ImageView) topic.findViewById(id(topic, "icon" + n))).getDrawable())
                    .getCreatedFromResId();
            assertEquals(topic.getClass().getSimpleName() + " icon" + n,
                    open ? R.drawable.ic_expand_less_white_24dp : R.drawable.ic_expand_more_white_24dp, arrow);
            state.append(open ? '+' : '-');
        }
        return state.toString();
    }

    private static String tap(Activity topic, int heading) {
        topic.findViewById(id(topic, "heading" + heading + "_container")).performClick();
        return headings(topic);
    }

    /** How many inline icons each text shows, each drawn in place of a ':' mark at a size of its own. */
    private static String icons(Activity topic, int... texts) {
        StringBuilder counts = new StringBuilder();
        for (int text : texts) {
            Spanned shown = (Spanned) ((TextView) topic.findViewById(text)).getText();
            int count = 0;
            for (ImageSpan span : shown.getSpans(0, shown.length(), ImageSpan.class)) {
                // Zero-length spans are skipped. Each remaining span must cover exactly one ':'
                // and have a drawable of positive width to be counted.
                if (shown.getSpanStart(span) == shown.getSpanEnd(span)) continue;
                assertEquals(":", shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
                assertTrue(span.getDrawable().getBounds().width() > 0);
                count++;
            }
            counts.append(count);
        }
        return counts.toString();
    }

    @Test
    public void helpTopicsOpenOneExplanationAtATime() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        HelpActivity help = open(about, R.id.about_help, HelpActivity.class);
        Activity topic1 = open(help, R.id.topic1, HelpActivityTopic1.class);
        Activity topic2 = open(help, R.id.topic2, HelpActivityTopic2.class);
        // One digit per text, in argument order: "12011" means base_text shows one icon,
        // heading1_point1 two, heading2_point1 none and the last two one each.
        assertEquals("12011", icons(topic1, R.id.base_text, R.id.heading1_point1, R.id.heading2_point1,
                R.id.heading2_point2, R.id.heading3_point1));
        assertEquals("00011", icons(topic2, R.id.base_text, R.id.heading1_point1, R.id.heading1_point2,
                R.id.heading2_point1, R.id.heading3_point1));
        for (Activity topic : new Activity[] {topic1, topic2}) {
            // Every section starts collapsed. The sequence shows that tapping a heading opens it
            // and closes any other, and tapping the open heading again leaves all three shut.
            assertEquals("---", headings(topic));
            assertEquals("+--", tap(topic, 1));
            assertEquals("-+-", tap(topic, 2));
            assertEquals("---", tap(topic, 2));
            assertEquals("--+", tap(topic, 3));
            assertEquals("+--", tap(topic, 1));
        }
    }

    @Test
    public void faqsOpenOneAnswerAtATime() {
        FAQsActivity faqs = open(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.about_faqs,
                FAQsActivity.class);
        // taps and open are parallel arrays: after tapping question taps[i], exactly the answers
        // listed in open[i] are visible. E.g. the third tap, on question 2 again, closes it and
        // leaves "".
        int[] taps = {1, 2, 2, 2, 5, 1, 3};
        String[] open = {"1", "2", "", "2", "5", "1", "3"};
        for (int i = 0; i < taps.length; i++) {
            View answer = faqs.findViewById(id(faqs, "answer" + taps[i]));
            ViewGroup list = (ViewGroup) answer.getParent();
            // The question is taken to be the sibling just before its answer in the same parent,
            // so the click goes to that view rather than to the answer.
            list.getChildAt(list.indexOfChild(answer) - 1).performClick();
            StringBuilder shown = new StringBuilder();
            // Visible answers are collected in order from 1 to 5, so two open answers would read
            // as, e.g., "15" and fail the comparison.
            for (int n = 1; n <= 5; n++)
                if (faqs.findViewById(id(faqs, "answer" + n)).getVisibility() == View.VISIBLE) shown.append(n);
            assertEquals("after tapping question " + taps[i], open[i], shown.toString());
        }
    }
}
