/*
 * Exposes the account manifest and BehaviorSubjects of VPN and user state, each handing new
 * subscribers its latest value; refresh and reapplyRecords return nothing.
 */
package unnamed

import com.getkeepsafe.browser.account.network.UserDetails
import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.account.service.VpnSubscriptionState
import io.reactivex.subjects.BehaviorSubject

interface ManifestService {
	fun vpnSubscriptionState(): BehaviorSubject<VpnSubscriptionState>
	fun vpnAllowed(): BehaviorSubject<Boolean>
	fun vpnCredentials(): BehaviorSubject<VpnCredentials>
	fun userDetails(): BehaviorSubject<UserDetails>
	fun accountManifest(): AccountManifest
	fun reapplyRecords()
	fun refresh()
}
