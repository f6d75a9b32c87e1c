/*
 * Checks the rule logic that blocking and overrides rely on, calling model objects and helper
 * functions directly with no database or service. It covers time windows on BlockedApp and
 * NotificationId, content filters, SSID matching, vibration-pattern parsing and app icon loading
 * through IconCache. Each test builds its objects inline and checks results for chosen clock times
 * or inputs.
 */
package org.zenrodex.denotify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;
import org.zenrodex.denotify.model.*;
import org.zenrodex.denotify.ui2.IconCache;
import org.zenrodex.denotify.ui2.SettingsUtilsKt;
import org.zenrodex.denotify.ui2.WifiNetworksKt;

/**
 * The rules the service's blocking and overrides rest on, through the model classes it uses, and
 * the app icons that the lists and the edit screen show.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Returns the current date with only hour and minute replaced. Seconds and milliseconds keep
     * their present values, which is harmless because no checked time sits on a window edge.
     */
    private static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * The night window 22:00–06:00 ends before it starts, so it has to wrap: 23:00 and 03:00 fall
     * inside it and 12:00 does not. The day window 08:30–17:00 gives the opposite results, and
     * 08:00 checks that times before the start minute are excluded.
     */
    @Test public void timeRangesAcrossMidnightCoverLateEveningAndEarlyMorning() {
        BlockedApp night = new BlockedApp("p", "p", BlockMode.TIME, SoundMode.DEFAULT, LedMode.DEFAULT);
        night.setStartTime(22, 0);
        night.setEndTime(6, 0);
        NotificationId nightId = new NotificationId("p", 1, "t", BlockMode.TIME);
        nightId.setStartTime(22, 0);
        nightId.setEndTime(6, 0);
        BlockedApp day = new BlockedApp("p", "p", BlockMode.TIME, SoundMode.DEFAULT, LedMode.DEFAULT);
        day.setStartTime(8, 30);
        day.setEndTime(17, 0);
        // Each pair is an hour and a minute, one on each side of midnight, and both lie inside the
        // wrapped window.
        for (int[] t : new int[][]{{23, 0}, {3, 0}}) {
            assertTrue(night.isInTimeRange(today(t[0], t[1])));
            assertTrue(nightId.isActive(today(t[0], t[1])));
            assertFalse(day.isInTimeRange(today(t[0], t[1])));
        }
        assertFalse(night.isInTimeRange(today(12, 0)));
        assertFalse(nightId.isActive(today(12, 0)));
        assertTrue(day.isInTimeRange(today(12, 0)));
        assertFalse(day.isInTimeRange(today(8, 0)));
    }

    /**
     * From the assertions, a false flag matches case-insensitively ("Sale" matches "big SALE
     * today"), while a true flag needs the exact case ("URGENT" does not match "urgent: call
     * back").
     */
    @Test public void contentFiltersMatchTitleOrTextWithOrWithoutCase() {
        BlockedApp app = new BlockedApp("p", "p", BlockMode.CONTENT, SoundMode.DEFAULT, LedMode.DEFAULT);
        assertFalse(app.matchesContent("anything")); // no filters
        app.addContentFilter(new ContentFilter("p", "Sale", false, 1L));
        app.addContentFilter(new ContentFilter("p", "URGENT", true, 2L));
        assertTrue(app.matchesContent("big SALE today"));
        assertTrue(app.matchesContent("URGENT: call back"));
        assertFalse(app.matchesContent("urgent: call back"));
        // Neither empty nor null text matches any filter.
        assertFalse(app.matchesContent(""));
        assertFalse(app.matchesContent(null));
    }

    /**
     * The connected SSID must equal a list entry exactly: "home" and "Home 2" do not match "Home".
     * Once Wi-Fi is switched off, the same connection info no longer counts.
     */
    @Test public void wifiRuleMatchesTheConnectedSsidOnlyWhileWifiIsOn() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        assertTrue(WifiNetworksKt.isConnectedTo(wifi, Arrays.asList("Office", "Home")));
        assertFalse(WifiNetworksKt.isConnectedTo(wifi, Arrays.asList("home", "Home 2")));
        wifi.setWifiEnabled(false);
        assertFalse(WifiNetworksKt.isConnectedTo(wifi, Collections.singletonList("Home")));
    }

    /**
     * A leading 0 delay is put before the parsed values, and surrounding spaces and trailing empty
     * entries are dropped. A blank string gives an empty array. The OrNull variant returns null
     * for an empty middle entry or a negative value, while the plain parser throws on non-numeric
     * text.
     */
    @Test public void vibrationPatternsParseWithLeadingZeroOrFallBack() {
        assertArrayEquals(new long[]{0, 500, 500, 500}, SettingsUtilsKt.parseVibrationPattern("500,500,500"));
        assertArrayEquals(new long[]{0, 0, 1, 12345}, SettingsUtilsKt.parseVibrationPattern(" 00, 0001 ,123456,,"));
        assertArrayEquals(new long[0], SettingsUtilsKt.parseVibrationPattern(" "));
        assertNull(SettingsUtilsKt.parseVibrationPatternOrNull("1,,2"));
        assertNull(SettingsUtilsKt.parseVibrationPatternOrNull("-100,200"));
        assertThrows(IllegalArgumentException.class, () -> SettingsUtilsKt.parseVibrationPattern("abc"));
    }

    /**
     * Native graphics mode inflates the XML drawable for real, which is why its intrinsic width is
     * positive. The package is installed in the shadow package manager so that the icon lookup has
     * an app to resolve.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appIconsLoadFromXmlResourcesAndStayOutOfSerializedApps() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.selector";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        BlockedApp app = new BlockedApp(info.packageName, "Selector", BlockMode.ALLOWED, SoundMode.DEFAULT, LedMode.DEFAULT);
        app.setIconResId(android.R.drawable.btn_default); // an XML icon, not a bitmap

        Drawable icon = app.getIcon(ctx);
        assertTrue(icon.getIntrinsicWidth() > 0);
        // The drawable is the same instance that IconCache returns for this package with resource
        // id 0, so the cache is keyed by package.
        assertSame(icon, IconCache.instance.getAppIconFromResource(ctx, info.packageName, 0));
        // writeObject fails if any written field holds a non-serializable value, so this line
        // passes only if the shared Drawable is not part of the serialized state.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new BlockedApp(app)); // a copy shares the icon
    }
}
