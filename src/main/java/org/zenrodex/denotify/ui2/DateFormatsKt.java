/*
 * Formats a Date with the given SimpleDateFormat, following that format's pattern, locale and time
 * zone. SimpleDateFormat is not thread-safe, so one shared instance must not be used concurrently.
 */
package org.zenrodex.denotify.ui2;

import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

public final class DateFormatsKt {

	public static final String formatDate(Date $receiver, SimpleDateFormat format) {
		Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
		Intrinsics.checkParameterIsNotNull(format, "format");
		String res = format.format($receiver);
		Intrinsics.checkExpressionValueIsNotNull(res, "format.format(this)");
		return res;
	}
}
