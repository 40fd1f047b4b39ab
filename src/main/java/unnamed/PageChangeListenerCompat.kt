package unnamed

import android.support.v4.view.ViewPager

/**
 * Empty defaults leave implementers to supply only onPageScrollStateChanged.
 */
interface PageChangeListenerCompat : ViewPager.OnPageChangeListener {
    override fun onPageSelected(position: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
