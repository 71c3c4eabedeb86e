/*
 * Routes check-in broadcasts to a CheckInActivity, and acts only while the activity's started flag
 * is true. Checkout and auto-checkout both navigate up to the parent activity and then finish this
 * one. A location query response updates the check-in status, and a location update refreshes the
 * stop list. An action not listed in the switch has no effect.
 */
package com.calretia.rootin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;

final class CheckInReceiver extends BroadcastReceiver {
    final CheckInActivity checkInActivity;

    CheckInReceiver(CheckInActivity checkInActivity) {
        this.checkInActivity = checkInActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {

            case "com.calretia.rootin.CHECKOUT":
                if (checkInActivity.started) {
                    // Navigation up to the parent runs before finish is called on this activity.
                    // The auto-checkout case below repeats the same two steps.
                    NavUtils.navigateUpFromSameTask(checkInActivity);
                    checkInActivity.finish();
                }
                break;
            case "com.calretia.rootin.LOCATIONQUERYRESPONSE":
                if (checkInActivity.started)
                    checkInActivity.updateCheckinStatus();
                break;
            case "com.calretia.rootin.LOCATIONUPDATE":
                if (checkInActivity.started) {
                    checkInActivity.refreshCheckinStopList();
                }
                break;
            case "com.calretia.rootin.AUTO_CHECKOUT":
                if (checkInActivity.started) {
                    NavUtils.navigateUpFromSameTask(checkInActivity);
                    checkInActivity.finish();
                }
                break;

        }
    }
}
