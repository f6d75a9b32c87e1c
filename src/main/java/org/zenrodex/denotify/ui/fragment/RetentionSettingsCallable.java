/*
 * Wraps the database retention pass as a Callable so AppPrefsFragment.onPause can run it through
 * Completable.fromCallable on the IO scheduler. The fragment's activity is looked up only when
 * call runs, and fromCallable discards the returned Disposable.
 */
package org.zenrodex.denotify.ui.fragment;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.Callable;

import org.zenrodex.denotify.db.DenotifyDatabase;
import org.zenrodex.denotify.settings.AppSettings;

final class RetentionSettingsCallable implements Callable<Object> {
    final AppSettings settings;
    final AppPrefsFragment fragment;

    RetentionSettingsCallable(AppSettings settings, AppPrefsFragment fragment) {
        this.settings = settings;
        this.fragment = fragment;
    }

    public final Disposable applyRetentionSettings() {
        // Applies the history limit and removal age to the shared database instance, then
        // subscribes to the result.
        return DenotifyDatabase.PROVIDER.getDatabase(this.fragment.getActivity())
                .applyRetentionSettings(this.settings.getHistoryLimit(), this.settings.getRemovalAge())
                .subscribe();
    }

    @Override
    public Object call() {
        return this.applyRetentionSettings();
    }
}
