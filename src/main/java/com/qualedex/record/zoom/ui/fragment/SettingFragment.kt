/*
 * Hosts the settings screen inside a custom layout. On attach, it puts a preference fragment built
 * from R.xml.preferences into the activity's R.id.settings container. That fragment rechecks two
 * entries on every resume: it hides REMOVE_ADS for pro users, and it shows ADS_PREFERENCES only
 * when consent has been answered and the user is not pro.
 */
package com.qualedex.record.zoom.ui.fragment

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import app.billing.purchase.isPro
import app.ui.listeners.AdContainerLayout
import com.qualedex.record.zoom.utils.AppHelper
import com.qualedex.record.zoom.R
import com.qualedex.record.zoom.ui.view.MyPreference
import com.qualedex.record.zoom.ui.view.RemoveAdsPreference

class SettingFragment(context: Context, attributeSet: AttributeSet) : AdContainerLayout(context, attributeSet) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Any exception is swallowed, including a failed cast when the context isn't an
        // AppCompatActivity. The view then attaches with no settings shown.
        try {
            val activity = context as AppCompatActivity
            // Skips the transaction on a finishing or destroyed activity, where committing it
            // could fail.
            if (!activity.isDestroyed && !activity.isFinishing) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.settings, AdsPreferencesFragment())
                    .commit()
            }
        } catch (e: Exception) {
        }
    }

    override fun refresh() {
    }

    override fun release() {
    }

    class AdsPreferencesFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }

        /**
         * Visibility is set here rather than in onCreatePreferences. A change in pro status or
         * consent then shows up each time the screen resumes.
         */
        override fun onResume() {
            super.onResume()
            findPreference<RemoveAdsPreference>("REMOVE_ADS")?.isVisible = !isPro(requireContext())
            findPreference<MyPreference>("ADS_PREFERENCES")?.isVisible = AppHelper.isConsentAnswered(requireContext()) && !isPro(requireContext())
        }

        override fun onStart() {
            super.onStart()
        }
    }

}
