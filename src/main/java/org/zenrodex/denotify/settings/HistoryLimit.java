/*
 * Options for how many entries to keep, each pairing a count with a label string resource.
 * AppSettings stores the chosen constant by ordinal, so constants must keep their order.
 */
package org.zenrodex.denotify.settings;

import org.zenrodex.denotify.R;

public enum HistoryLimit {
    /**
     * ALL is the only constant whose limit is 0.
     */
    ALL(0, R.string.all), LAST_10(10, R.string.last_10),
    LAST_25(25, R.string.last_25), LAST_50(50, R.string.last_50),
    LAST_100(100, R.string.last_100);

    private final int limit;
    private final int labelResId;

    HistoryLimit(int limit, int labelResId) {
        this.limit = limit;
        this.labelResId = labelResId;
    }

    public final int getLimit() {
        return limit;
    }

    public final int getLabelResId() {
        return labelResId;
    }
}
