package com.qualedex.record.zoom.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

/**
 * The "remove ads" entry of the settings; SettingFragment hides it for pro users.
 */
class RemoveAdsPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs)
