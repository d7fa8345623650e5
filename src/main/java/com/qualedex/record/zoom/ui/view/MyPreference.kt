package com.qualedex.record.zoom.ui.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import androidx.preference.Preference
import com.qualedex.record.zoom.utils.AppHelper

/**
 * The "ads preferences" entry of the settings: a click opens the consent form.
 */
class MyPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    override fun onClick() {
        // The preference screen wraps the activity in a themed context.
        var owner = context
        while (owner !is Activity && owner is ContextWrapper) owner = owner.baseContext
        AppHelper.showConsentDialog(owner as Activity)
    }
}
