/*
 * Writes one blocked-notification record in the background, built from the id, title, text and
 * post time captured in onNotificationPosted. It is the first step of the log chain; only when it
 * succeeds does SaveAndRefreshAction apply the retention settings.
 */
package org.zenrodex.denotify.service;

import android.service.notification.StatusBarNotification;

import kotlin.Unit;

import java.util.Date;
import java.util.concurrent.Callable;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.AppNotification;
import org.zenrodex.denotify.model.NotificationId;

final class InsertLogCallable implements Callable<Object> {
    final DenotifyDatabase database;
    final NotificationId noti;
    final String title;
    final String content;
    final Date now;
    final NotificationsControlService service;
    final StatusBarNotification notification;

    public final void insertNotificationLog() {
        // Each call builds a new AppNotification, so the stored record holds the title, text and
        // post time captured when the notification arrived.
        this.database.insertBlockedNotification(new AppNotification(this.noti, this.title, this.content, this.now));
    }

    @Override
    public Object call() {
        this.insertNotificationLog();
        return Unit.INSTANCE;
    }

    InsertLogCallable(DenotifyDatabase database, NotificationId noti, String title, String content, Date now, NotificationsControlService service, StatusBarNotification notification) {
        this.database = database;
        this.noti = noti;
        this.title = title;
        this.content = content;
        this.now = now;
        this.service = service;
        this.notification = notification;
    }
}
