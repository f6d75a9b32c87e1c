/*
 * Loads a SoundMode's icon resource tinted with the icons_main_color color resource through
 * ContextExtensionsKt.getTintedDrawable, so every mode's icon gets the same tint.
 */
package org.zenrodex.denotify.ui2;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import org.zenrodex.denotify.R;
import org.zenrodex.denotify.model.SoundMode;

public final class ColoredIconKt {

	public static final Drawable getColoredIcon(SoundMode $receiver, Context context) {
		Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
		Intrinsics.checkParameterIsNotNull(context, "context");
		return ContextExtensionsKt.getTintedDrawable(context, $receiver.getIconRes(), R.color.icons_main_color);
	}
}
