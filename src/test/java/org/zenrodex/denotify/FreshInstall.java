package org.zenrodex.denotify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;
import org.zenrodex.denotify.service.NotificationsControlService;
import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.settings.AppSettings;
import org.zenrodex.denotify.ui.adapter.AppRegistry;

/** Robolectric keeps static fields between tests: this makes each test start from a fresh install. */
final class FreshInstall {
    private FreshInstall() {
    }

    /** Forgets the previous test's database, settings and app list; returns the new application. */
    static Application reset() throws Exception {
        for (Class<?> type : new Class<?>[] {DenotifyDatabase.class, AppSettings.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof DenotifyDatabase) {
                ((DenotifyDatabase) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        AppRegistry.INSTANCE.getApps().clear();
        Application app = RuntimeEnvironment.getApplication();
        // As on a device: unbinding does not report a disconnection, and Android 14 refuses receivers
        // registered without an export flag by apps that target it.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        return app;
    }

    /** Whether the running service was told to reload its apps. */
    static boolean serviceTold(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> NotificationsControlService.Companion.getInvalidateAction().equals(i.getAction()));
    }
}
