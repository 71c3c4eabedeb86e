/*
 * Drives the main screen's navigation drawer and checks where each item leads. pick first empties
 * the queue of started activities. It then opens the drawer through the toolbar's home button,
 * animates it by drawing frames, taps a menu item and returns the one intent started once the
 * item's delay has run. assertOpens and chooserText then check that intent's target or its shared
 * text. Both tests start from MapTest.startMain, and the second adds a package-manager entry
 * midway so the same rate item is seen both failing and succeeding.
 */
package com.calretia.rootin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;

import com.calretia.rootin.activities.AboutActivity;
import com.calretia.rootin.activities.LoginActivity;
import com.calretia.rootin.activities.MainActivity;
import com.calretia.rootin.activities.SubmitFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTestBase {
    /** Opens the drawer with the toolbar's home button and taps an item; the screen follows 300 ms later. */
    private static Intent pick(MainActivity main, int item) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The navigation button has no id to look it up by, so every ImageButton child of the
        // toolbar is clicked; the drawer's button is among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        // The drawer slides in as the screen is drawn frame by frame.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms give 640 ms of animation time; the open-state assertion below would
        // fail if the drawer were still sliding.
        for (int frame = 0; frame < 40; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            main.getWindow().getDecorView().draw(screen);
        }
        assertEquals(true, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling 299 ms with nothing started, then 1 ms more with the intent present, pins the
        // launch to exactly 300 ms after the tap.
        ShadowLooper.idleMainLooper(299, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(main).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** The text an ACTION_SEND chooser hands on. */
    private static String chooserText(Intent intent) {
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void settingsAboutAndFeedbackOpenTheirScreens() {
        MainActivity main = MapTest.startMain();

        assertOpens(LoginActivity.class, pick(main, R.id.action_settings));
        assertOpens(AboutActivity.class, pick(main, R.id.action_about));

        Intent feedback = pick(main, R.id.action_feedback_report);
        assertOpens(SubmitFeedbackActivity.class, feedback);
        // The feedback intent is replayed into a real SubmitFeedbackActivity so its send button
        // can be exercised on the screen it opens.
        SubmitFeedbackActivity submit = Robolectric.buildActivity(SubmitFeedbackActivity.class, feedback).setup().get();
        ((EditText) submit.findViewById(R.id.feedback_message)).setText("The 9:10 was shown late");
        submit.findViewById(R.id.feedback_send).performClick();
        assertEquals("The 9:10 was shown late", chooserText(shadowOf(submit).getNextStartedActivity()));
    }

    @Test
    public void shareAndRateHandTheAppOn() {
        MainActivity main = MapTest.startMain();

        assertEquals("Know how late your local train is running. Download Rootin app from Google Play."
                + "\nhttp://share.example/app",
                chooserText(pick(main, R.id.action_share_app)));

        // Without a store on the device, the error toast; with one, its page of the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric refuses to start an intent that nothing resolves,
        // so pick gets null and the app shows its error toast instead.
        assertNull(pick(main, R.id.action_rate));
        assertEquals("Error: Not able to launch Google Play store", ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calretia.rootin"));
        // An otherwise empty ResolveInfo with a bare ActivityInfo is enough for the shadow package
        // manager to report the market intent as resolvable.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        // Only the data URI is compared, which checks that the rate item asks for this package's
        // own details page.
        assertEquals(market.getData(), pick(main, R.id.action_rate).getData());
    }
}
