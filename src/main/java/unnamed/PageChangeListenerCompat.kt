package unnamed

import android.support.v4.view.ViewPager

/**
 * Empty defaults leave implementers to supply only the callbacks they need.
 */
interface PageChangeListenerCompat : ViewPager.OnPageChangeListener {
    override fun onPageSelected(position: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
