/*
 * Checks how VpnAccountManager turns the account record's status, the expiration in field 22 and
 * the pending-premium flag into vpnAllowed and vpnSubscriptionState. The test changes the record
 * in place and reads both values straight after each change, with no scheduler to advance between
 * them.
 */
package unnamed

import android.app.Application
import com.getkeepsafe.browser.account.service.VpnSubscriptionState
import com.getkeepsafe.browser.account.service.VpnSubscriptionState.EXPIRED_SUBSCRIPTION
import com.getkeepsafe.browser.account.service.VpnSubscriptionState.NO_SUBSCRIPTION
import com.getkeepsafe.browser.account.service.VpnSubscriptionState.VALID_SUBSCRIPTION
import com.getkeepsafe.core.jvm.manifests.account.v2.models.AccountStatus
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnEntitlementTest {
    @After
    fun resetRx() {
        // Puts back the default schedulers so the handlers set in the test do not reach later
        // tests.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    @Test
    fun vpnAllowedForPaidTrialAndPendingOnly() {
        // the manifest loads at construction, and record changes reach VpnAccountManager on the
        // thread that makes them
        val computation = TestScheduler()
        // Computation work waits for triggerActions, while io and main-thread work runs at once.
        RxJavaPlugins.setComputationSchedulerHandler { computation }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        val service = VpnAccountManager(
            ManifestProviderImpl(RuntimeEnvironment.getApplication(), OkHttpClient(), "d"), OkHttpClient())
        val record = service.accountManifest().accountRecord
        computation.triggerActions()
        // Seconds since the epoch, matching field 22; 86400 is one day, so now - 86400 expired
        // yesterday.
        val now = System.currentTimeMillis() / 1000

        fun check(status: AccountStatus, expiration: Long, allowed: Boolean, state: VpnSubscriptionState) {
            record.accountStatus = status
            record.applyValues(mapOf(22L to expiration))
            // The message names the status and expiration of the failing row.
            assertEquals("$status $expiration", allowed, service.vpnAllowed().value)
            assertEquals("$status $expiration", state, service.vpnSubscriptionState().value)
        }
        check(AccountStatus.PREMIUM, 0L, true, VALID_SUBSCRIPTION)
        check(AccountStatus.BASIC, 0L, false, NO_SUBSCRIPTION)
        check(AccountStatus.PREMIUM, now + 3 * 86400, true, VALID_SUBSCRIPTION)
        check(AccountStatus.PREMIUM, now - 86400, false, NO_SUBSCRIPTION)
        // An expired date with PREMIUM yields NO_SUBSCRIPTION, while with BASIC it yields
        // EXPIRED_SUBSCRIPTION.
        check(AccountStatus.BASIC, now - 86400, false, EXPIRED_SUBSCRIPTION)
        check(AccountStatus.SHARED_PREMIUM, 0L, false, NO_SUBSCRIPTION)

        // Set after the SHARED_PREMIUM row, so pending premium alone turns access on.
        record.setPremiumPending(true)
        assertEquals(true, service.vpnAllowed().value)
        assertEquals(VALID_SUBSCRIPTION, service.vpnSubscriptionState().value)
    }
}
