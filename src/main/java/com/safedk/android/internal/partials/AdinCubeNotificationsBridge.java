/*
 * Wraps NotificationManager calls for com.adincube: each call is logged and reaches the platform
 * only when NotificationsBridge reports notifications enabled for that package. Otherwise posting
 * or cancelling does nothing.
 */
package com.safedk.android.internal.partials;

import android.app.Notification;
import android.app.NotificationManager;

import com.safedk.android.utils.Logger;

public class AdinCubeNotificationsBridge {
    public static void notificationManagerNotify(NotificationManager targetInstance, int id, Notification notification) {
        Logger.d("AdinCubeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/AdinCubeNotificationsBridge;->notificationManagerNotify(Landroid/app/NotificationManager;ILandroid/app/Notification;)V");
        // When disabled, no notification with this id is posted or replaced.
        if (NotificationsBridge.isNotificationsEnabled("com.adincube")) {
            targetInstance.notify(id, notification);
        }
    }

    public static void notificationManagerCancel(NotificationManager targetInstance, int id) {
        Logger.d("AdinCubeNotifications|SafeDK: Partial-Notifications> Lcom/safedk/android/internal/partials/AdinCubeNotificationsBridge;->notificationManagerCancel(Landroid/app/NotificationManager;I)V");
        // A failed check leaves an already posted notification showing.
        if (NotificationsBridge.isNotificationsEnabled("com.adincube")) {
            targetInstance.cancel(id);
        }
    }
}
