/*
 * Calls updateEta on its CheckinStatusFragment each time a TIME_TICK broadcast arrives, which
 * updates the countdown once per minute. Other actions do nothing, and the fragment itself
 * registers and unregisters this receiver.
 */
package com.calretia.rootin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TimeTickReceiver extends BroadcastReceiver {
    final CheckinStatusFragment fragment;

    TimeTickReceiver(CheckinStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "android.intent.action.TIME_TICK":
                fragment.updateEta();
                break;
        }
    }
}
