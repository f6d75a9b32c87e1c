/*
 * Holds a switch lookup table indexed by RemovalAge ordinal, giving each of the eight listed ages
 * a case number from 1 (AFTER_6_MONTH) to 8 (AFTER_1_DAY). The array is sized to the whole enum,
 * so any constant not listed keeps 0. The indexes come from ordinal() when the class loads, so
 * they follow the enum's current order.
 */
package org.zenrodex.denotify.db;

import org.zenrodex.denotify.settings.RemovalAge;

public final class ReminderIntervalMapping {

    public static final int[] $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval =
            new int[RemovalAge.values().length];

    static {
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_6_MONTH.ordinal()] = 1;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_3_MONTH.ordinal()] = 2;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_1_MONTH.ordinal()] = 3;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_2_WEEKS.ordinal()] = 4;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_1_WEEK.ordinal()] = 5;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_5_DAYS.ordinal()] = 6;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_3_DAYS.ordinal()] = 7;
        $SwitchMap$org$zenrodex$denotify$reminder$ReminderInterval[RemovalAge.AFTER_1_DAY.ordinal()] = 8;
    }
}
