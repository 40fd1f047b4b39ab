/*
 * Feeds a ViewPager with a main page followed by one page for each app in a fixed list of four.
 * instantiateItem inflates each page on demand, adds it to the container and returns the view
 * itself as the page key. That is why isViewFromObject simply compares the view with the key, and
 * destroyItem casts the key back to a View to remove it. The adapter holds no cache, so a page
 * that is destroyed and revisited is inflated and bound again.
 */
package unnamed

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.getkeepsafe.browser.R

class PaywallPagerAdapter : PagerAdapter() {
    /**
     * Order here is page order after the main page, so reordering this list reorders the pager.
     */
    private val apps = listOf(
        PaywallApp(R.drawable.ic_paywall_browser,
            R.string.paywall_app_browser_name,
            R.string.paywall_app_browser_description,
            isPremium = false),
        PaywallApp(R.drawable.ic_paywall_photo_vault,
            R.string.paywall_app_photo_vault_name,
            R.string.paywall_app_photo_vault_description,
            isPremium = true),
        PaywallApp(R.drawable.ic_paywall_vpn,
            R.string.paywall_app_vpn_name,
            R.string.paywall_app_vpn_description,
            isPremium = false),
        PaywallApp(R.drawable.ic_paywall_app_lock,
            R.string.paywall_app_applock_name,
            R.string.paywall_app_applock_description,
            isPremium = false))

    // The first page is the main paywall page, the rest show one app each
    override fun getCount(): Int = apps.size + 1

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item: View
        // The main page binds no data, so only app pages need the findViewById calls below.
        if (position == 0) {
            item = LayoutInflater.from(container.context)
                    .inflate(R.layout.item_paywall_main, container, false)
            container.addView(item)
        } else {
            item = LayoutInflater.from(container.context)
                    .inflate(R.layout.item_paywall_app, container, false)
            container.addView(item)
            // The index is shifted by one because page 0 has no entry. For example, position 2
            // reads apps[1], the photo vault entry and the only one flagged premium.
            val app = apps[position - 1]

            item.findViewById<ImageView>(R.id.paywall_app_icon)
                    .setImageResource(app.icon)
            item.findViewById<TextView>(R.id.paywall_app_name)
                    .setText(app.name)
            item.findViewById<TextView>(R.id.paywall_app_description)
                    .setText(app.description)
            // GONE rather than INVISIBLE, so non-premium pages take no space for the label.
            item.findViewById<TextView>(R.id.paywall_app_premium)
                    .visibility = if (app.isPremium) View.VISIBLE else View.GONE
        }

        return item
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
