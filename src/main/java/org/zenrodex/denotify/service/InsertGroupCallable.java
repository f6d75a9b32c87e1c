/*
 * Stores a newly seen notification id for an app in the background. onNotificationPosted runs it
 * when an id is not yet in memory. The Unit return only satisfies Callable.
 */
package org.zenrodex.denotify.service;

import android.service.notification.StatusBarNotification;

import kotlin.Unit;

import java.util.concurrent.Callable;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.NotificationId;

final class InsertGroupCallable implements Callable<Object> {
    final NotificationId noti;
    final NotificationsControlService service;
    final StatusBarNotification notification;

    public final void insertGroup() {
        // The database is fetched from the service context on the io worker, so this access stays
        // off the thread that delivers notifications.
        DenotifyDatabase.PROVIDER.getDatabase(this.service).insertNotificationId(this.noti);
    }

    @Override
    public Object call() {
        this.insertGroup();
        return Unit.INSTANCE;
    }

    InsertGroupCallable(NotificationId noti, NotificationsControlService service, StatusBarNotification notification) {
        this.noti = noti;
        this.service = service;
        this.notification = notification;
    }
}
