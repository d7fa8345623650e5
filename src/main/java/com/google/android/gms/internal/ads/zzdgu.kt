package com.google.android.gms.internal.ads

import android.content.Context
import android.content.SharedPreferences
import app.billing.purchase.getPrefs

/**
 * The app's own utility for ad timing and gates (not part of the ads library); static so that
 * Kotlin and Java call it as written.
 */
object zzdgu {

    // The app's preferences.
    @JvmStatic
    fun B(context: Context): SharedPreferences = getPrefs(context)

    // Time of the last banner click (0 when none).
    @JvmStatic
    fun C(context: Context): Long = B(context).getLong("LAST_BANNER_CLICK", 0L)

    // Time of the last click on any ad, as stored by Z (0 when none).
    @JvmStatic
    fun D(context: Context): Long = B(context).getLong("LAST_AD_CLICK", 0L)

    // Time of the last interstitial click (0 when none).
    @JvmStatic
    fun E(context: Context): Long = B(context).getLong("LAST_INTERSTITIAL_CLICK", 0L)

    // True once at least `minutes` minutes have passed since `time`: ads may show again.
    @JvmStatic
    @JvmOverloads
    fun c(time: Long, minutes: Int = 15): Boolean = System.currentTimeMillis() - time >= minutes * 60_000L

    // Now, in milliseconds.
    @JvmStatic
    fun d(context: Context): Long = System.currentTimeMillis()

    // Stores the time of a click on any ad.
    @JvmStatic
    fun Z(context: Context, time: Long) = B(context).edit().putLong("LAST_AD_CLICK", time).apply()
}
