/*
 * Resource IDs and a premium flag for one app page in the paywall pager.
 */
package unnamed

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

data class PaywallApp(@DrawableRes val icon: Int,
                      @StringRes val name: Int,
                      @StringRes val description: Int,
                      val isPremium: Boolean)
