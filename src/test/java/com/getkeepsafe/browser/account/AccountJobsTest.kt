/*
 * Runs the account flows end to end against an AccountsServerStub that is started once for the
 * class and published through accounts.url. The flows are sign-up from the welcome screen with its
 * records synced to a local manifest file, a purchase that stays unpaid until the server is
 * flagged paid, email login with code checks, and back navigation between the login steps. await
 * polls a condition while idling the main looper and sleeping, and fails after ten seconds. next
 * uses await to wait for an activity's next started intent and then builds that activity. The
 * server object is shared by all tests, so a test reads its most recent account with last().
 */
package com.getkeepsafe.browser.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.design.widget.TextInputEditText
import android.view.View
import com.getkeepsafe.accounts.AccountsServerStub
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.billing.PaywallActivity
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.cashier.GooglePurchase
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.msgpack.type.ValueFactory
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.AccountManifest
import unnamed.AccountSettingsRecord
import unnamed.DefaultSubscriptions
import unnamed.DeviceInstance
import unnamed.ManifestFileStore
import unnamed.MessagePackCodec
import unnamed.PaywallPresenter
import unnamed.UserSettings

/** The account and subscription jobs from the app's start, against the accounts server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        /**
         * lateinit: it is set in startServer before any test runs, and reading it before then
         * throws.
         */
        lateinit var server: AccountsServerStub

        @BeforeClass @JvmStatic
        fun startServer() {
            server = AccountsServerStub()
            // Set before any activity is built, so the app talks to this server. It is cleared
            // after the class, before the server stops.
            System.setProperty("accounts.url", server.url())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            System.clearProperty("accounts.url")
            server.stop()
        }
    }

    private fun await(what: String, condition: () -> Boolean) {
        // A deadline of 10 000 ms of wall time. Once it passes, the assert fails with the label,
        // for example timed out: code requested.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Each round runs the main-looper work that is due, then sleeps 20 ms so work on other
            // threads can move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Idles until the activity starts the next one, and starts that. */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        // The lambda keeps the intent it takes so it can be used after the wait.
        // nextStartedActivity removes it from the shadow's queue.
        await("${type.simpleName} started") { intent = shadowOf(from).nextStartedActivity; intent != null }
        // Fails if the first started activity is of another type; later started activities are not
        // searched.
        assertEquals(type.name, intent!!.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Extension on Activity: fills the text field and then clicks the given button, the way a user
     * submits a step.
     */
    private fun Activity.type(id: Int, text: String, button: Int) {
        findViewById<TextInputEditText>(id).setText(text)
        findViewById<View>(button).performClick()
    }

    private fun signUp(): PaywallActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.welcome_get_started).performClick()
        // Get started leads to the paywall, and signUp returns that paywall for tests that
        // continue from it.
        return next(welcome, PaywallActivity::class.java)
    }

    /**
     * A getter, so each use reads the current service module rather than one captured when the
     * test object was made.
     */
    private val manifests get() = App.serviceModule.manifestService

    @Test
    fun getStartedSignsUpAndSyncsTheRecords() {
        signUp()
        val account = server.accounts.last()
        // Reads the manifest file the app saved in filesDir back through the same record factory
        // and MessagePack codec, so the test checks what was stored rather than what is in memory.
        val stored = ManifestFileStore(RuntimeEnvironment.getApplication().filesDir, "accountsv2.mpack",
                AccountManifest.recordFactory, MessagePackCodec).load()
        val accountRecord = stored.filterIsInstance<AccountSettingsRecord>().single()
        assertEquals(account.trackingId, accountRecord.trackingId)
        assertTrue(accountRecord.getValues(false)[2L] as Long > 0)
        // The server's keys must include 001 and the stored device record's id, so both records
        // were uploaded.
        assertTrue(account.records.keys.containsAll(listOf("001", stored.filterIsInstance<DeviceInstance>().single().id)))
        assertEquals(account.vpnKey, stored.filterIsInstance<UserSettings>().single().getDefaultVpnKey())
        // The VPN login is the tracking id with @accounts.example appended, and a newly signed-up
        // account is not yet allowed the VPN.
        assertEquals(account.trackingId + "@accounts.example", manifests.vpnCredentials().value!!.login)
        assertEquals(false, manifests.vpnAllowed().value)
    }

    @Test
    fun purchaseEndsUnpaidAndSupportMailsUntilTestCodePaysThenAnAddedEmailSyncs() {
        val paywall = signUp()
        paywall.findViewById<View>(R.id.paywall_subscribe).performClick()
        // Subscribing while the server is unpaid ends in a support dialog, and no receipt reaches
        // the server.
        await("support offered") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(false, manifests.vpnAllowed().value)
        assertTrue(server.receipts.isEmpty())

        ShadowDialog.getLatestDialog().findViewById<View>(R.id.paywall_submit_support).performClick()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from a non-activity context.
        assertTrue(chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("browser-support@mail.example", mail.data!!.schemeSpecificPart)

        // test code only: the stand-in answers paid, and billing hands the paywall's presenter a purchase
        server.paid = true
        // The presenter is built directly on the paywall and handed a GooglePurchase in place of a
        // billing callback. With the server now paid, this leads on to the add-email screen.
        PaywallPresenter(paywall).onPurchaseCompleted(
                GooglePurchase(DefaultSubscriptions.yearly.product, "order-1", "receipt-1"))
        val addEmail = next(paywall, AddEmailActivity::class.java)
        // Exactly one receipt is recorded, in quoted form, and the VPN is now allowed.
        assertEquals(listOf("\"receipt-1\""), server.receipts)
        assertEquals(true, manifests.vpnAllowed().value)

        addEmail.type(R.id.add_email_email, "new@example.com", R.id.add_email_email_submit)
        val manifest = manifests.accountManifest()
        // Waits until exactly one email record exists with a non-zero value under key 2. Through
        // singleOrNull and ?: 0L, no record, two records or a missing value all count as not
        // synced yet.
        await("email synced") { manifest.getEmailRecords().singleOrNull()?.getValues(false)?.get(2L) ?: 0L != 0L }
        assertEquals("new@example.com", manifest.getEmailRecords().single().email)
        val address = ValueFactory.createRawValue("new@example.com")
        // On the server, some record of the latest account must hold the address under key 10 as a
        // MessagePack raw value.
        assertTrue(server.accounts.last().records.values.any { it[10L] == address })
    }

    @Test
    fun loginRefusesAMalformedEmailAndAWrongCodeThenLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val res = login.resources
        login.type(R.id.login_email, "not-an-email", R.id.login_email_submit)
        assertEquals(res.getString(R.string.account_error_email), ShadowToast.getTextOfLatestToast())

        login.type(R.id.login_email, "user@example.com", R.id.login_email_submit)
        await("code requested") { login.findViewById<View>(R.id.login_code_container).visibility == View.VISIBLE }
        val code = server.codeFor("user@example.com")
        // The wrong code is the real one plus one, modulo a million, padded to six digits, so it
        // differs from the real code. For example, 999999 becomes 000000.
        login.type(R.id.login_code, "%06d".format((code.toInt() + 1) % 1_000_000), R.id.login_code_submit)
        await("code refused") { ShadowToast.getTextOfLatestToast() == res.getString(R.string.account_error_code_invalid) }
        // A refused code leaves the account unverified.
        assertFalse(App.serviceModule.accountService.isVerified())

        login.type(R.id.login_code, code, R.id.login_code_submit)
        next(login, PaywallActivity::class.java)
        assertTrue(App.serviceModule.accountService.isVerified())
        // A completed login leaves VPN credentials with a non-empty password.
        assertNotEquals("", manifests.vpnCredentials().value!!.password)
    }

    @Test
    fun backFromTheCodeStepShowsTheEmailStepThenLeaves() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.login_email, "back@example.com", R.id.login_email_submit)
        await("code requested") { login.findViewById<View>(R.id.login_code_container).visibility == View.VISIBLE }

        // The first back press returns from the code step to the email step without finishing. The
        // second press finishes the activity.
        login.onBackPressed()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.login_email_container).visibility)
        assertFalse(login.isFinishing)
        login.onBackPressed()
        assertTrue(login.isFinishing)
    }
}
