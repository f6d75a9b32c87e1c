/*
 * Removal-age options that each carry only a label string resource and no time value. AppSettings
 * persists the choice by ordinal, so reordering or inserting constants changes how saved settings
 * are read.
 */
package org.zenrodex.denotify.settings;

import org.zenrodex.denotify.R;

public enum RemovalAge {
    NEVER(R.string.never),
    AFTER_1_DAY(R.string.after_1_day),
    AFTER_3_DAYS(R.string.after_3_days),
    AFTER_5_DAYS(R.string.after_5_days),
    AFTER_1_WEEK(R.string.after_1_week),
    AFTER_2_WEEKS(R.string.after_2_weeks),
    AFTER_1_MONTH(R.string.after_1_month),
    AFTER_3_MONTH(R.string.after_3_months),
    AFTER_6_MONTH(R.string.after_6_months);

    private final int labelResId;

    RemovalAge(int labelResId) {
        this.labelResId = labelResId;
    }

    public final int getLabelResId() {
        return labelResId;
    }
}
