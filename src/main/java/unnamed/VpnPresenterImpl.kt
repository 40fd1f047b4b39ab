package unnamed

import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.vpn.service.VpnLoginState
import com.drariro.sdk.DrariRoState.State
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * Runs the VPN flow in order: fetch credentials, log in, start the service, then follow the
 * connection state. Only the view has to be passed in, because the other dependencies default to
 * the app modules.
 */
class VpnPresenterImpl(private var view: VpnContract.VpnView?,
    private val manifestService: ManifestService = App.serviceModule.manifestService,
    private val vpnService: VpnConnectionService = App.serviceModule.vpnService,
    private val analytics: Analytics = App.analyticsModule.analytics) : VpnContract.VpnPresenter {

    /**
     * These flags mark the current step of an attempt. When all three are false, the next onResume
     * starts a new attempt.
     */
    private var loginInProgress: Boolean = false
    private var vpnSetUp: Boolean = false
    private var vpnConnected = false
    private val disposables = CompositeDisposable()

    override fun onResume() {
        // Only connect if not currently setting up, waiting for login or connected
        if (!loginInProgress and !vpnSetUp && !vpnConnected) {
            connectVpn()
        }

        // Listen for VPN state
        val vpnState = vpnService.vpnState.observeOn(AndroidSchedulers.mainThread())
        // onDetach clears this subscription, so it is added again on every resume.
        disposables.add(vpnState.subscribeBy(
                onError = this::onVpnConnectionError,
                onNext = this::onVpnConnectionUpdate
        ))
    }

    /**
     * Clearing disposables drops any pending credential, login and state callbacks, so none of
     * them reach the view after a pause.
     */
    override fun onDetach() {
        // Unsubscribe from any ongoing observables, setup, and login requests
        disposables.clear()

        // Track VPN error for canceling connection
        if (vpnSetUp) {
            // Reported only when a pause interrupts a started setup. vpnSetUp is reset once
            // VPN_CONNECTED arrives, so an established connection never counts as cancelled.
            analytics.trackEvent("VPN_CONNECTION_ERROR",
                    "error-code" to -3,
                    "error-text" to "VPN connection cancelled",
                    "medium" to vpnService.networkState.value?.name
            )
        }

        // Reset state
        loginInProgress = false
        vpnSetUp = false

        // A connection that is already up keeps running while paused. Only an unfinished attempt
        // is stopped.
        if (!vpnConnected) {
            // Stop VPN service
            vpnService.disconnectVpn()
        }
    }

    /**
     * Starts the VPN connection process and handles all the required steps
     */
    override fun connectVpn() {
        // Show VPN connecting progress bar
        view?.showVpnConnecting()

        // If the service already has a setup, the credential and login steps are skipped and the
        // connection is just restarted.
        if (vpnService.isReadyToConnect()) {
            if (Logger.treeCount() > 0) {
                Logger.log(null as Throwable?, "VPN already setup, restart connection")
            }
            vpnSetUp = true

            // Restart VPN service
            vpnService.reconnectVpn()
        } else {
            // Retrieve vpn credentials
            if (Logger.treeCount() > 0) {
                Logger.log(null as Throwable?, "VPN needs login to DrariRo backend")
            }
            // The fetch is triggered first, and its result arrives through vpnCredentials() on the
            // main thread.
            manifestService.refresh()
            val credentials = manifestService.vpnCredentials().observeOn(AndroidSchedulers.mainThread())
            disposables.add(credentials.subscribeBy(
                    onError = this::onVpnCredentialsError,
                    onNext = this::onVpnCredentials
            ))
        }
    }

    /**
     * Error handler for getting account credentials
     *
     * @param e the exception describing the error in getting credentials
     */
    private fun onVpnCredentialsError(e: Throwable) {
        if (Logger.treeCount() > 0) {
            Logger.log(e, "Error getting VPN credentials")
        }
        loginInProgress = false
        view?.showVpnConnectionError()
    }

    /**
     * Handler for VPN credentials being retrieved
     *
     * @param credentials the VPN credentials for connecting to the VPN
     */
    private fun onVpnCredentials(credentials: VpnCredentials) {
        // A login starts only with non-empty credentials and only if no login is already running.
        if (!credentials.isEmpty() && !loginInProgress) {
            loginInProgress = true

            // Login to VPN service from VPN credentials
            vpnService.startLogin()

            val loginState = vpnService.loginState.observeOn(AndroidSchedulers.mainThread())
            disposables.add(loginState.subscribeBy(
                    onError = this::onVpnLoginError,
                    onNext = this::onVpnLogIn
            ))
        } else if (credentials.isEmpty()) {
            if (Logger.treeCount() > 0) {
                Logger.log(null as Throwable?, "VPN Credentials are empty")
            }
            loginInProgress = false
            view?.showVpnConnectionError()
        }
    }

    /**
     * VPN login connection error
     *
     * @param e the exception describing the error
     */
    private fun onVpnLoginError(e: Throwable) {
        if (Logger.treeCount() > 0) {
            Logger.log(e, "Error in VPN login")
        }
        loginInProgress = false
        view?.showVpnConnectionError()
    }

    /**
     * Handle the current login state received from the VPN service
     *
     * @param state the state of the login process received from the VPN service
     */
    private fun onVpnLogIn(state: VpnLoginState) {
        when (state) {
            VpnLoginState.COMPLETED -> {
                // Guards against a repeated COMPLETED emission, so vpnService.connectVpn runs at
                // most once per attempt.
                if (!vpnSetUp) {
                    loginInProgress = false
                    vpnSetUp = true

                    // Start VPN service
                    vpnService.connectVpn()
                }
            }
            VpnLoginState.ERROR -> {
                loginInProgress = false
                vpnSetUp = false
                view?.showVpnConnectionError()
            }
            else -> {
                // Do nothing for now
            }
        }
    }

    /**
     * Connection error from the VPN
     *
     * @param e the exception describing the error
     */
    private fun onVpnConnectionError(e: Throwable) {
        if (Logger.treeCount() > 0) {
            Logger.log(e, "Error connecting to VPN")
        }
        // Any error on the state stream resets every flag, so the next onResume retries from the
        // start.
        loginInProgress = false
        vpnSetUp = false
        vpnConnected = false
        view?.showVpnConnectionError()
    }

    /**
     * Handle the current state of the VPN
     *
     * @param state the current state as returned by the VPN
     */
    private fun onVpnConnectionUpdate(state: State) {
        when (state) {
            State.VPN_CONNECTED -> {
                if (Logger.treeCount() > 0) {
                    Logger.log(null as Throwable?, "VPN State: $state, VPN connected")
                }
                loginInProgress = false
                // Clearing vpnSetUp here keeps onDetach from logging a cancellation.
                vpnSetUp = false
                vpnConnected = true
                view?.showVpnConnected()
            }
            // The error is shown and then the connecting state again, while the state listener
            // stays subscribed for a later update.
            State.VPN_ERROR, State.NO_INTERNET, State.HOTSPOT -> {
                if (Logger.treeCount() > 0) {
                    Logger.log(null as Throwable?, "VPN State: $state, Error connecting to VPN")
                }
                loginInProgress = false
                vpnSetUp = false
                vpnConnected = false
                view?.showVpnConnectionError()
                view?.showVpnConnecting()
            }
            // The VPN permission was not granted. Resetting the flags lets the next onResume run
            // connectVpn again.
            State.VPN_PREPARE_CANCELLED -> {
                if (Logger.treeCount() > 0) {
                    Logger.log(null as Throwable?, "VPN State: $state, VPN permission not granted")
                }
                loginInProgress = false
                vpnSetUp = false
                vpnConnected = false

                view?.showPermissionError()
                view?.showVpnConnecting()
            }
            else -> {
                // Do nothing for now
            }
        }
    }

}
