package org.zenrodex.denotify.service;

import android.service.notification.StatusBarNotification;

import kotlin.Unit;

import java.util.concurrent.Callable;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.model.BlockedApp;

/**
 * Used in the block path after the app's in-memory state changes. The database call it makes is
 * updateAppStats with that app, and its failures reach SaveErrorHandler.
 */
final class UpdateAppCallable implements Callable<Object> {
    final BlockedApp app;
    final NotificationsControlService service;
    final StatusBarNotification notification;

    public final void updateApp() {
        DenotifyDatabase db = DenotifyDatabase.PROVIDER.getDatabase(this.service);
        db.updateAppStats(this.app);
    }

    @Override
    public Object call() {
        this.updateApp();
        return Unit.INSTANCE;
    }

    UpdateAppCallable(BlockedApp app, NotificationsControlService service, StatusBarNotification notification) {
        this.app = app;
        this.service = service;
        this.notification = notification;
    }
}
