/*
 * Wires up the overflow popup for one tab. Button states follow two streams: the web view's URL
 * and the tab's blocked items. Each action either tracks analytics or calls the presenter, then
 * dismisses the popup. If the tab yields no web view, nothing in the popup gets bound. Both
 * subscriptions stay alive until the popup's dismiss listener disposes them.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.blockers.BlockedListActivity
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.settings.SettingsActivity
import io.reactivex.android.schedulers.AndroidSchedulers

class OverflowMenu(
        private val activity: Activity,
        private val popup: PopupWindow,
        private val view: View,
        private val tab: Tab,
        private val presenter: BrowserContract.BrowserPresenter,
        private val analytics: Analytics = App.analyticsModule.analytics) {

	init {
		// Both a null webView and a null result from get() leave every control without a listener.
		val webView = tab.webView?.get()
		if (webView != null) {
			// Each URL emission is handled on the main thread because it changes views.
			// Unavailable buttons are dimmed to 0.15 alpha rather than hidden.
			val urlSub = webView.urlSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { url ->
				// Check whether the forward navigation button should be enabled
				val forwardButton = view.findViewById<ImageButton>(R.id.button_forward)
				forwardButton.alpha = if (webView.canGoForward()) 1f else 0.15f

				// Check whether the error DNS Refresh button should be enabled
				val dnsRefresh = view.findViewById<ImageButton>(R.id.button_error_dns_refresh)
				dnsRefresh.alpha = if (url.isNullOrEmpty()) 0.15f else 1f

				// Check whether the share button should be enabled
				val share = view.findViewById<ImageButton>(R.id.button_share)
				share.alpha = if (url.isNullOrEmpty()) 0.15f else 1f
			}

			view.findViewById<ImageButton>(R.id.button_forward).isEnabled = webView.canGoForward()

			// When the check passes, the save-images button is 52dp tall and its hint is hidden.
			// Otherwise the button is 64dp tall and the hint is shown.
			if (isKiiSafeInstalled(activity)) {
				view.findViewById<Button>(R.id.button_save_images).setHeight(activity.dpToPx(52f).toInt())
				view.findViewById<TextView>(R.id.text_view_save_images_hint).visibility = View.GONE
			} else {
				view.findViewById<Button>(R.id.button_save_images).setHeight(activity.dpToPx(64f).toInt())
				view.findViewById<TextView>(R.id.text_view_save_images_hint).visibility = View.VISIBLE
			}

			view.findViewById<ImageButton>(R.id.button_forward).setOnClickListener {
				analytics.trackEvent("NAVIGATION", "type" to "forward", "source" to "overflow-button")
				webView.goForward()
				popup.dismiss()
			}

			view.findViewById<ImageButton>(R.id.button_new_tab).setOnClickListener {
				// The current tab is persisted before the presenter opens a new one.
				presenter.persistCurrentTab()
				presenter.onNewTabClicked()
				popup.dismiss()
			}

			view.findViewById<ImageButton>(R.id.button_error_dns_refresh).setOnClickListener {
				analytics.trackEvent("PAGE_REFRESH")
				// Reloads the tab's stored url, not whatever the web view currently shows.
				webView.loadUrl(tab.url)
				popup.dismiss()
			}

			view.findViewById<ImageButton>(R.id.button_share).setOnClickListener {
				// Share the current URL
				val linkUrl = webView.urlSubject.value
				// A null or blank URL starts no chooser and leaves the popup open.
				if (linkUrl.isNullOrBlank()) return@setOnClickListener
				val intent = Intent(Intent.ACTION_SEND)
				intent.type = "text/plain"
				intent.putExtra(Intent.EXTRA_TEXT, webView.urlSubject.value)
				activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.url_share_via)))
				popup.dismiss()
			}

			view.findViewById<RelativeLayout>(R.id.address_bar_menu).setOnClickListener {
				activity.startActivity(SettingsActivity.createIntent(activity))
				popup.dismiss()
			}

			view.findViewById<Button>(R.id.button_report_issue).setOnClickListener {
				val subject = activity.getString(R.string.support_email_subject)
				SupportEmailHelper.startSupportEmail(activity, subject)
				popup.dismiss()
			}

			view.findViewById<FrameLayout>(R.id.button_blocked).setOnClickListener {
				activity.startActivity(BlockedListActivity.createIntent(activity))
				popup.dismiss()
			}

			view.findViewById<Button>(R.id.button_save_images).setOnClickListener {
				presenter.onSaveImagesClicked()
				popup.dismiss()
			}

			// The switch shows off unless the current value is exactly true, which includes the
			// case where no value exists yet.
			val vpnStatus = presenter.observeVpnState().value == true
			val vpnSwitch = view.findViewById<SwitchCompat>(R.id.switch_vpn_status)
			val vpnText = view.findViewById<TextView>(R.id.text_view_vpn_status)

			vpnSwitch.isChecked = vpnStatus
			vpnText.setText(if (vpnStatus) R.string.menu_vpn_connected else R.string.menu_vpn_disconnected)
			// The listener is attached after isChecked is set above, so seeding the initial state
			// does not call setPrivacyMode. Only a later toggle applies the switch's state and
			// dismisses.
			vpnSwitch.setOnCheckedChangeListener { _, _ ->
				presenter.setPrivacyMode(vpnSwitch.isChecked)
				popup.dismiss()
			}

			// The label is re-rendered with the list size on each emission, so three blocked items
			// format blocked_count with 3.
			val blockedSub = tab.blockedItems.observeOn(AndroidSchedulers.mainThread()).subscribe { items ->
				val text = view.findViewById<TextView>(R.id.text_view_blocked)
				text.setText(activity.getString(R.string.blocked_count, items.size))
			}

			// Disposing both streams on dismiss stops them from updating this popup's views after
			// it closes.
			popup.setOnDismissListener {
				urlSub.dispose()
				blockedSub.dispose()
			}
		}
	}
}
