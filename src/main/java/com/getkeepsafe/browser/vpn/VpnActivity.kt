/*
 * Shows the progress of a VPN connection attempt as the presenter reports it through the four show
 * methods. The key icon loops a loading animation while connecting and plays a finish animation
 * once connected. Only then does a confirm button appear, which closes the activity. Permission
 * and connection errors open dialogs that route retry back to the presenter's connectVpn.
 */
package com.getkeepsafe.browser.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.mvp.PinMvpActivity

import kotlinx.android.synthetic.main.activity_vpn.*

import unnamed.VpnContract.VpnPresenter
import unnamed.VpnContract.VpnView
import unnamed.VpnDialogs
import unnamed.VpnPresenterImpl

/**
 * Displays prompts whenever we try to establish a secure vpn connection.
 */
class VpnActivity : PinMvpActivity<VpnPresenter>(), VpnView {
    /**
     * Built with this activity as its view, so presenter calls land in the show methods below.
     */
    override var presenter: VpnPresenter = VpnPresenterImpl(this)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn)
        initializeUi()
    }

    private fun initializeUi() {
        // Hidden at start and shown only by showVpnConnected; every other state hides it again.
        vpn_connected_confirm.visibility = View.GONE
        vpn_connected_confirm.setOnClickListener {
            finish()
        }

        vpn_icon_connecting.enableMergePathsForKitKatAndAbove(true)
    }

    override fun showVpnConnecting() {
        // Skips restarting while the loop is already running, so repeated connecting updates don't
        // reset the animation.
        if (!vpn_icon_connecting.isAnimating) {
            vpn_icon_connecting.setAnimation(R.raw.large_key_loading)
            vpn_icon_connecting.playAnimation()
            vpn_icon_connecting.repeatCount = Animation.INFINITE
        }
        vpn_connection_state.setText(R.string.vpn_status_connecting)
        vpn_connection_description.visibility = View.VISIBLE
        vpn_connected_confirm.visibility = View.GONE
    }

    override fun showVpnConnected() {
        vpn_icon_connecting.setAnimation(R.raw.large_key_finish)
        vpn_icon_connecting.playAnimation()
        // Zero repeats: the finish animation plays once and replaces the infinite loading loop.
        vpn_icon_connecting.repeatCount = 0
        vpn_connection_state.setText(R.string.vpn_status_connected)
        // Hidden while its text is swapped, then shown again two lines down.
        vpn_connection_description.visibility = View.INVISIBLE
        vpn_connection_description.setText(R.string.vpn_connected_description_description)
        vpn_connection_description.visibility = View.VISIBLE
        vpn_connected_confirm.visibility = View.VISIBLE
    }

    override fun showPermissionError() {
        // Retry calls presenter.connectVpn again; cancel closes this activity.
        VpnDialogs.showPermissionPrompt(this, presenter::connectVpn, ::finish)
        // The connection did not succeed, so the confirm button stays hidden behind the dialog.
        vpn_connected_confirm.visibility = View.GONE
    }

    override fun showVpnConnectionError() {
        VpnDialogs.showErrorPrompt(this, presenter::connectVpn, ::finish)
        // Same as the permission case: no confirm button while the error dialog is up.
        vpn_connected_confirm.visibility = View.GONE
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, VpnActivity::class.java)
        }
    }
}
