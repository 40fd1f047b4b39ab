package unnamed

import com.drariro.sdk.DrariRoState
import com.getkeepsafe.browser.vpn.service.NetworkType
import com.getkeepsafe.browser.vpn.service.VpnLoginState
import com.getkeepsafe.browser.vpn.service.VpnPrompt
import io.reactivex.subjects.BehaviorSubject

/**
 * The app's VPN service (VpnManager): login, connection and network state as BehaviorSubjects,
 * which give a new subscriber the current value at once.
 */
interface VpnConnectionService {
    val loginState: BehaviorSubject<VpnLoginState>
    val vpnState: BehaviorSubject<DrariRoState.State>
    val networkState: BehaviorSubject<NetworkType>

    fun getVpnPrompt(): VpnPrompt
    fun isReadyToConnect(): Boolean
    fun startLogin()
    fun connectVpn()
    fun reconnectVpn()
    fun disconnectVpn()
}
