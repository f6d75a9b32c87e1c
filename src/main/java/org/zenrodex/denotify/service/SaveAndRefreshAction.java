/*
 * Completion step of the blocked-notification log chain. After the log row is inserted, it asks
 * the database to apply the service's current history limit and removal age.
 */
package org.zenrodex.denotify.service;

import android.service.notification.StatusBarNotification;

import io.reactivex.functions.Action;

import java.util.Date;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.NotificationId;

final class SaveAndRefreshAction implements Action {
    final DenotifyDatabase database;
    final NotificationId noti;
    final String title;
    final String content;
    final Date now;
    final NotificationsControlService service;
    final StatusBarNotification notification;

    @Override
    public final void run() {
        // Reads both options at run time through the service's static accessors, so a preference
        // change made after the post still applies. It subscribes to the returned stream so the
        // cleanup starts.
        this.database.applyRetentionSettings(NotificationsControlService.access$getSavingOption(this.service), NotificationsControlService.access$getCleanupPeriod(this.service)).subscribe();
    }

    SaveAndRefreshAction(DenotifyDatabase database, NotificationId noti, String title, String content, Date now, NotificationsControlService service, StatusBarNotification notification) {
        this.database = database;
        this.noti = noti;
        this.title = title;
        this.content = content;
        this.now = now;
        this.service = service;
        this.notification = notification;
    }
}
