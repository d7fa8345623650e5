package app.ui.listeners

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import org.greenrobot.eventbus.EventBus

/**
 * Base view of the main screen's pages (MainPagerAdapter inflates one per tab). MainActivity
 * hands its resume and destroy on through onHostResume and onHostDestroy.
 */
abstract class AdContainerLayout(context: Context, attributeSet: AttributeSet) : RelativeLayout(context, attributeSet) {

    abstract fun refresh()

    /** Called on every resume: the pages reload when their save folder changed meanwhile. */
    abstract fun release()

    fun onHostResume() {
        refresh()
        release()
    }

    fun onHostDestroy() {
        unregisterEvents()
    }

    override fun onDetachedFromWindow() {
        // The pages register with EventBus on every attach, which throws for an object that is
        // registered already.
        unregisterEvents()
        super.onDetachedFromWindow()
    }

    private fun unregisterEvents() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
