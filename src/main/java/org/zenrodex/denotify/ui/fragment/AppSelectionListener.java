package org.zenrodex.denotify.ui.fragment;

import java.util.List;

import org.zenrodex.denotify.model.BlockedApp;

/**
 * Receives changes to the list of blocked apps, either as a full replacement through setApps or as
 * single additions and removals.
 */
public interface AppSelectionListener {
    void setApps(List<BlockedApp> apps);

    void addApp(BlockedApp app);

    void removeApp(BlockedApp app);
}
