/*
 * Produces the ic_circle_white drawable tinted with a NotificationColor's ARGB value, handing the
 * tinting to ContextExtensionsKt.tintDrawable. A null receiver or context throws before any
 * drawable is loaded.
 */
package org.zenrodex.denotify.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.model.NotificationColor;

public final class CircleIconKt {

	public static final Drawable getCircleIcon(NotificationColor $receiver, Context context) {
		Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
		Intrinsics.checkParameterIsNotNull(context, "context");
		return ContextExtensionsKt.tintDrawable(context, R.drawable.ic_circle_white, $receiver.getArgb());
	}
}
