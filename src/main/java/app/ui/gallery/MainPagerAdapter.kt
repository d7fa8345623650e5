/*
 * Supplies a three-page pager with inflated views instead of fragments: position 0 gets the record
 * layout, 1 the screenshot layout, and any other position the settings layout. Each page view also
 * serves as its own key.
 */
package app.ui.gallery

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import app.ui.listeners.AdContainerLayout
import com.qualedex.record.zoom.R

class MainPagerAdapter(val activity: AppCompatActivity) : PagerAdapter() {
    
    val fragments = SparseArray<AdContainerLayout>()

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutId: Int = if (position == 0) {
            R.layout.fragment_record
        } else if (position == 1) {
            R.layout.fragment_screenshot
        } else R.layout.fragment_setting

        val view = activity.layoutInflater.inflate(layoutId, container, false)
        container.addView(view)
        // The cast throws if a layout root is not an AdContainerLayout, and inflating the same
        // position again replaces the stored entry.
        fragments.put(position, view as AdContainerLayout)
        return view
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view == item
    }

    override fun getCount(): Int {
        return 3
    }
}
