package com.qualedex.record.zoom.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.billing.purchase.getPrefs
import app.billing.purchase.isPro
import app.model.FlagHolder
import com.qualedex.record.zoom.R
import org.greenrobot.eventbus.EventBus

/**
 * The app's ad timing, consent and ad gates, and its service notifications; static so that Kotlin
 * and Java call it alike.
 */
object AppHelper {

    // Time of the last banner click (0 when none).
    @JvmStatic
    fun getLastBannerClick(context: Context): Long = getPrefs(context).getLong("LAST_BANNER_CLICK", 0L)

    // Time of the last click on any ad, as stored by setLastAdClick (0 when none).
    @JvmStatic
    fun getLastAdClick(context: Context): Long = getPrefs(context).getLong("LAST_AD_CLICK", 0L)

    // Time of the last interstitial click (0 when none).
    @JvmStatic
    fun getLastInterstitialClick(context: Context): Long = getPrefs(context).getLong("LAST_INTERSTITIAL_CLICK", 0L)

    // True once at least `minutes` minutes have passed since `time`: ads may show again.
    @JvmStatic
    @JvmOverloads
    fun hasMinutesPassed(time: Long, minutes: Int = 15): Boolean = System.currentTimeMillis() - time >= minutes * 60_000L

    // Now, in milliseconds.
    @JvmStatic
    fun getCurrentTime(context: Context): Long = System.currentTimeMillis()

    // Stores the time of a click on any ad.
    @JvmStatic
    fun setLastAdClick(context: Context, time: Long) = getPrefs(context).edit().putLong("LAST_AD_CLICK", time).apply()

    // Consent applies once the consent form was answered: the ads preferences can change the answer.
    @JvmStatic
    fun isConsentAnswered(context: Context): Boolean = getPrefs(context).getString("CONSENT_STATUS", "UNKNOWN") != "UNKNOWN"

    // Ads may show: the user is not pro.
    @JvmStatic
    fun canShowAds(context: Context): Boolean = !isPro(context)

    // The consent form: the answer (personalized or not) is stored under CONSENT_STATUS and posted as
    // the consent-updated FlagHolder.
    @JvmStatic
    fun showConsentDialog(activity: Activity): AlertDialog {
        val answer = { personalized: Boolean ->
            getPrefs(activity).edit().putString("CONSENT_STATUS", if (personalized) "PERSONALIZED" else "NON_PERSONALIZED").apply()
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

    /** RemoteViews of a notification layout of this app. */
    @JvmStatic
    fun createRemoteViews(context: Context, layoutRes: Int): RemoteViews = RemoteViews(context.packageName, layoutRes)

    /**
     * The idle notification (notification_floating): its buttons send the ACT_NOTIFICATION codes 1
     * record, 2 screenshot, 3 settings, 4 main screen, 5 close. It keeps the service in the foreground.
     */
    @JvmStatic
    fun showIdleNotification(context: Context, manager: NotificationManager, views: RemoteViews): NotificationCompat.Builder {
        bindNotificationCode(context, views, R.id.nt_record, 1)
        bindNotificationCode(context, views, R.id.nt_screenshot, 2)
        bindNotificationCode(context, views, R.id.nt_settings, 3)
        bindNotificationCode(context, views, R.id.nt_home, 4)
        bindNotificationCode(context, views, R.id.nt_close, 5)
        return postServiceNotification(context, manager, views)
    }

    /** The recording notification (notification_recording): 6 pause/resume, 7 stop, 8 screenshot. */
    @JvmStatic
    fun showRecordingNotification(context: Context, manager: NotificationManager, views: RemoteViews): NotificationCompat.Builder {
        bindNotificationCode(context, views, R.id.nt_pause_recording, 6)
        bindNotificationCode(context, views, R.id.nt_stop_recording, 7)
        bindNotificationCode(context, views, R.id.nt_screenshot, 8)
        return postServiceNotification(context, manager, views)
    }

    private fun bindNotificationCode(context: Context, views: RemoteViews, viewId: Int, code: Int) {
        val action = "com.qualedex.record.zoom.ACT_NOTIFICATION"
        val intent = Intent(action).setPackage(context.packageName).putExtra(action, code)
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /** Posts the notification under id 23; from the service it is the foreground notification. */
    private fun postServiceNotification(context: Context, manager: NotificationManager,
                                        views: RemoteViews): NotificationCompat.Builder {
        val channel = "recorder"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channel,
                context.getString(R.string.nt_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_record_orange_vector)
            .setCustomContentView(views)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (context is Service) context.startForeground(23, builder.build())
        else manager.notify(23, builder.build())
        return builder
    }
}
