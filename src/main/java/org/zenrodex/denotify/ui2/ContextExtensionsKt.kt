/*
 * Extension helpers on Context that wrap support-library compat calls, permission and package
 * lookups, and system-service retrieval. getTintedDrawable resolves a color resource through
 * getColorCompat and hands the resulting color int to tintDrawable. Each service property calls
 * getSystemService and casts the result every time it is read.
 */
@file:JvmName("ContextExtensionsKt")

package org.zenrodex.denotify.ui2

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Vibrator
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat

fun Context.getColorCompat(@ColorRes color: Int) =
    ContextCompat.getColor(this, color)

fun Context.tintDrawable(@DrawableRes id: Int, @ColorInt color: Int): Drawable? =
    ContextCompat.getDrawable(this, id)?.mutate()?.apply {
        setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

val Context.vibrator
    get() = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

fun Context.hasPermission(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.getTintedDrawable(@DrawableRes id: Int, @ColorRes color: Int) =
    tintDrawable(id, getColorCompat(color))

val Context.wifiManager
    get() = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

val Context.notificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.audioManager
    get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

/**
 * Falls back to an empty string both when the package info or its versionName is null and when the
 * lookup throws.
 */
fun Context.getAppVersionName(): String = try {
    packageManager.getPackageInfo(packageName, 0)?.versionName ?: ""
} catch (e: Exception) {
    ""
}
