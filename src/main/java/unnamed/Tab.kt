package unnamed

import android.view.View
import com.getkeepsafe.browser.browser.view.KsWebView
import com.getkeepsafe.browser.browser.view.TabType
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.SoftReference
import java.util.UUID

/**
 * Class representing the state of each tab
 *
 * @property url The URL currently loaded in the tab
 * @property title The title of the website currently loaded in the tab
 * @property screenshotId ID used to save the screenshot of this tab
 * @property tabType The type of tab, 1 for a purple tab
 * @property error error text of the tab, null when the tab has no error
 * @property webView Soft reference to the WebView instance
 */
data class Tab(
        var url: String = "",
        var title: String = "",
        val screenshotId: String = UUID.randomUUID().toString(),
        var tabType: Int = TabType.WHITE,
        var error: String? = null,
        var webView: SoftReference<KsWebView?>? = null,
        var view: View? = null,
        val blockedItems: BehaviorSubject<MutableSet<BlockedItem>> = BehaviorSubject.createDefault(mutableSetOf())
) {

    /**
     * Returns the name of the color used for styling this tab
     */
    fun colorName(): String {
        // Only tabType 1 maps to a named color. Every other value, including the default 0, falls
        // back to white.
        when (tabType) {
            TabType.PURPLE -> return "purple"
        }
        return "white"
    }
}
