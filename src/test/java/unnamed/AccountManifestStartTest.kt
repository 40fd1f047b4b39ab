/*
 * Robolectric tests that start `ManifestProviderImpl` and `VpnAccountManager` on the app's files
 * directory and check the account state they produce. `start` starts the provider with device id
 * "device-1", builds the service on top of it, takes its manifest and idles the main looper so
 * posted work ends before any assertion. On empty storage the service must report default values,
 * and an "accountsv2.mpack" file must appear holding exactly one unsynced record that matches the
 * local state, one device instance and one settings record. A stored record that lacks its type
 * must also fall back to the defaults.
 */
package unnamed

import android.app.Application
import android.os.Looper
import com.getkeepsafe.browser.account.service.VpnSubscriptionState
import com.getkeepsafe.core.jvm.manifests.account.v2.models.AccountStatus
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountManifestStartTest {
    @Test
    fun startOnEmptyStorageGivesDefaultsAndWritesTheRecordFile() {
        val app = RuntimeEnvironment.getApplication()
        // Destructures the `Triple` from `start` into provider, service and manifest.
        val (provider, service, manifest) = start(app)

        assertEquals(false, service.vpnAllowed().value)
        assertEquals(VpnSubscriptionState.NO_SUBSCRIPTION, service.vpnSubscriptionState().value)
        assertTrue(service.vpnCredentials().value!!.isEmpty())
        assertEquals(AccountStatus.BASIC, service.userDetails().value!!.rawAccountStatus)
        assertFalse(manifest.localAccountState.isVerified())
        // every caller works on the one manifest
        assertSame(manifest, provider.manifest().blockingGet())

        // Reads the file back with the same name, record factory and codec, so what was written
        // can be checked record by record.
        val stored = ManifestFileStore(app.filesDir, "accountsv2.mpack", AccountManifest.recordFactory, MessagePackCodec).load()
        // `single` fails if there is no such record or more than one.
        val unsynced = stored.filterIsInstance<UnsyncedRecord>().single()
        assertEquals(manifest.localAccountState.applicationId, unsynced.applicationId)
        assertEquals(manifest.localAccountState.publicKey, unsynced.publicKey)
        val device = stored.filterIsInstance<DeviceInstance>().single()
        // The device id is the one `start` passed to the provider.
        assertEquals("device-1", device.deviceId)
        assertEquals(10403, device.buildNumber)
        assertEquals(1, stored.filterIsInstance<AccountSettingsRecord>().size)
    }

    @Test
    fun startOnAStoredRecordWithoutItsTypeGivesDefaults() {
        val app = RuntimeEnvironment.getApplication()
        // The file is written before `start`, so the provider finds it at startup. It holds one
        // map with only the entry 1 to "x".
        File(app.filesDir, "accountsv2.mpack").outputStream().use {
            MessagePackCodec.writeTo(listOf(mapOf(1L to "x")), it)
        }
        val (_, service, manifest) = start(app)

        assertEquals(false, service.vpnAllowed().value)
        assertFalse(manifest.localAccountState.isVerified())
    }

    /** Starts the manifest provider and the account service on the app's files. */
    private fun start(app: Application): Triple<ManifestProviderImpl, VpnAccountManager, AccountManifest> {
        // "device-1" becomes the device id stored in the record file.
        val provider = ManifestProviderImpl(app, OkHttpClient(), "device-1")
        provider.start()
        val service = VpnAccountManager(provider, OkHttpClient())
        val manifest = service.accountManifest()
        // Runs main-looper work the provider or service posted, so values and the record file
        // exist before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
        return Triple(provider, service, manifest)
    }
}
