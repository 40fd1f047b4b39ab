/*
 * Tests that `AccountServiceImpl.login` marks the account verified only after a successful answer.
 * The `AccountApi` here answers `login` with whatever `loginAnswer` holds when it is called, so
 * one test can switch from failure to success. Signup and access requests throw, because the login
 * path is not expected to use them. A 400 answer must come back as an `ApiException` value and
 * leave the account unverified. A success must yield null, mark the account verified and store the
 * tracking id in the account manifest.
 */
package unnamed

import android.app.Application
import com.amplitude.api.DeviceInfo
import com.getkeepsafe.browser.account.network.LoginResponse
import com.getkeepsafe.browser.account.network.SignupResponse
import com.getkeepsafe.browser.common.network.ApiException
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountServiceImplTest {
    /**
     * Starts as a 400 error, so the first login fails.
     */
    private var loginAnswer: Response<LoginResponse> =
        Response.error(400, ResponseBody.create(MediaType.parse("text/plain"), "bad code"))

    private val api = object : AccountApi {
        override fun signup(app: String, publicKey: String, deviceId: String, email: String, bundleId: String,
                            description: String, lang: String, force: Boolean?, countryCode: String, os: String,
                            apptype: Int): Observable<Response<SignupResponse>> = throw UnsupportedOperationException()
        override fun requestAccess(applicationId: String, publicKey: String, deviceId: String, email: String,
                                   bundleId: String, description: String, deviceLanguage: String, os: String,
                                   apptype: Int): Observable<Response<Void>> = throw UnsupportedOperationException()
        // `Observable.just` wraps the answer held at call time, so reassigning `loginAnswer` only
        // changes later logins.
        override fun login(applicationId: String, code: String, apptype: Int) = Observable.just(loginAnswer)
    }

    @Test
    fun loginSignsInOnlyOnSuccess() {
        val app = RuntimeEnvironment.getApplication()
        // The service writes into this manager's manifest, which the final assertion reads back.
        val manifests = VpnAccountManager(ManifestProviderImpl(app, OkHttpClient(), "d"), OkHttpClient())
        val service = AccountServiceImpl(api, manifests, DeviceInfo(app))

        // A failed login is returned as the value, not thrown, so the result is cast to reach its
        // status code.
        val error = service.login("123456").blockingGet()
        assertEquals(400, (error as ApiException).statusCode)
        assertFalse(service.isVerified())

        // The second argument, "tid", is the tracking id the last assertion expects in the
        // manifest.
        loginAnswer = Response.success(LoginResponse("token", "tid", 0, null, null))
        // A successful login yields null.
        assertNull(service.login("123456").blockingGet())
        assertTrue(service.isVerified())
        assertEquals("tid", manifests.accountManifest().localAccountState.trackingId)
    }
}
