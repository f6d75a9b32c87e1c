/*
 * Turns a BlockMode into its icon drawable, either as loaded or tinted with the mode's color
 * resource.
 */
package org.zenrodex.denotify.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import org.zenrodex.denotify.model.BlockMode;

public final class ResourceDrawablesKt {

    public static final Drawable getIconDrawable(BlockMode $receiver, Context context) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(context, "context");
        return ContextCompat.getDrawable(context, $receiver.getIconRes());
    }

    public static final Drawable getTintedIconDrawable(BlockMode $receiver, Context context) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Drawable source = ContextCompat.getDrawable(context, $receiver.getIconRes());
        if (source != null) {
            // mutate gives this drawable its own state, so the color filter does not also tint
            // other drawables loaded from the same resource.
            Drawable drawable = source.mutate();
            if (drawable != null) {
                // MULTIPLY scales each pixel's channels by the color, so white parts take the
                // color and transparent parts stay transparent.
                drawable.setColorFilter(ContextExtensionsKt.getColorCompat(context, $receiver.getColorRes()), PorterDuff.Mode.MULTIPLY);
                return drawable;
            }
        }
        // Reached when the resource cannot be loaded or mutate gives null.
        return null;
    }
}
