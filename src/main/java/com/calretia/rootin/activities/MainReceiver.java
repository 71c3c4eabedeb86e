/*
 * Refreshes MainActivity's bottom bar when a checkout or auto-checkout broadcast arrives. Both
 * actions take the same path, and any other action is ignored.
 */
package com.calretia.rootin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MainReceiver extends BroadcastReceiver {
    /**
     * The activity whose updateBottomBar runs on each matching broadcast.
     */
    final MainActivity mainActivity;

    MainReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {

            case "com.calretia.rootin.CHECKOUT":
                mainActivity.updateBottomBar();
                break;
            case "com.calretia.rootin.AUTO_CHECKOUT":
                mainActivity.updateBottomBar();
                break;


        }
    }
}
