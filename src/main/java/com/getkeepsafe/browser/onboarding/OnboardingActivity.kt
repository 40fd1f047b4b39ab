/*
 * Runs a full-screen onboarding pager with a splash overlay on top, and reports each page shown to
 * analytics. The adapter gets two callbacks, create and skip. Both tell the presenter onboarding
 * is finished, log a click event and finish the activity, and create also opens PinActivity in
 * CREATE mode. The presenter's dismiss timer starts once the UI is built, and dismissSplash, from
 * SplashContract.View, fades the overlay out.
 */
package com.getkeepsafe.browser.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.R.id as Id
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.mvp.MvpActivity
import com.getkeepsafe.browser.lock.PinActivity
import com.getkeepsafe.browser.lock.service.PinMode
import unnamed.OnboardingAdapter
import unnamed.PageChangeListenerCompat
import unnamed.SplashContract
import unnamed.SplashPresenter

class OnboardingActivity : MvpActivity<SplashContract.Presenter>(), PageChangeListenerCompat, SplashContract.View {
    override var presenter: SplashContract.Presenter = SplashPresenter(this)
    private val analytics = App.analyticsModule.analytics

    companion object {
        fun createIntent(context: Context) = Intent(context, OnboardingActivity::class.java)
    }

    override fun onPageScrollStateChanged(state: Int) {
        super<PageChangeListenerCompat>.onPageScrollStateChanged(state)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        super<PageChangeListenerCompat>.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_onboarding)
        initializeUi()
    }

    private fun initializeUi() {
        findViewById<ViewPager>(Id.onboarding_view_pager).setAdapter(OnboardingAdapter(::onCreatePin, ::onSkipPin))
        findViewById<ViewPager>(Id.onboarding_view_pager).addOnPageChangeListener(this)
        findViewById<TabLayout>(Id.onboarding_tab_indicator)
                .setupWithViewPager(findViewById<ViewPager>(Id.onboarding_view_pager), true)
        // ViewPager does not call onPageSelected for the page shown at start, so page 1 is logged
        // here.
        analytics.trackEvent("ONBOARDING_VIEW",
                "order" to 1,
                "screen" to getScreenAnalyticsName(1))

        presenter.startDismissTimer()
    }

    private fun onCreatePin() {
        presenter.finishOnboarding()
        analytics.trackEvent("ONBOARDING_PIN_CLICK")
        // finish() only schedules the end of the activity, so this is still a usable context for
        // the launch below.
        finish()
        PinActivity.launch(this, PinMode.CREATE)
    }

    private fun onSkipPin() {
        presenter.finishOnboarding()
        analytics.trackEvent("ONBOARDING_PIN_SKIP")
        finish()
    }

    override fun dismissSplash() {
        findViewById<RelativeLayout>(Id.onboarding_splash).animate().alpha(0.0f).withEndAction {
            // Setting GONE after the fade takes the overlay out of layout and touch handling,
            // which alpha 0 alone does not.
            findViewById<RelativeLayout>(Id.onboarding_splash).visibility = View.GONE
        }.start()
    }

    override fun onPageSelected(position: Int) {
        // Analytics counts pages from 1.
        analytics.trackEvent("ONBOARDING_VIEW",
                "order" to position + 1,
                "screen" to getScreenAnalyticsName(position + 1))
    }

    /**
     * Takes the 1-based page number: onPageSelected(0) logs order 1 as browse-fast, and any number
     * outside 1..3 gives an empty name.
     */
    private fun getScreenAnalyticsName(position: Int): String {
        return when (position) {
            1 -> "browse-fast"
            2 -> "security"
            3 -> "privacy"
            else -> ""
        }
    }
}
