/*
 * Closes a CheckInActivity from a broadcast when a checkout or auto-checkout arrives while the
 * activity's started flag is false. Any other action is ignored.
 */
package com.calretia.rootin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CheckInFinishReceiver extends BroadcastReceiver {
    /**
     * The activity whose started flag onReceive reads and which it may finish.
     */
    final CheckInActivity checkInActivity;

    CheckInFinishReceiver(CheckInActivity checkInActivity) {
        this.checkInActivity = checkInActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {

            case "com.calretia.rootin.CHECKOUT":
            case "com.calretia.rootin.AUTO_CHECKOUT":
                // finish the activity only if it is not in the foreground
                if (!checkInActivity.started) {
                    checkInActivity.finish();
                }
                break;
        }
    }
}
