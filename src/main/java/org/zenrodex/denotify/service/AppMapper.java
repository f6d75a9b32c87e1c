/*
 * Rx map step that turns the app list loaded by loadApps into a map from package name to
 * BlockedApp, kept in list order.
 */
package org.zenrodex.denotify.service;

import io.reactivex.functions.Function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenrodex.denotify.model.BlockedApp;

final class AppMapper implements Function {
    @Override
    public Object apply(Object o) {
        return mapByPackage((List) o);
    }

    public final Map<String, BlockedApp> mapByPackage(List<BlockedApp> t) {
        Map<String, BlockedApp> destination = new LinkedHashMap<>();
        for (BlockedApp app : t) {
            // A duplicate package overwrites the earlier app but keeps that entry's original
            // position.
            destination.put(app.getPackageName(), app);
        }

        return destination;
    }

    public static final AppMapper INSTANCE;

    static {
        AppMapper instance = new AppMapper();
        INSTANCE = instance;
    }
}
