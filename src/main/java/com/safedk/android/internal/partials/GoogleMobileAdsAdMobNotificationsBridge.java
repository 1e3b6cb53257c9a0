/*
 * Gates notification posting for the com.google.ads package: after a debug log,
 * NotificationsBridge.isNotificationsEnabled decides whether NotificationManager.notify runs; when
 * it returns false the notification is dropped and, since the method returns void, the caller gets
 * no signal.
 */
package com.safedk.android.internal.partials;

import android.app.Notification;
import android.app.NotificationManager;

import com.safedk.android.utils.Logger;

public class GoogleMobileAdsAdMobNotificationsBridge {

    public static void notificationManagerNotify(NotificationManager manager, String tag, int id, Notification notification) {
        Logger.d("GoogleMobileAdsAdMobNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/GoogleMobileAdsAdMobNotificationsBridge;->notificationManagerNotify(Landroid/app/NotificationManager;Ljava/lang/String;ILandroid/app/Notification;)V");
        if (NotificationsBridge.isNotificationsEnabled("com.google.ads")) {
            manager.notify(tag, id, notification);
        }
    }
}
