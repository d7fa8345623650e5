/*
 * Checks the settings page inside the main activity. Values changed through its list preferences
 * must be exactly what the recorder's getters return. The ad entries must follow the pro flag and
 * the consent status. settings writes both values before launching and opens page 2 directly, so
 * the page is built with them in place.
 */
package com.qualedex.record.zoom

import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.billing.purchase.getBitRate
import app.billing.purchase.getCountdown
import app.billing.purchase.getFrameRate
import app.billing.purchase.getPrefs
import app.billing.purchase.getResolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    // The settings page of the main screen, opened as the notification's "settings" action opens it.
    private fun settings(pro: Boolean = false, consent: String = "UNKNOWN"): PreferenceFragmentCompat {
        // commit writes at once, so the activity built next reads these values.
        getPrefs(app).edit().putBoolean("IS_PRO_2", pro).putString("CONSENT_STATUS", consent).commit()
        // Granted so the main activity builds its tabs and the settings page instead of the
        // overlay warning.
        ShadowSettings.setCanDrawOverlays(true)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("com.qualedex.record.zoom.ACT_FRAGMENT", 2)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.visible(key: String) = findPreference<androidx.preference.Preference>(key)!!.isVisible

    @Test
    fun aChangedSettingIsWhatTheRecorderReads() {
        val fragment = settings()
        for (key in listOf("ORIENTATION", "AUDIO", "HIDE_FLOAT_RECORDING")) assertNotNull(fragment.findPreference(key))
        // Each key is paired with the getter that reads the same setting back.
        val readers = mapOf<String, (android.content.Context) -> String?>("RESOLUTION" to ::getResolution,
            "BIT_RATE" to ::getBitRate, "FRAME_RATE" to ::getFrameRate, "COUNTDOWN" to ::getCountdown)
        for ((key, reader) in readers) {
            val preference = fragment.findPreference<ListPreference>(key)!!
            assertEquals(preference.value, reader(app))
            // Picks any allowed value that differs from the current one, so the check holds
            // whatever the default is; each preference needs at least two entry values.
            val other = preference.entryValues.map { it.toString() }.first { it != preference.value }
            preference.value = other
            assertEquals(other, reader(app))
        }
    }

    @Test
    fun removeAdsAndAdsPreferencesFollowProAndConsent() {
        // With the defaults, not pro and consent UNKNOWN, Remove ads is shown and ads preferences
        // is hidden.
        settings().let { assertEquals(listOf(true, false), listOf(it.visible("REMOVE_ADS"), it.visible("ADS_PREFERENCES"))) }
        settings(consent = "PERSONALIZED").let {
            assertEquals(true, it.visible("ADS_PREFERENCES"))
            val dialogs = ShadowDialog.getShownDialogs().size
            it.findPreference<androidx.preference.Preference>("ADS_PREFERENCES")!!.performClick()
            // With a known consent, clicking ads preferences must show exactly one new dialog.
            assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        }
        settings(pro = true, consent = "PERSONALIZED").let {
            // Pro hides both entries, even when consent is set.
            assertEquals(listOf(false, false), listOf(it.visible("REMOVE_ADS"), it.visible("ADS_PREFERENCES")))
        }
    }
}
