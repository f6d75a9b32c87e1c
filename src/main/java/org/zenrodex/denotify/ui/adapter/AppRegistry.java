/*
 * Keeps one process-wide map from package name to BlockedApp, in insertion order. getApps returns
 * the live map itself. Adding an app whose package is already present replaces its value but keeps
 * its original position, and removal is by package name only.
 */
package org.zenrodex.denotify.ui.adapter;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zenrodex.denotify.model.BlockedApp;

public final class AppRegistry {
    public static final AppRegistry INSTANCE = new AppRegistry();

    private static final Map<String, BlockedApp> appsByPackage = new LinkedHashMap<>();

    private AppRegistry() {
    }

    public final Map<String, BlockedApp> getApps() {
        return appsByPackage;
    }

    public final void addApps(Collection<BlockedApp> list) {
        for (BlockedApp app : list) {
            appsByPackage.put(app.getPackageName(), app);
        }
    }

    public final void removeApps(Collection<BlockedApp> list) {
        for (BlockedApp app : list) {
            appsByPackage.remove(app.getPackageName());
        }
    }
}
