/*
 * Keeps four BehaviorSubjects in step with an account manifest: VPN subscription state, whether
 * VPN is allowed, connection credentials and user details. The manifest is loaded once on an IO
 * thread at construction. When it arrives, every record is applied; records added or modified
 * later are applied as they stream in, and the whole record set is applied again every four hours.
 * Each applied record updates the shared credentials and userDetails objects in place. The
 * credentials subject is then switched between that shared instance and an empty one, depending on
 * whether the local account is verified and both login and password are set. Publishing the shared
 * credentials triggers refresh, which opens a sync web socket once and syncs the manifest.
 */
package unnamed

import com.getkeepsafe.browser.account.network.UserDetails
import com.getkeepsafe.browser.account.network.VpnCredentials
import com.getkeepsafe.browser.account.service.VpnSubscriptionState
import com.getkeepsafe.core.jvm.manifests.account.v2.records.EmailRecord
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import timber.log.Timber
import java.util.concurrent.TimeUnit

class VpnAccountManager(private val manifestApi: ManifestProvider,
                        private val okHttpClient: OkHttpClient) : ManifestService {
  /**
   * Null until the initial manifest load succeeds; until then reapplyRecords and refresh do
   * nothing, and the login check reads as logged out.
   */
  private var manifest: AccountManifest? = null
  /**
   * Opened by the first refresh that runs after the manifest is set, and reused afterwards.
   */
  private var webSocket: WebSocket? = null

  /**
   * Filled in place by applyRecord, and these same objects are pushed through the subjects, so
   * subscribers hold references whose fields later records keep changing.
   */
  private val credentials = VpnCredentials()
  private val userDetails = UserDetails()

  private val subscriptionStateSubject = BehaviorSubject.createDefault(VpnSubscriptionState.NO_SUBSCRIPTION)!!
  private val vpnAllowedSubject = BehaviorSubject.createDefault(false)!!
  /**
   * Starts as a separate empty instance, so the identity checks in applyRecord see the shared
   * credentials as not yet published.
   */
  private val credentialsSubject = BehaviorSubject.createDefault(VpnCredentials())!!
  private val userDetailsSubject = BehaviorSubject.createDefault(UserDetails())!!

  init {
    manifestApi.manifest()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(onSuccess = this::onManifestInitialized, onError = this::onError)
  }

  override fun vpnSubscriptionState(): BehaviorSubject<VpnSubscriptionState> = subscriptionStateSubject

  override fun vpnAllowed(): BehaviorSubject<Boolean> = vpnAllowedSubject

  override fun vpnCredentials(): BehaviorSubject<VpnCredentials> = credentialsSubject

  override fun userDetails(): BehaviorSubject<UserDetails> = userDetailsSubject

  private fun onManifestInitialized(accountManifest: AccountManifest) {
    if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "Manifest initialized")

    manifest = accountManifest

    // Records are applied with notify on, then userDetails is pushed once more so subscribers get
    // it even when no record emitted it.
    applyAllRecords(accountManifest)
    this.userDetailsSubject.onNext(userDetails)

    // Incremental changes go through extractRecordChanges, which applies them without emitting
    // userDetails.
    accountManifest.observeAdded()
        .subscribeOn(Schedulers.computation())
        .subscribeBy(onNext = this::extractRecordChanges, onError = this::onError)

    accountManifest.observeModified()
        .map { it.record }
        .subscribeOn(Schedulers.computation())
        .subscribeBy(onNext = this::extractRecordChanges, onError = this::onError)

    // Every four hours, all records are applied again on the computation scheduler.
    Observable.interval(4, TimeUnit.HOURS)
        .observeOn(Schedulers.computation())
        .subscribe({
          applyAllRecords(accountManifest)
        })
  }

  private fun applyAllRecords(accountManifest: AccountManifest) {
    // blockingGet makes the current thread wait for the whole list, then records are applied in
    // list order.
    accountManifest.allRecords.toList().blockingGet().apply {
      for (record in this) {
        applyRecord(record, notify = true)
      }
    }
  }

  private fun extractRecordChanges(record: Record) { applyRecord(record, notify = false) }

  @Suppress("DEPRECATION")
  private fun applyRecord(record: Record, notify: Boolean) {
    when (record) {
      is AccountSettingsRecord -> {
        // A nonzero expiration time marks a trial; days left falls back to 0 when the record
        // returns none.
        val premiumTrial = record.premiumExpirationSeconds > 0L
        val premiumTrialDays = record.getDaysUntilPremiumExpiration()?.toInt() ?: 0

        val isPremium = record.accountStatus.isPaidStatus()
        // Example: PREMIUM with an expiration and 5 days left gives true; PREMIUM with an
        // expiration and 0 days left gives true only with a pending payment; PREMIUM with no
        // expiration gives true; BASIC gives true only with a pending payment.
        val completeVpnEnabled = (isPremium && premiumTrial && premiumTrialDays > 0)
            || record.hasPendingPayment
            || (!premiumTrial && isPremium)

        userDetails.rawAccountStatus = record.accountStatus
        userDetails.hasTrial = premiumTrial
        userDetails.trialDaysLeft = premiumTrialDays
        // Seconds become milliseconds, so 90 becomes 90000.
        userDetails.complementaryExpirationTime = record.premiumExpirationSeconds * 1000

        // VALID takes precedence over EXPIRED. EXPIRED needs a status that isPaid rejects plus an
        // expiration time; every other case is NO_SUBSCRIPTION.
        val subscriptionState = when {
          completeVpnEnabled -> VpnSubscriptionState.VALID_SUBSCRIPTION
          !record.accountStatus.isPaid() && record.premiumExpirationSeconds != 0L -> VpnSubscriptionState.EXPIRED_SUBSCRIPTION
          else -> VpnSubscriptionState.NO_SUBSCRIPTION
        }

        // Subjects are fed only on change, so applying the same records again does not notify
        // subscribers a second time.
        if (subscriptionStateSubject.value != subscriptionState) {
          if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "VPN Subscription: ${subscriptionState.name}")
          subscriptionStateSubject.onNext(subscriptionState)
        }

        if (vpnAllowedSubject.value != completeVpnEnabled) {
          if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "Account VPN allowed: $completeVpnEnabled")
          vpnAllowedSubject.onNext(completeVpnEnabled)
        }

        if (subscriptionStateSubject.value != subscriptionState) {
          if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "VPN subscription state: $subscriptionState")
          subscriptionStateSubject.onNext(subscriptionState)
        }

        // An empty trackingId leaves the previous login and trackingId in place.
        if (record.trackingId.isNotEmpty()) {
          credentials.login = "${record.trackingId}@accounts.example"
          userDetails.trackingId = record.trackingId
        }

        if (notify) userDetailsSubject.onNext(userDetails)
      }

      is UserSettings -> credentials.password = record.getDefaultVpnKey() ?: ""

      is EmailRecord -> {
        // Only the primary address is stored; other email records change nothing.
        if (record.isPrimary) {
          record.status // read but not used
          userDetails.primaryEmail = record.email
          if (notify) userDetailsSubject.onNext(userDetails)
        }
      }
    }

    // Runs after every record, including types not matched above, so credential publishing always
    // reflects the latest login state.
    val loggedIn = manifest?.localAccountState?.isVerified() ?: false
    val hasCredentials = loggedIn
        && credentials.login.isNotEmpty()
        && credentials.password.isNotEmpty()

    // Identity comparison. Usable shared credentials are published once, followed by a refresh;
    // later field changes are not emitted again. When they stop being usable, an empty instance
    // replaces them.
    if (credentialsSubject.value !== credentials
        && hasCredentials) {
      if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "Have credentials for VPN connection")
      credentialsSubject.onNext(credentials)
      refresh()
    } else if (!hasCredentials && credentialsSubject.value === credentials) {
      if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "No credentials for VPN connection")
      credentialsSubject.onNext(VpnCredentials())
    }
  }

  private fun onError(e: Throwable) {
    if (Timber.treeCount() > 0) Timber.e(e, "Error in account manifest operation!!!")
  }

  /**
   * Calls the provider again and blocks until it returns, without using the cached manifest field.
   */
  override fun accountManifest(): AccountManifest = manifestApi.manifest().blockingGet()

  /**
   * Does nothing until the initial load has stored the manifest.
   */
  override fun reapplyRecords() {
    manifest?.apply {
      applyAllRecords(this)
    }
  }

  override fun refresh() {
    if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "Syncing manifest for account changes")

    manifest?.apply {
      // The socket is opened at most once, and its listener syncs the manifest whenever a packet
      // with opcode 3 arrives.
      webSocket = webSocket ?: openWebSocket(
          okHttpClient, createCredentials(), object : SyncWebSocketListener() {
        override fun onPacket(opcode: Long, bytes: String?) {
          if (Timber.treeCount() > 0) Timber.d(null as Throwable?, "Web socket syncing manifest")
          if (opcode == 3L) {
            sync()
          }
        }
      })

      // Syncs right away on every refresh, whether or not the socket was just opened.
      sync()
    }
  }
}
