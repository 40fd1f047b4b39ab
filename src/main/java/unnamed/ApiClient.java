/*
 * Posts JSON requests to the API over OkHttp and turns each reply into a vector of ErrorStatus
 * values. The static initialize call sets the default host, key provider, client type, root key
 * name and certificate store in static fields that every instance and AsyncApi share. The first
 * constructed instance then builds the shared DomainResolver and OkHttpClient. sendRequest checks
 * the key, the network and any pending unblock; performHttpRequest posts with one retry on a
 * rebuilt client; parseResponse reads return_code and data. After requestUnblocking, the next
 * request takes a new activeHost from the DomainResolver and rebuilds the client.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.JsonReader;

import com.drariro.sdk.api.DrariRoConfiguration;
import com.drariro.sdk.dns.DNSRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CacheControl;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The synchronous API client.
 */
public class ApiClient
{
    /**
     * Read by the log helpers and most error paths, and by initHttpClient when it decides on the
     * logging interceptor; false until setDebugLogging is called.
     */
    protected static boolean debugLogging = false;
    /**
     * Host picked by initialize from the staging config or from preferences; refreshClient moves
     * activeHost to it when the two differ.
     */
    protected static ApiHost currentHost;
    protected Context appContext;
    protected static ApiKeyProvider apiKeyProvider;
    protected static String clientType;
    protected String versionName;
    protected String androidId;
    /**
     * Shared configuration that holds subscriber and device credentials, region choices and cached
     * discovery, fetched in the constructor.
     */
    protected DrariRoConfiguration config;
    /**
     * Host every request goes to: its server name forms the URL and is the only name the hostname
     * verifier accepts, and its host value fills the Host header. Unblocking and refreshClient
     * replace it.
     */
    protected static ApiHost activeHost;

    /**
     * SharedPreferences file that loginDevice reads the stored registration_id from.
     */
    private static String prefsName = "SURF_EASY_SHARED_PREFS";

    protected static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Makes initialize take effect once per process.
     */
    private static boolean initialized = false;
    /**
     * Set by requestUnblocking and cleared by finishUnblocking once a request has taken a host
     * from hostManager.
     */
    protected static boolean unblockRequested = false;

    protected static DomainResolver hostManager;
    private static CertificateStore trustStoreProvider;
    /**
     * One client shared by all instances, null until the first constructor call succeeds in
     * building it; initHttpClient replaces it on retries, rebuilds and unblocking.
     */
    protected static OkHttpClient httpClient;
    protected static String rootKeyName;
    protected static boolean hostFailed;

    /**
     * Sets whether API logging should be enabled.
     *
     * @param debug set true to enable, false to disable API logging; disabling for production is recommended
     */
    public static void setDebugLogging(boolean debug)
    {
        debugLogging = debug;
    }

    /**
     * Initializes the network client.
     *
     * @param context     the context
     * @param appKey      the API key provider
     * @param clientType  type of device
     * @param rootKeyName name of the root key, "root.key" if null
     * @param stagingMode set true to use the staging environment
     */
    public static void initialize(Context context, ApiKeyProvider appKey, String clientType, String rootKeyName, boolean stagingMode)
    {
        // A second call returns here, so the host, key provider, client type and root key name
        // from the first call stay in force, even if staging mode differs.
        if (initialized)
        {
            return;
        }

        // Staging mode uses a one-domain config holding only the staging host; otherwise the
        // default domain comes from stored preferences.
        if (stagingMode)
        {
            ProxyConfig config = createStagingConfig();
            ConfigManager configManager = new ConfigManager(config);
            currentHost = configManager.getDefaultDomain();
        }
        else
        {
            ConfigManager configManager = new ConfigManager(DependencyContainer.getInstance().getPreferences());
            currentHost = configManager.getDefaultDomain();
        }
        // activeHost starts equal to currentHost, so refreshClient copies no cookies until
        // currentHost is changed.
        activeHost = currentHost;
        ApiClient.apiKeyProvider = appKey;
        ApiClient.clientType = clientType;

        // A null root key name falls back to "root.key"; the chosen name is also what
        // DNSRequest.setup receives.
        if (rootKeyName == null)
        {
            ApiClient.rootKeyName = "root.key";
        }
        else
        {
            ApiClient.rootKeyName = rootKeyName;
        }

        DNSRequest.setup(context, ApiClient.rootKeyName);
        // Must be set before any instance is constructed, because initHostManager and
        // createTrustManagerFactory both read this store's key store.
        trustStoreProvider = DependencyContainer.getInstance().getCertificateStore();
        initialized = true;
    }

    /**
     * Creates a new synchronous network client.
     *
     * @param context
     */
    public ApiClient(Context context)
    {
        // The application context is what later serves string resources, SharedPreferences and the
        // cookie store.
        appContext = context.getApplicationContext();
        config = DependencyContainer.getInstance().getDrariRoConfiguration();
        try
        {
            // The package version name goes through VersionParser and is sent as
            // SE-Client-Version; it becomes "Unknown" when the package is not found.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            VersionParser parser = new VersionParser(pInfo.versionName);
            versionName = parser.parse();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            versionName = "Unknown";
        }

        // ANDROID_ID serves as the device hash sent by loginDevice and registerDevice through
        // getDeviceHash.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Later instances reuse the static resolver and client, so constructing more of them does
        // not reset connections; if setup failed before the client was built, the next constructor
        // tries again.
        if (httpClient == null)
        {
            initHostManager();
            initHttpClient();
        }
    }

    /**
     * Gets the client type.
     *
     * @return the client type as a String
     */
    public static String getClientType()
    {
        return clientType;
    }

    /**
     * The factory uses the certificate store's key store as its source of trusted certificates
     * instead of the platform defaults.
     */
    private static TrustManagerFactory createTrustManagerFactory() throws KeyStoreException, NoSuchAlgorithmException
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStoreProvider.getKeyStore());
        return tmf;
    }

    /**
     * @param tmf TrustManagerFactory containing our CA cert and store
     * @return the current X509TrustManager
     */
    private X509TrustManager getX509TrustManager(TrustManagerFactory tmf)
    {
        // OkHttp needs exactly one X509TrustManager next to the socket factory; any other result
        // throws IllegalStateException, which initHttpClient catches and logs.
        TrustManager[] trustManagers = tmf.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
        {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }

    private static ProxyConfig createStagingConfig()
    {
        // The config is marked loaded and holds one ApiHost: the staging server name, a null
        // second argument and the "geotrust" tag.
        ProxyConfig config = new ProxyConfig();
        config.loaded = true;
        config.domains = new ArrayList<ApiHost>();
        ApiHost apiHostStaging = new ApiHost("api-staging.examplevpn.example", null, "geotrust");
        config.domains.add(apiHostStaging);

        return config;
    }

    /**
     * Creates a DomainResolver that either 1) uses a static staging environment, or 2) uses preferences and the
     * cached discovery hosts.
     */
    private void initHostManager()
    {
        ConfigManager configManager = null;

        // Matching the staging server name keeps a client initialized in staging mode on the
        // staging domain alone; any other host gets preferences plus the hosts from cached
        // discovery.
        if (currentHost != null && currentHost.getServer().equals("api-staging.examplevpn.example"))
        {
            configManager = new ConfigManager(createStagingConfig());
        }
        else
        {
            configManager = new ConfigManager(DependencyContainer.getInstance().getPreferences(), getDiscoveredHosts());
        }
        // The resolver receives the same key store that the HTTP client trusts.
        hostManager = new DomainResolver(configManager, trustStoreProvider.getKeyStore());
    }

    /**
     * Builds a new shared client each time: a fresh CookieManager over the persistent cookie
     * store, 10-second timeouts, optional logging and the TLS setup below; on success it also
     * copies cookies to activeHost.
     */
    protected void initHttpClient()
    {
        CookieStore cookieStore = CookieStoreFactory.create(appContext);
        // ACCEPT_ALL keeps every cookie the server sets, and JavaNetCookieJar lets OkHttp read and
        // write that same store.
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookieManager));

        // The interceptor depends on debugLogging at build time, so toggling logging affects only
        // clients built afterwards.
        if (debugLogging)
        {
            builder.interceptors().add(new LoggingInterceptor());
        }

        try
        {
            TrustManagerFactory trustManagerFactory = createTrustManagerFactory();
            X509TrustManager trustManager = getX509TrustManager(trustManagerFactory);
            builder.sslSocketFactory(new TlsSocketFactory(trustManagerFactory.getTrustManagers()), trustManager);

            builder.hostnameVerifier(new HostnameVerifier()
            {
                public boolean verify(String hostName, SSLSession sslSession)
                {
                    // Both checks must pass: the name must equal activeHost's server exactly and
                    // the platform verifier must accept the session. activeHost is read at each
                    // handshake, so a host switch needs no new verifier.
                    return hostName.contentEquals(activeHost.getServer())
                           && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, sslSession);
                }
            });

            httpClient = builder.build();

            // Runs only once the new client exists, since copyCookiesToHost reads the cookie jar
            // from httpClient.
            copyCookiesToHost(activeHost.getServer());

        }
        catch (Exception e)
        {
            // When setup throws before build, httpClient keeps its previous value, or stays null
            // on the first attempt.
            Logger.exception(e, "Error setting up api client");
        }
    }

    public void rebuildClient()
    {
        // Calls on the old client are cancelled before it is replaced.
        cancelAllRequests();
        initHttpClient();
    }

    /**
     * If currentHost differs from activeHost, cookies are first copied to currentHost's server
     * through the old client's jar, then activeHost switches and the client is rebuilt.
     */
    public void refreshClient()
    {
        // Move the cookies over if we've changed hosts
        if (!activeHost.equals(currentHost))
        {
            copyCookiesToHost(currentHost.getServer());
            activeHost = currentHost;
        }

        rebuildClient();
    }

    protected void finishUnblocking()
    {
        if (debugLogging)
        {
            Logger.debug("Finishing api unblocking");
        }
        if (unblockRequested)
        {
            rebuildClient();
        }

        unblockRequested = false;
    }

    public static void requestUnblocking()
    {
        if (debugLogging)
        {
            Logger.debug("Requesting unblocking");
        }

        // Only raises the flag; the host switch happens on the next sendRequest or enqueueRequest.
        unblockRequested = true;
    }

    public static void cancelAllRequests()
    {
        Logger.debug("Cancelling all requests");
        // Requires a client built by a constructor; with httpClient still null this call throws
        // NullPointerException.
        httpClient.dispatcher().cancelAll();
    }

    private List<ApiHost> getDiscoveredHosts()
    {
        // Each host of each entry becomes an ApiHost with the host string as both of its first two
        // arguments and the "drariro" tag; duplicates are kept.
        List<ApiHost> discoveredHosts = new ArrayList<ApiHost>();

        // Get cached discovery responses
        Map<String, DiscoveryResponse> discoveryResponses = config.getCachedDiscovery();

        // With nothing cached, an empty modifiable list is returned.
        if (discoveryResponses == null || discoveryResponses.isEmpty())
        {
            return discoveredHosts;
        }

        // Iterate through each response and pull hosts
        Iterator<String> itr = discoveryResponses.keySet().iterator();
        while (itr.hasNext())
        {
            String key = itr.next();
            DiscoveryResponse discoveryResponse = discoveryResponses.get(key);
            // Null responses and responses without entries are skipped rather than failing the
            // whole list.
            if (discoveryResponse == null || discoveryResponse.getEntries() == null)
            {
                continue;
            }

            // Add every host of each discovery entry
            for (DiscoveryResponse.DiscoveryEntry entry : discoveryResponse.getEntries())
            {
                for (String host : entry.hosts)
                {
                    ApiHost discoveredHost = new ApiHost(host, host, "drariro");
                    discoveredHosts.add(discoveredHost);
                }
            }
        }
        return discoveredHosts;
    }

    // We must manually copy the cookies to the new host we're connecting to.
    private void copyCookiesToHost(String host)
    {
        // The cast relies on the JavaNetCookieJar set in initHttpClient; its CookieManager is read
        // from the private cookieHandler field.
        JavaNetCookieJar okhttpCookieJar = (JavaNetCookieJar) httpClient.cookieJar();
        //JavaNetCookieJar has a hidden field with the type CookieManager, which we need reflection to chat with.
        CookieManager cookieManager = null;

        try
        {
            Field f = okhttpCookieJar.getClass().getDeclaredField("cookieHandler");
            f.setAccessible(true);
            cookieManager = (CookieManager) f.get(okhttpCookieJar);
        }
        catch (NoSuchFieldException e)
        {
            Logger.exception(e, "Exception while using reflection to manage cookies");
        }
        catch (IllegalAccessException e)
        {
            Logger.exception(e, "Exception while using reflexion to manage cookies");
        }

        // Stops when reflection failed or when the store holds cookies under no URI.
        if (cookieManager == null || cookieManager.getCookieStore().getURIs().isEmpty())
        {
            return;
        }
        try
        {
            List<HttpCookie> thingToCopy = cookieManager.getCookieStore().getCookies();

            for (HttpCookie cookie : thingToCopy)
            {
                cookieManager.getCookieStore().add(new URI("https://" + host), cookie);
            }
        }
        catch (URISyntaxException e)
        {
            if (debugLogging)
            {
                Logger.exception(e, "Error while doing the cookie copy");
            }
        }
    }

    /**
     * Sends a login request for a subscriber with a username and password.
     *
     * @param username your subscriber's username (usually an email address)
     * @param password your subscriber's password
     * @throws IOException network connectivity failed or I/O error parsing response
     */
    public Vector<ErrorStatus> loginSubscriber(String username, String password) throws IOException
    {
        // The active email and subscriber id are set before the network call, so they change even
        // when the login fails.
        Logger.debug("Logging in subscriber");

        // Set our active subscriber
        DrariRoConfiguration.setActiveEmail(username);

        config.setSubscriberId(username);

        LinkedList<RequestParam> params = new LinkedList<RequestParam>();
        params.add(new RequestParam("login", username));

        // Only the hashed password goes into the body, and logRequest masks the "password" value
        // in logs as well.
        String hashedPassword = PasswordHasher.hash(password);
        params.add(new RequestParam("password", hashedPassword));

        // With a null reader, any data block in the reply is skipped and only the status vector
        // comes back.
        return sendRequest("v2/subscriber_login", params, null);
    }

    /**
     * Sends a login request for the device (using the stored device hash and password)
     *
     * @throws IOException network connectivity failed or I/O error parsing response
     */
    public Vector<ErrorStatus> loginDevice() throws IOException
    {
        Logger.debug("Logging in device");

        LinkedList<RequestParam> params = new LinkedList<RequestParam>();

        // The device hash is the ANDROID_ID, while device_id is the hashed stored device id.
        params.add(new RequestParam("device_hash", getDeviceHash()));
        params.add(new RequestParam("device_id", config.getDeviceIdHash()));
        params.add(new RequestParam("password", config.getDevicePassword()));

        // Attach the stored push registration token, if any
        SharedPreferences sdkPreferences = appContext.getSharedPreferences(ApiClient.prefsName, Context.MODE_PRIVATE);
        String registrationId = null;
        if (sdkPreferences != null)
        {
            registrationId = sdkPreferences.getString("registration_id", null);
        }
        // Optional values are added only when present, because buildJsonBody would otherwise write
        // a null value as the quoted text null.
        if (registrationId != null)
        {
            params.add(new RequestParam("push_token", registrationId));
        }
        String advertiserID = DrariRoConfiguration.getAdvertisingID();
        if (advertiserID != null)
        {
            params.add(new RequestParam("mobile_advertising_id", advertiserID));
        }

        return sendRequest("v2/device_login", params, null);
    }

    /**
     * Register current device to the API
     *
     * @return DeviceCredentialsResult including data or error Vector
     * @throws IOException
     */
    public DeviceCredentialsResult registerDevice() throws IOException
    {
        Logger.debug("Registering device");
        LinkedList<RequestParam> params = new LinkedList<RequestParam>();

        DeviceCredentialsResult apiResult = new DeviceCredentialsResult();

        params.add(new RequestParam("device_hash", getDeviceHash()));
        // The device name is Build.MODEL, and the client type is the one passed to initialize.
        params.add(new RequestParam("device_name", Build.MODEL));
        params.add(new RequestParam("client_type", clientType));
        String advertiserID = DrariRoConfiguration.getAdvertisingID();
        if (advertiserID != null)
        {
            params.add(new RequestParam("mobile_advertising_id", advertiserID));
        }

        // The same result object receives the data block through parseResponse and then stores the
        // returned status vector.
        apiResult.status = sendRequest("v2/register_device", params, apiResult);

        return apiResult;
    }

    /**
     * Generates a new password for the active device.
     *
     * @return DeviceCredentialsResult including data or error Vector
     * @throws IOException
     */
    public DeviceCredentialsResult generateDevicePassword() throws IOException
    {
        Logger.debug("Generating device password");
        LinkedList<RequestParam> params = new LinkedList<RequestParam>();
        DeviceCredentialsResult apiResult = new DeviceCredentialsResult();
        // The device id is copied from config before the request, so it is set whatever the reply
        // carries.
        apiResult.setDeviceId(config.getDeviceId());

        params.add(new RequestParam("device_id", config.getDeviceIdHash()));

        apiResult.status = sendRequest("v2/device_generate_password", params, apiResult);

        return apiResult;
    }

    private String getDeviceHash()
    {
        return androidId;
    }

    /**
     * Reads a single JSON object: each return_code entry becomes an ErrorStatus, with its key
     * parsed as the code and its value as the message, and data is read afterwards according to
     * the first code. Codes added here: 1001 for a null reader, 1002 when no status arrived, 1003
     * and 1004 as described below.
     */
    protected static Vector<ErrorStatus> parseResponse(JsonReader jsonReader, JsonReadable apiData) throws IOException
    {
        if (jsonReader == null)
        {
            Vector<ErrorStatus> toReturn = new Vector<ErrorStatus>();
            toReturn.add(new ErrorStatus(1001, ""));
            return toReturn;
        }

        Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();


        try
        {
            boolean apiDataUsed = false;
            jsonReader.beginObject();
            while (jsonReader.hasNext())
            {
                String name = jsonReader.nextName();
                if (name.equals("return_code"))
                {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext())
                    {
                        // A non-numeric key throws NumberFormatException out of this method.
                        int returnCode = Integer.parseInt(jsonReader.nextName());
                        String message = jsonReader.nextString();

                        errorVector.add(new ErrorStatus(returnCode, message));
                    }
                    jsonReader.endObject();
                }
                else if (name.equals("data"))
                {
                    // The data member is interpreted by the statuses already read, so it counts
                    // only after return_code; read first, it is skipped. Example: return_code
                    // {"0":"OK"} then data goes to apiData, while {"5":"x"} then data is parsed as
                    // ApiData and attached to that first status.
                    boolean readingError = (!errorVector.isEmpty() && errorVector.get(0).errorCode == 0);
                    if (errorVector.isEmpty())
                    {
                        jsonReader.skipValue();
                    }
                    else if (readingError)
                    {
                        if (apiData != null)
                        {
                            apiDataUsed = apiData.readJson(jsonReader);
                        }
                        else
                        {
                            jsonReader.skipValue();
                        }
                    }
                    else
                    {
                        // reading error data
                        ApiData adata = ApiData.parse(jsonReader);
                        errorVector.get(0).setErrorData(adata);
                    }

                }
                else
                {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

            // Example: a reply with data but no return_code yields [1002]; {"0":"OK"} with an
            // apiData whose readJson returned false yields [0, 1003], so ApiResult.isSuccess is
            // false.
            if (errorVector.size() == 0)
            {
                errorVector.add(new ErrorStatus(1002, ""));
            }
            else if (errorVector.size() == 1
                     && errorVector.get(0).errorCode == 0
                     && apiData != null
                     && !apiDataUsed)
            {
                errorVector.add(new ErrorStatus(1003, ""));
            }
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            // 1004 is inserted at the front, so a caller checking only the first status sees the
            // failure even when earlier codes were read.
            errorVector.insertElementAt(new ErrorStatus(1004, ""), 0);
        }

        return errorVector;
    }

    /**
     * Network and setup problems come back as statuses, not exceptions: -14 without an API key,
     * -13 when offline, 1005 when unblocking finds no host, 1001 on IOException; otherwise the
     * parsed reply.
     */
    Vector<ErrorStatus> sendRequest(String path, List<RequestParam> params, JsonReadable reader) throws UnsupportedEncodingException
    {
        Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();

        if (apiKeyProvider != null && apiKeyProvider.getApiKey() != null)
        {


            // Is Network available

            if (!isNetworkAvailable())
            {
                Logger.error("Not connected to a network");
                errorVector.add(new ErrorStatus(-13, appContext.getString(ResourceIds.StringRes.error_nonetwork)));
                return errorVector;
            }

            // Get a proxy host if requested
            if (unblockRequested)
            {
                // The flag stays set when no host is available, so the next call asks hostManager
                // again.
                ApiHost apiHost = hostManager.getDomain();
                if (apiHost == null)
                {
                    errorVector.add(new ErrorStatus(1005));
                    return errorVector;
                }
                activeHost = apiHost;
                finishUnblocking();
            }

            try
            {
                JsonReader jsonReader = performHttpRequest(path, params);
                // A null reader from performHttpRequest becomes status 1001 inside parseResponse.
                errorVector = parseResponse(jsonReader, reader);
                logStatus(errorVector);
            }
            catch (IOException e)
            {
                if (debugLogging)
                {
                    Logger.error("Error during the API request : " + path);
                }

                if (debugLogging)
                {
                    Logger.error("IOException : " + e);
                }

                errorVector.add(new ErrorStatus(1001));
            }

            // Logging only; any vector other than a single 0 status counts as failure, the same
            // test ApiResult.isSuccess applies.
            if (errorVector == null
                || errorVector.size() != 1
                || errorVector.get(0).errorCode != 0)
            {
                if (debugLogging)
                {
                    Logger.error("Error during the API request : " + path);
                }

            }
        }
        else
        {
            Logger.error("API Key is null !");
            errorVector.add(new ErrorStatus(-14, appContext.getString(ResourceIds.StringRes.error_not_initialized)));
        }


        return errorVector;
    }

    private JsonReader performHttpRequest(String path, List<RequestParam> params) throws IOException
    {
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(activeHost.getServer())
                .addPathSegments(path)
                .build();


        logRequest(url, params);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, buildJsonBody(params));
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(url)
                .header("User-Agent", "ExampleVpn Android Client/1.0")
                .header("Accept", "application/json")
                .header("SE-Client-Type", clientType)
                .header("SE-Client-Version", versionName)
                .header("SE-Operating-System", Build.VERSION.RELEASE)
                .header("SE-Platform-ID", "android-" + Build.CPU_ABI + "-" + "32")
                .header("SE-Client-Locale", Locale.getDefault().getLanguage())
                .header("SE-Client-API-Key", apiKeyProvider.getApiKey())
                .header("Host", activeHost.getHost())
                .post(body)
                .build();

        String bodyString = null;
        Response response = null;
        boolean success;
        try
        {
            response = httpClient.newCall(request).execute();
            logResponseHeaders(response);
            // The body is read fully into a string before the finally block closes it, so the
            // returned reader does not use the connection.
            bodyString = response.body().string();
            logResponseBody(bodyString);
            success = true;
        }
        catch (IOException ioe)
        {
            success = false;
        }
        catch (AssertionError ae)
        {
            if (debugLogging)
            {
                Logger.exception(ae, "AssertionError");
            }
            // An AssertionError on the first attempt returns null without a retry.
            return null;
        }
        finally
        {
            if (response != null)
            {
                response.body().close();
            }
        }

        if (!success)
        {
            if (debugLogging)
            {
                Logger.warn("Error during http request: %s", url);
            }
            Logger.warn("Let's try again ...");

            // Re-init our certs before retrying
            initHttpClient();

            // initHttpClient has just replaced the shared client; newBuilder derives a copy from
            // it that raises the timeouts for this retry only.
            try
            {
                response = httpClient
                        .newBuilder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build()
                        .newCall(request).execute();
                logResponseHeaders(response);
                bodyString = response.body().string();
                logResponseBody(bodyString);

            }
            catch (IOException ioe)
            {
                if (debugLogging)
                {
                    Logger.exception(ioe, "ioException during: %s", url);
                }
                return null;
            }
            catch (AssertionError ae)
            {
                if (debugLogging)
                {
                    Logger.exception(ae, "AssertionError - second attempt %s", url);
                }
                return null;
            }
            finally
            {
                if (response != null)
                {
                    response.body().close();
                }
            }
        }

        // Reached with the response of whichever attempt produced a body; non-2xx replies still
        // return their body, and saveCookies ignores them.
        saveCookies(response);

        return new JsonReader(new StringReader(bodyString));
    }

    protected static String buildJsonBody(List<RequestParam> params)
    {
        // Writes a flat JSON object with every value as a string. Example: login=a"b and
        // password=h give {"login":"a\"b","password":"h"}; an empty list gives {}.
        StringBuilder bobTheBuilder = new StringBuilder();
        bobTheBuilder.append("{");
        boolean isFirstParam = true;
        for (RequestParam param : params)
        {
            if (isFirstParam)
            {
                isFirstParam = false;
            }
            else
            {
                bobTheBuilder.append(",");
            }

            bobTheBuilder.append('"');
            bobTheBuilder.append(escapeJson(param.getName()));
            bobTheBuilder.append('"');
            bobTheBuilder.append(":");
            bobTheBuilder.append('"');
            bobTheBuilder.append(escapeJson(param.getValue()));
            bobTheBuilder.append('"');
        }
        bobTheBuilder.append("}");

        return bobTheBuilder.toString();
    }

    // Escapes backslashes and quotes so a value cannot break out of its JSON string
    private static String escapeJson(String value)
    {
        // A null passes through and ends up as the text null once appended.
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    protected void saveCookies(Response response)
    {
        // Cookies are taken only from 2xx responses.
        if (!response.isSuccessful())
        {
            return;
        }

        final String cookieHeader = "Set-Cookie";
        List<String> headersList = response.headers().values(cookieHeader);
        List<Cookie> cookies = null;

        // Parse each cookie header from the response
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("api.examplevpn.example")
                .build();

        // Each Set-Cookie header is parsed against the fixed API URL; headers Cookie.parse rejects
        // are dropped.
        int size = headersList.size();
        for (int i = 0; i < size; i++)
        {
            Cookie cookie = Cookie.parse(url, headersList.get(i));
            if (cookie != null)
            {
                if (cookies == null)
                {
                    cookies = new ArrayList<Cookie>();
                }
                cookies.add(cookie);
            }
        }

        // Store all cookies
        if (cookies != null)
        {
            // Nothing is saved when no header parsed; the parsed cookies are stored under the URL
            // the request was sent to.
            httpClient.cookieJar().saveFromResponse(response.request().url(), cookies);
        }
    }

    /**
     * Ensures that the device is registered and that the device password is valid.
     *
     * @return the result as a DeviceCredentialsResult object.  Use .isSuccess() to interrogate for issues.
     * @throws IOException network connectivity failed
     */
    public DeviceCredentialsResult ensureDeviceRegistered() throws IOException
    {
        DeviceCredentialsResult result = null;
        boolean deviceRegistered = false;

        // Ensure SDK client is registered to backend.
        if (config.hasDeviceId())
        {
            // Check to see if device's password is valid
            result = generateDevicePassword();
            // Codes 8, 9 and 3304 in the first status lead to a new registration; any other first
            // code, including -13 or 1001, counts as registered and that result is returned.
            ErrorStatus apiError = result.status.get(0);

            if (apiError.errorCode != 8
                && apiError.errorCode != 9
                && apiError.errorCode != 3304)
            {
                deviceRegistered = true;
            }
            else
            {
                deviceRegistered = false;
            }
        }

        // Register new user if we weren't already registered.
        if (!deviceRegistered)
        {
            result = registerDevice();
            // Credentials and the last subscriber id are saved only on success; a failed
            // registration result is returned unchanged.
            if (result.isSuccess())
            {
                config.setDeviceCredentials(result);
                config.setLastSubscriberId(config.getSubscriberId());
                config.saveData();
            }
        }

        return result;
    }

    // LOGGING /////////////////////////////////////////////////////////////////////////////////////

    private static void logRequest(HttpUrl url, List<RequestParam> params)
    {
        // Does nothing unless debugLogging is set.
        if (!debugLogging)
        {
            return;
        }
        Logger.debug("Sending request to %s", url);
        List<RequestParam> loggedParams = new ArrayList<RequestParam>();
        for (RequestParam param : params)
        {
            // Keep passwords out of the log
            String value = "password".equals(param.getName()) ? "***" : param.getValue();
            // Logging runs through a copy with password values replaced by ***, so the logged JSON
            // matches the sent body except for those values.
            Logger.debug("Param: %s:%s", param.getName(), value);
            loggedParams.add(new RequestParam(param.getName(), value));
        }

        Logger.debug("JsonObject %s", buildJsonBody(loggedParams));
    }

    private static void logResponseHeaders(Response response)
    {
        if (!debugLogging)
        {
            return;
        }
        Logger.debug("Response Header :");
        for (int i = 0; i < response.headers().size(); i++)
        {
            Logger.debug(response.headers().name(i) + ":" + response.headers().value(i));
        }
    }

    private static void logResponseBody(String body)
    {
        if (!debugLogging)
        {
            return;
        }
        Logger.debug("Response body : " + body);
    }

    private static void logStatus(Vector<ErrorStatus> vector)
    {
        if (!debugLogging)
        {
            return;
        }

        Iterator<ErrorStatus> iterator = vector.iterator();
        while (iterator.hasNext())
        {
            // Logs each status's localized message in order.
            Logger.debug("status value : " + iterator.next().getLocalizedMessage());
        }
    }

    protected Boolean isNetworkAvailable()
    {
        return DependencyContainer.getInstance().getNetworkChangeReceiver().isConnectedNow();
    }

    public static void resetHostFailed()
    {
        hostFailed = false;
    }

    /**
     * Goes through AsyncApi, so the listener is called from the handler callbacks rather than on
     * return; the region code "auto" leaves out requested_geo, and both geo values get a ",,"
     * suffix.
     */
    public void requestDiscovery(final EventListener listener) {
        Logger.debug("Requesting discovery");
        String requestedGeo = config.getSelectedRegionCC();
        String sourceRegion = config.getSourceRegion();
        LinkedList<RequestParam> params = new LinkedList<>();
        params.add(new RequestParam("want_udp", "true"));
        params.add(new RequestParam("serial_no", config.getDeviceIdHash()));
        if (!requestedGeo.equals("auto"))
            params.add(new RequestParam("requested_geo", requestedGeo + ",,"));
        if (sourceRegion != null && !sourceRegion.isEmpty())
            params.add(new RequestParam("source_geo", sourceRegion + ",,"));
        // A single response object is filled by parseResponse and reaches the listener on success
        // and on error.
        final DiscoveryResponse response = new DiscoveryResponse();
        performHttpRequest("v2/discover.json", params, new AsyncApi.ResponseHandler() {
            @Override
            public void onResult(JsonReader reader) {
                Vector<ErrorStatus> status = new Vector<>();
                try {
                    status = parseResponse(reader, response);
                } catch (IOException e) {
                    status.add(new ErrorStatus(-13, e.getLocalizedMessage()));
                }
                response.status = status;
                // A successful discovery is stored as the last and the cached discovery, which
                // getDiscoveredHosts reads on the next client setup.
                if (response.isSuccess()) {
                    config.setLastDiscovery(response);
                    config.updateCachedDiscovery(response);
                }
                // The source region is stored whenever the reply carries one, even when the status
                // is not success.
                if (response.getSourceRegion() != null)
                    config.setSourceRegion(response.getSourceRegion());
                listener.onEvent(response);
            }

            @Override
            public void onError(Vector<ErrorStatus> status) {
                response.status = status;
                listener.onEvent(response);
            }
        });
    }

    public void requestTorrentClientList(final EventListener listener) {
        Logger.debug("Requesting v2/torrent_client_list");
        final AppListResponse response = new AppListResponse(clientType);
        AsyncApi.ResponseHandler handler = new AsyncApi.ResponseHandler() {
            @Override
            public void onResult(JsonReader reader) {
                try {
                    response.status = parseResponse(reader, response);
                    // The list is stored in config only for a single 0 status; the listener is
                    // called with the response either way.
                    if (response.status.size() == 1 && response.status.get(0).errorCode == 0)
                        config.setTorrentListResponse(response);
                } catch (IOException e) {
                    response.status = new Vector<>();
                    response.status.add(new ErrorStatus(-13, e.getLocalizedMessage()));
                }
                listener.onEvent(response);
            }

            @Override
            public void onError(Vector<ErrorStatus> status) {
                response.status = status;
                listener.onEvent(response);
            }
        };
        // With no params the body sent is {}.
        performHttpRequest("v2/torrent_client_list", new LinkedList<RequestParam>(), handler);
    }

    /**
     * Sends the request through the asynchronous client, which hands the reply to the handler.
     */
    private void performHttpRequest(String path, List<RequestParam> params, AsyncApi.ResponseHandler handler)
    {
        // Each call creates a new AsyncApi, whose constructor reuses the shared static client when
        // one exists.
        new AsyncApi(appContext).request(path, params, handler);
    }
}
