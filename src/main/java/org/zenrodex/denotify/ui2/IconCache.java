/*
 * Caches app icons, labels and ApplicationInfo in three LRU caches keyed by package name, loading
 * from PackageManager on a miss. The caches are static fields set up by the single instance that
 * the static initializer creates and that callers reach through IconCache.instance.
 * loadApplicationInfo feeds getAppIconResId, the String overload of getAppLabel and
 * getAppIconFromResource, so info fetched by one serves the others. All icon methods share
 * iconCache, so whichever method first loads a package's icon decides what later icon calls for
 * that package return. A failed ApplicationInfo lookup is not cached and is retried each time,
 * whereas a fallback icon is cached like any other.
 */
package org.zenrodex.denotify.ui2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

import org.zenrodex.denotify.R;

public final class IconCache {

    /**
     * LruCache counts each entry as 1 by default, so each cache holds up to 300 packages and
     * evicts the least recently used beyond that.
     */
    private static int cacheSize = 300;
    private static LruCache<String, Drawable> iconCache = null;
    private static LruCache<String, CharSequence> labelCache = null;
    private static LruCache<String, ApplicationInfo> appInfoCache = null;

    /**
     * Each construction replaces all three static caches with empty ones; the private constructor
     * is called only from the static initializer.
     */
    private IconCache() {
        instance = this;
        cacheSize = 300;
        iconCache = new LruCache<String, Drawable>(cacheSize);
        labelCache = new LruCache<String, CharSequence>(cacheSize);
        appInfoCache = new LruCache<String, ApplicationInfo>(cacheSize);
    }

    /**
     * On a miss it asks PackageManager with GET_META_DATA and caches the result;
     * NameNotFoundException yields null and stores nothing, so an unknown package is looked up
     * again on every call.
     */
    private final ApplicationInfo loadApplicationInfo(
            PackageManager pm, String appPackage) {
        ApplicationInfo cached = appInfoCache.get(appPackage);
        if (cached == null) {
            try {
                ApplicationInfo loaded =
                        pm.getApplicationInfo(appPackage,
                                PackageManager.GET_META_DATA);
                appInfoCache.put(appPackage, loaded);
                cached = loaded;
            } catch (PackageManager.NameNotFoundException e) {
                cached = null;
            }
        }
        return cached;
    }

    /**
     * Returns the manifest icon resource id, or 0 for an unknown package; that 0 is the value
     * getAppIconFromResource treats as a request for the default icon.
     */
    public final int getAppIconResId(PackageManager pm,
                                     String appPackage) {
        Intrinsics.checkParameterIsNotNull(pm, "pm");
        Intrinsics.checkParameterIsNotNull(appPackage, "appPackage");
        ApplicationInfo appPackageInfo = appInfoCache.get(appPackage);
        if (appPackageInfo == null) {
            appPackageInfo = loadApplicationInfo(pm, appPackage);
        }
        return appPackageInfo != null ? appPackageInfo.icon : 0;
    }

    /**
     * Loads through ApplicationInfo.loadIcon and falls back to def_app_icon when that gives null;
     * the result is cached under the package name shared with the other icon methods.
     */
    public final Drawable getAppIcon(Context context,
                                     ApplicationInfo appInfo) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appInfo, "appInfo");
        Drawable cached = iconCache.get(appInfo.packageName);
        if (cached == null) {
            Drawable loaded = appInfo.loadIcon(context.getPackageManager());
            if (loaded == null) {
                loaded = ContextCompat.getDrawable(context,
                        R.mipmap.def_app_icon);
            }
            iconCache.put(appInfo.packageName, loaded);
            cached = loaded;
        }
        return cached;
    }

    /**
     * An unknown package prints its stack trace and caches the default icon, so later calls for
     * that package keep getting the default until the entry is evicted.
     */
    public final Drawable getAppIcon(Context context,
                                     String packageName) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(packageName, "packageName");
        Drawable cached = iconCache.get(packageName);
        if (cached == null) {
            Drawable loaded;
            try {
                loaded =
                        context.getPackageManager().
                                getApplicationIcon(packageName);
                if (loaded == null) {
                    loaded = ContextCompat.
                            getDrawable(context, R.mipmap.def_app_icon);
                    Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                loaded = ContextCompat.
                        getDrawable(context, R.mipmap.def_app_icon);
                Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
            }
            iconCache.put(packageName, loaded);
            cached = loaded;
        }
        return cached;
    }

    /**
     * iconRes is a resource id inside the target package, loaded against that package's
     * Resources, so XML and adaptive icons load as well as bitmaps. A value of 0 yields the
     * default icon.
     */
    public final Drawable getAppIconFromResource(Context context,
                                                 String packageName,
                                                 int iconRes) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(packageName, "packageName");
        // The cache key is the package name only, so once any icon is cached for a package, later
        // calls return it whatever iconRes they pass.
        Drawable cached = iconCache.get(packageName);
        if (cached == null) {
            Drawable loaded;
            if (iconRes != 0) {
                try {
                    PackageManager pm = context.getPackageManager();
                    Intrinsics.checkExpressionValueIsNotNull(pm, "context.packageManager");
                    // Goes through loadApplicationInfo so the lookup is shared with the
                    // ApplicationInfo cache; getResourcesForApplication can still throw
                    // NameNotFoundException, which the catch below handles.
                    ApplicationInfo info = loadApplicationInfo(pm, packageName);
                    if (info != null) {
                        Resources resourcesForApplication =
                                context.getPackageManager().
                                        getResourcesForApplication(info);
                        // A null theme means the drawable is resolved without any theme
                        // attributes.
                        loaded = ResourcesCompat.getDrawable(resourcesForApplication,
                                iconRes, null);
                    } else {
                        loaded = ContextCompat.
                                getDrawable(context, R.mipmap.def_app_icon);
                        Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    loaded = ContextCompat.
                            getDrawable(context, R.mipmap.def_app_icon);
                    Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    loaded = ContextCompat.
                            getDrawable(context, R.mipmap.def_app_icon);
                    Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
                }
            } else {
                loaded = ContextCompat.
                        getDrawable(context, R.mipmap.def_app_icon);
                Intrinsics.checkExpressionValueIsNotNull(loaded, "ContextCompat.getDrawabl…t, R.mipmap.def_app_icon)");
            }
            iconCache.put(packageName, loaded);
            cached = loaded;
        }
        return cached;
    }

    /**
     * Uses the same package-name key as the String overload, so a label loaded by either one
     * serves both.
     */
    public final CharSequence getAppLabel(PackageManager pm,
                                          ApplicationInfo applicationInfo) {
        Intrinsics.checkParameterIsNotNull(pm, "pm");
        Intrinsics.checkParameterIsNotNull(applicationInfo, "applicationInfo");
        CharSequence cached = labelCache.get(applicationInfo.packageName);
        if (cached == null) {
            CharSequence loaded = applicationInfo.loadLabel(pm);
            labelCache.put(applicationInfo.packageName, loaded);
            cached = loaded;
        }
        return cached;
    }

    /**
     * Returns null for an unknown package and stores nothing; otherwise it delegates to the
     * ApplicationInfo overload, which fills labelCache.
     */
    public final CharSequence getAppLabel(PackageManager pm,
                                          String appPackage) {
        Intrinsics.checkParameterIsNotNull(pm, "pm");
        Intrinsics.checkParameterIsNotNull(appPackage, "appPackage");
        CharSequence cached = labelCache.get(appPackage);
        if (cached == null) {
            ApplicationInfo info = loadApplicationInfo(pm, appPackage);
            if (info != null) {
                cached = instance.getAppLabel(pm, info);
            } else {
                cached = null;
            }
        }
        return cached;
    }

    /**
     * Static initializers run in source order, so this null assignment and the cache declarations
     * above run before the static block; if the block were moved above any of them, their "= null"
     * would wipe what the constructor set.
     */
    public static IconCache instance = null;

    // The single instance registers itself in the constructor.
    static {
        new IconCache();
    }
}
