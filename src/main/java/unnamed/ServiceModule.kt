/*
 * Builds each of the app's services once from the modules passed in, as property initializers.
 * Kotlin runs these from top to bottom, so a service can only take services declared above it.
 * Several objects are held privately under their concrete type and also exposed through an
 * interface, so the same instance backs both a public service and an entry in appStateListeners.
 * ManifestProviderImpl and VpnAccountManager are shared the same way between the account, payment,
 * support and VPN services.
 */
package unnamed

/**
 * The app's services, built once at start from the other modules, in dependency order.
 */
class ServiceModule(appModule: AppModule,
                    analyticsModule: AnalyticsModule,
                    networkModule: NetworkModule,
                    vpnModule: VpnModule,
                    paymentModule: PaymentModule) {
    private val application = appModule.application
    private val analytics = analyticsModule.analytics

    /**
     * Must stay above tabManager and imageDownloadService, which receive it. Declared below them,
     * it would still be uninitialised and they would get null.
     */
    val screenshotCache: ScreenshotCache = ScreenshotCache(application)
    /**
     * Kept under its concrete type so that this one instance is both tabService and the first
     * entry of appStateListeners. pinPreferences and userSession are handled the same way.
     */
    private val tabManager = TabManagerImpl(appModule.preferences, screenshotCache, analytics)
    val tabService: TabManager = tabManager
    private val pinPreferences = PinPreferences(appModule.preferences)
    val lockService: LockService = pinPreferences
    private val userSession = UserSession(appModule.preferences)
    val userSessionService: UserSessionService = userSession
    val contentBlocker: ContentBlocker = ContentBlockerImpl(appModule.resources, appModule.preferences)
    val downloadHandler: DownloadHandler = DownloadManagerHandler(appModule.downloadManager)
    val imageDownloadService: ImageDownloadService = ImageDownloader(application, appModule.resources,
            tabService, screenshotCache, appModule.downloadManager)

    /**
     * The one provider instance is exposed as accountRepository and is also passed into
     * VpnAccountManager, whose instance becomes manifestService. Both therefore work from the same
     * provider.
     */
    private val manifestProvider = ManifestProviderImpl(application, networkModule.okHttpClient, appModule.deviceId)
    private val vpnAccountManager = VpnAccountManager(manifestProvider, networkModule.okHttpClient)
    val manifestService: ManifestService = vpnAccountManager
    val accountRepository: ManifestProvider = manifestProvider
    val accountService: AccountService = AccountServiceImpl(networkModule.accountApi, manifestService, appModule.deviceInfo)
    val paymentService: PaymentService = PaymentServiceImpl(networkModule.paymentApi)
    /**
     * Depends on paymentService and manifestService, which is why it comes after both.
     */
    val cashierService: CashierService = PurchaseManager(appModule.purchasePreferences, paymentModule.cashier,
            paymentService, manifestService, paymentModule.gson, analytics)
    val supportService: SupportService = SupportEmailLauncher(application, appModule.resources, appModule.deviceInfo, manifestService)
    val vpnService: VpnConnectionService = VpnManager(application, vpnModule.drariRo, vpnModule.loginApi, manifestService,
            userSessionService, analytics, appModule.deviceInfo)

    /**
     * Told when the app comes to the foreground or goes to the background (ForegroundTracker).
     */
    val appStateListeners: List<AppStateListener> = listOf(tabManager, pinPreferences, userSession)
}
