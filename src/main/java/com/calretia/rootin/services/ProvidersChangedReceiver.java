/*
 * Watches location provider changes for a running LocationService and checks the user out when
 * location is turned off. It stops the service, then posts a checked-out notification under the
 * service's disabledNotificationId and shows a centred toast. Turning a provider on, or any change
 * that leaves location enabled, does nothing. The service registers this receiver in onCreate and
 * unregisters it in onDestroy.
 */
package com.calretia.rootin.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.calretia.rootin.R;
import com.calretia.rootin.utility.TimeUtils;

final class ProvidersChangedReceiver extends BroadcastReceiver {
    private final LocationService service;

    ProvidersChangedReceiver(LocationService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "android.location.PROVIDERS_CHANGED":
                if (!TimeUtils.isLocationEnabled(service)) {
                    // stopSelf only requests the stop; onDestroy later sends the stop point and,
                    // with autoCheckout unset, broadcasts CHECKOUT.
                    service.stopSelf();

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service).setSmallIcon(R.drawable.ic_notification);
                    notificationBuilder.setColor(service.getResources().getColor(R.color.colorPrimaryDark));
                    Notification notification = notificationBuilder.setContentTitle("Checked out")
                            .setContentText("Location disabled")
                            .setStyle(new NotificationCompat.BigTextStyle().bigText("Checked out since location is disabled."))
                            .build();

                    ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).
                            notify(service.disabledNotificationId, notification);

                    Toast toast = Toast.makeText(service, "Location disabled\nChecked out since location is disabled",
                            Toast.LENGTH_SHORT);
                    // The message view may be absent, so centring the two-line text is skipped
                    // when the lookup returns null.
                    TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
                    if (messageView != null) {
                        messageView.setGravity(Gravity.CENTER);
                    }
                    toast.show();
                }
                break;
        }
    }
}
