package com.google.android.gms.internal.ads

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import app.billing.purchase.getPrefs
import app.billing.purchase.isPro
import app.model.FlagHolder
import com.qualedex.record.zoom.R
import org.greenrobot.eventbus.EventBus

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

    // Consent applies once the consent form was answered: the ads preferences can change the answer.
    @JvmStatic
    fun H(context: Context): Boolean = B(context).getString("CONSENT_STATUS", "UNKNOWN") != "UNKNOWN"

    // Ads may show: the user is not pro.
    @JvmStatic
    fun J(context: Context): Boolean = !isPro(context)

    // The consent form: the answer (personalized or not) is stored under CONSENT_STATUS and posted as
    // the consent-updated FlagHolder.
    @JvmStatic
    fun R(activity: Activity): AlertDialog {
        val answer = { personalized: Boolean ->
            B(activity).edit().putString("CONSENT_STATUS", if (personalized) "PERSONALIZED" else "NON_PERSONALIZED").apply()
            EventBus.getDefault().post(FlagHolder(personalized))
        }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.consent_title)
            .setMessage(R.string.consent_message)
            .setCancelable(false)
            .setPositiveButton(R.string.consent_personalized) { _, _ -> answer(true) }
            .setNegativeButton(R.string.consent_non_personalized) { _, _ -> answer(false) }
            .show()
    }
}
