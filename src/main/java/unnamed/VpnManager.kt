/*
 * Connects the app to the drariRo VPN engine and publishes login, VPN and network state as
 * BehaviorSubjects that callers observe. Login runs in two phases: credentials come from
 * manifestService on an io thread, then vpnLoginObservable logs in with them, with results
 * delivered on the main thread. VPN state reports from drariRo go through onVpnStateChanged, which
 * keeps the previous and current state and sends analytics events. Network callbacks update the
 * network subject, and its latest value is attached to analytics events as "medium". The
 * credential phase uses an RxJava 2 Disposable; the login phase uses an RxJava 1 Subscription.
 */
package unnamed

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.amplitude.api.DeviceInfo
import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.vpn.service.NetworkType
import com.getkeepsafe.browser.vpn.service.VpnLoginState
import com.getkeepsafe.browser.vpn.service.VpnPrompt
import com.github.ajalt.timberkt.Timber.d
import com.github.ajalt.timberkt.Timber.e
import com.drariro.sdk.DrariRoState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import rx.Subscription

class VpnManager(
        private val application: Application,
        private val drariRo: DrariRoManager,
        private val vpnLoginObservable: LoginApi,
        private val manifestService: ManifestService,
        private val userSessionService: UserSessionService,
        private val analytics: Analytics,
        private val deviceInfo: DeviceInfo
) : VpnStateListener, VpnConnectionService {
    /**
     * BehaviorSubjects replay their latest value to new subscribers, so NOT_STARTED,
     * VPN_DISCONNECTED and NONE are what subscribers see before any event.
     */
    private val loginStateSubject = BehaviorSubject.createDefault(VpnLoginState.NOT_STARTED)
    private val vpnStateSubject = BehaviorSubject.createDefault(DrariRoState.State.VPN_DISCONNECTED)
    private val networkTypeSubject = BehaviorSubject.createDefault(NetworkType.NONE)

    /**
     * Together with credentialDisposable, this tells startLogin whether a login is still running;
     * each handle is set to null when its phase ends.
     */
    private var loginSubscription: Subscription? = null
    private var credentialDisposable: Disposable? = null

    /**
     * These two fields track only states reported by drariRo; values pushed straight into
     * vpnStateSubject by connect, disconnect or login errors do not change them.
     */
    private var currentVpnState = DrariRoState.State.VPN_DISCONNECTED
    private var previousVpnState = DrariRoState.State.VPN_DISCONNECTED

    /**
     * Set on VPN_CONNECTING and read on VPN_CONNECTED: a start at 10,000 ms and a connect at
     * 13,500 ms give 3,500 ms, which toSeconds truncates to 3.
     */
    private var connectStartTime = 0L

    init {
        ApiClient.setDebugLogging(false)

        // drariRo state reports go to onVpnStateChanged; the network listener receives the
        // onConnecting, onConnected and onDisconnected callbacks below.
        drariRo.addStateListener(this::onVpnStateChanged)
        drariRo.network().addListener(this)
    }

    /**
     * The subjects are exposed directly, so callers can both observe them and push values into
     * them.
     */
    override val loginState: BehaviorSubject<VpnLoginState>
        get() = loginStateSubject

    override val vpnState: BehaviorSubject<DrariRoState.State>
        get() = vpnStateSubject

    override val networkState: BehaviorSubject<NetworkType>
        get() = networkTypeSubject

    private fun onVpnStateChanged(state: DrariRoState) {
        d { "VPN State Changed: ${state.type.name}" }

        // Repeated states are dropped, except VPN_PREPARE_CANCELLED, which passes every time so
        // each permission denial is tracked and emitted again.
        if (state.type == DrariRoState.State.VPN_PREPARE_CANCELLED || currentVpnState != state.type) {
            previousVpnState = currentVpnState
            currentVpnState = state.type
            vpnState.onNext(currentVpnState)

            when (state.type) {
                DrariRoState.State.VPN_PREPARE_SUCCESS -> {
                    analytics.trackEvent("VPN_PERMISSION_ACCEPTED")
                }
                DrariRoState.State.VPN_PREPARE_CANCELLED -> {
                    analytics.trackEvent("VPN_PERMISSION_DENIED")
                }
                DrariRoState.State.VPN_CONNECTING -> {
                    connectStartTime = System.currentTimeMillis()
                    // A connect that follows VPN_PAUSED is counted as automatic; any other
                    // previous state counts as manual.
                    when (previousVpnState) {
                        DrariRoState.State.VPN_PAUSED -> analytics.trackEvent("VPN_CONNECTION_INIT", "trigger" to "auto")
                        else -> analytics.trackEvent("VPN_CONNECTION_INIT", "trigger" to "manual")
                    }
                }
                DrariRoState.State.VPN_CONNECTED -> {
                    val latency = System.currentTimeMillis() - connectStartTime
                    val type = networkState.value
                    analytics.trackEvent(
                            "VPN_CONNECTION_SUCCESS",
                            "latency" to TimeUnit.MILLISECONDS.toSeconds(latency),
                            "medium" to type?.name,
                            "region" to deviceInfo.country
                    )
                }
                DrariRoState.State.VPN_ERROR -> {
                    // The error enum's ordinal is used as the code, or -1 when the state has no
                    // error code.
                    val errorCode = state.errorCode?.ordinal ?: -1
                    // Losing an established connection is tracked as LOST; failing before reaching
                    // VPN_CONNECTED is tracked as ERROR. The NO_INTERNET and HOTSPOT branches
                    // below follow the same rule, with the fixed codes -1 and -2.
                    if (previousVpnState == DrariRoState.State.VPN_CONNECTED) {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_LOST",
                                "error-code" to errorCode,
                                "error-text" to state.errorDesc,
                                "medium" to type?.name
                        )
                    } else {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_ERROR",
                                "error-code" to errorCode,
                                "error-text" to state.errorDesc,
                                "medium" to type?.name
                        )
                    }
                }
                DrariRoState.State.NO_INTERNET -> {
                    if (previousVpnState == DrariRoState.State.VPN_CONNECTED) {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_LOST",
                                "error-code" to -1,
                                "error-text" to "No internet connection",
                                "medium" to type?.name)
                    } else {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_ERROR",
                                "error-code" to -1,
                                "error-text" to "No internet connection",
                                "medium" to type?.name)
                    }
                }
                DrariRoState.State.HOTSPOT -> {
                    if (previousVpnState == DrariRoState.State.VPN_CONNECTED) {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_LOST",
                                "error-code" to -2,
                                "error-text" to "Hotspot connection detected",
                                "medium" to type?.name)
                    } else {
                        val type = networkState.value
                        analytics.trackEvent(
                                "VPN_CONNECTION_ERROR",
                                "error-code" to -2,
                                "error-text" to "Hotspot connection detected",
                                "medium" to type?.name)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * The snackbar group is checked first, then the HTTP group; any other group gets FYI.
     */
    override fun getVpnPrompt(): VpnPrompt {
        return when {
            userSessionService.isSnackbarPromptGroup -> VpnPrompt.SNACKBAR
            userSessionService.isHttpPromptGroup -> VpnPrompt.HTTP
            else -> VpnPrompt.FYI
        }
    }

    override fun isReadyToConnect(): Boolean {
        // A null or empty deviceId fails the check even when the user is logged in and drariRo is
        // running.
        return drariRo.user().isLoggedIn
                && !drariRo.user().deviceId.isNullOrEmpty()
                && drariRo.isRunning()
    }

    // Login
    override fun startLogin() {
        // Skip when a login is still running
        if ((loginSubscription?.isUnsubscribed ?: true) && (credentialDisposable?.isDisposed ?: true)) {
            // Reached only when neither phase is active, and a null handle counts as finished;
            // otherwise the call does nothing, and the login state is left unchanged.
            loginState.onNext(VpnLoginState.IN_PROGRESS)
            // Each credential emission starts a separate login in onVpnCredential.
            credentialDisposable = manifestService.vpnCredentials()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = this::onVpnCredentialError,
                            onNext = this::onVpnCredential)
        }
    }

    private fun onVpnCredentialError(throwable: Throwable) {
        e(throwable) { "Error getting VPN credentials from Manifest." }
        // A failed fetch resets the state to NOT_STARTED rather than ERROR, and leaves the
        // disposable disposed, so startLogin can run again.
        loginState.onNext(VpnLoginState.NOT_STARTED)
    }

    private fun onVpnCredential(credentials: VpnCredentials) {
        d { "VPN Credentials: ${credentials.login}" }
        // Clearing this ends the fetch phase; from here on, loginSubscription alone keeps
        // startLogin from starting a second login.
        credentialDisposable = null

        val observable = vpnLoginObservable
                .login(credentials.login, credentials.password)
                .timeout(60, TimeUnit.SECONDS)
                .observeOn(rx.schedulers.Schedulers.from { AndroidSchedulers.mainThread().scheduleDirect(it) })

        loginSubscription = observable
                .subscribe(
                        this::onVpnLogin,
                        this::onVpnLoginError,
                        this::onVpnLoginComplete)

        analytics.trackEvent("SE_LOGIN_START")
    }

    private fun onVpnLogin(loginProgress: String) {
        d { "VPN login update state: $loginProgress" }

        // Every progress message emits IN_PROGRESS again; BehaviorSubject does not skip repeated
        // values.
        loginState.onNext(VpnLoginState.IN_PROGRESS)

        analytics.trackEvent("SE_LOGIN_STEP", "message" to loginProgress)
    }

    private fun onVpnLoginError(throwable: Throwable) {
        e(throwable) { "Error in VPN login" }

        // The VPN state is forced to disconnected without updating currentVpnState.
        vpnState.onNext(DrariRoState.State.VPN_DISCONNECTED)
        loginState.onNext(VpnLoginState.ERROR)

        // Setting the handle to null is what lets startLogin run again, because a null handle
        // counts as finished.
        loginSubscription?.unsubscribe()
        loginSubscription = null

        // Timeouts get their own event and carry no message or stack trace.
        when (throwable) {
            is TimeoutException -> analytics.trackEvent("SE_LOGIN_TIMEOUT")
            else -> analytics.trackEvent(
                    "SE_LOGIN_ERROR",
                    "message" to throwable.message,
                    "stacktrace" to Log.getStackTraceString(throwable))
        }
    }

    private fun onVpnLoginComplete() {
        d { "VPN login completed" }

        loginState.onNext(VpnLoginState.COMPLETED)
        loginSubscription?.unsubscribe()
        loginSubscription = null

        analytics.trackEvent("SE_LOGIN_SUCCESS")
    }

    // VPN connection and network management
    override fun connectVpn() {
        d { "Starting VPN connection" }
        // Connectivity is checked at call time. When offline, INIT and then ERROR (code -1) are
        // tracked, and disconnectVpn pushes VPN_DISCONNECTED before NO_INTERNET is pushed.
        // Subscribers therefore see both values, and NO_INTERNET stays as the latest.
        when (drariRo.network().isConnectedNow) {
            true -> drariRo.connect()
            else -> {
                analytics.trackEvent("VPN_CONNECTION_INIT")
                val type = networkState.value
                analytics.trackEvent(
                        "VPN_CONNECTION_ERROR",
                        "error-code" to -1,
                        "error-text" to "No internet connection",
                        "medium" to type?.name)
                disconnectVpn()
                vpnState.onNext(DrariRoState.State.NO_INTERNET)
            }
        }
    }

    override fun reconnectVpn() {
        d { "Restarting VPN connection" }
        when (drariRo.network().isConnectedNow) {
            // When online, a reconnect calls drariRo.pause() rather than connect().
            true -> drariRo.pause()
            else -> {
                // The offline path is identical to connectVpn's.
                analytics.trackEvent("VPN_CONNECTION_INIT")
                val type = networkState.value
                analytics.trackEvent(
                        "VPN_CONNECTION_ERROR",
                        "error-code" to -1,
                        "error-text" to "No internet connection",
                        "medium" to type?.name)
                disconnectVpn()
                vpnState.onNext(DrariRoState.State.NO_INTERNET)
            }
        }
    }

    override fun disconnectVpn() {
        d { "Stopping VPN connection" }

        // The subject is updated before drariRo is told to disconnect, so observers see the change
        // whether or not drariRo reports it later.
        vpnState.onNext(DrariRoState.State.VPN_DISCONNECTED)
        drariRo.disconnect()
    }

    override fun onConnecting() {
        // This is the only callback that sets a real network type; onConnected and onDisconnected
        // both set NONE.
        val type = getNetworkType(application.connectivityManager.activeNetworkInfo)

        d { "Network: ${type.name}, with internet" }
        networkState.onNext(type)
    }

    override fun onConnected() {
        d { "Network: ${NetworkType.NONE.name}, no internet" }
        networkState.onNext(NetworkType.NONE)
    }

    override fun onDisconnected() {
        d { "Network: ${NetworkType.NONE.name}, no internet" }
        networkState.onNext(NetworkType.NONE)
    }

    /**
     * A null NetworkInfo maps to OTHER, not NONE. NONE is only set by onConnected and
     * onDisconnected.
     */
    private fun getNetworkType(info: NetworkInfo?): NetworkType {
        // TYPE_MOBILE_DUN maps to MOBILE and TYPE_WIMAX to WIFI; a type outside both arrays, such
        // as ethernet, maps to OTHER.
        val type = info?.type
        return when {
            type in arrayOf(ConnectivityManager.TYPE_MOBILE,
                    ConnectivityManager.TYPE_MOBILE_DUN) -> NetworkType.MOBILE
            type in arrayOf(ConnectivityManager.TYPE_WIFI,
                    ConnectivityManager.TYPE_WIMAX) -> NetworkType.WIFI
            else -> NetworkType.OTHER
        }
    }
}
