/*
 * Refreshes the LocationService trip notification on each TIME_TICK broadcast, which arrives once
 * a minute, so the remaining-time countdown stays current; any other action is ignored.
 */
package com.calretia.rootin.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class TimeTickReceiver extends BroadcastReceiver {
    private final LocationService service;

    TimeTickReceiver(LocationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "android.intent.action.TIME_TICK":
                service.refreshNotification();
        }
    }
}
