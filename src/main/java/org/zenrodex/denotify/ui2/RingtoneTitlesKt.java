/*
 * Lists the titles of the device's notification sounds in the order the RingtoneManager cursor
 * returns them.
 */
package org.zenrodex.denotify.ui2;

import android.database.Cursor;
import android.media.RingtoneManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RingtoneTitlesKt {

	public static final List<String> getRingtoneTitles(RingtoneManager $receiver) {
		Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
		// The type must be set before getCursor, which queries for the type in effect at that
		// moment; this also leaves the passed manager set to notification sounds.
		$receiver.setType(RingtoneManager.TYPE_NOTIFICATION);
		List<String> res = new ArrayList();
		Cursor cursor = $receiver.getCursor();
		while (cursor.moveToNext()) {
				String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				Intrinsics.checkExpressionValueIsNotNull(title, "getString(RingtoneManager.TITLE_COLUMN_INDEX)");
				res.add(title);
		}
		return res;
	}
}
