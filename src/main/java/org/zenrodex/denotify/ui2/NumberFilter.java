/*
 * Input filter that keeps only digits, space characters and commas from each piece of inserted
 * text and drops everything else.
 */
package org.zenrodex.denotify.ui2;

import android.text.InputFilter;
import android.text.Spanned;

import kotlin.jvm.internal.Intrinsics;

public final class NumberFilter implements InputFilter {
    private final boolean isAllowedChar(char $receiver) {
        return Character.isDigit($receiver)
                || Character.isSpaceChar($receiver)
                || ($receiver == ',');
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        Intrinsics.checkParameterIsNotNull(source, "source");
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        // Walks source from start to end-1: inserting "5a0, x0" yields "50, 0". A String is
        // returned even when nothing was removed, which replaces the insert with a span-free copy;
        // an empty insert gives "".
        StringBuilder builder = new StringBuilder(end - start);
        int index = start;
        int last = end - 1;
        if (index <= last) {
            do {
                int position = index++;
                char c = source.charAt(position);
                if (isAllowedChar(c)) {
                    builder.append(c);
                }
            } while (index <= last);
        }
        return builder.toString();
    }
}
