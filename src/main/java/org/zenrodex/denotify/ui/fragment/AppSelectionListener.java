package org.zenrodex.denotify.ui.fragment;

import java.util.List;

import org.zenrodex.denotify.model.BlockedApp;

/**
 * What the screens ask of the activity: removing apps, and opening an app's notification history or
 * its edit screen.
 */
public interface AppSelectionListener {
    void removeApps(List<BlockedApp> apps);

    void showHistory(BlockedApp app);

    void editApp(BlockedApp app);
}
