package org.zenrodex.denotify.service;

import android.content.Context;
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
    final BlockedApp $app;
    final NotificationsControlService this$0;
    final StatusBarNotification $notification;

    public final void updateApp() {
        DenotifyDatabase db = DenotifyDatabase.PROVIDER.getDatabase((Context)this.this$0);
        BlockedApp app = this.$app;
        db.updateAppStats(app);
    }

    @Override
    public Object call() {
        this.updateApp();
        return Unit.INSTANCE;
    }

    UpdateAppCallable(BlockedApp app, NotificationsControlService service, StatusBarNotification notification) {
        this.$app = app;
        this.this$0 = service;
        this.$notification = notification;
    }
}
