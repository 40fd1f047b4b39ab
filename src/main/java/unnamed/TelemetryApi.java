/*
 * Sends telemetry batches and fetches remote settings over HTTPS through one OkHttp client whose
 * interceptors add basic auth, default headers and retries. Volatile flags gate requests: disabled
 * and paused reject a call through its callback before it is enqueued, and inFlight rejects a new
 * batch while one is pending. A successful batch response carries a settings hash header. When
 * that hash differs from the stored one, settings are refetched, merged into the shared
 * TelemetrySettings object and persisted to the PreferencesStore. fetchSettingsNow and retry run
 * calls synchronously on the same client without passing the gate.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class TelemetryApi {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set through setDisabled and reported to callers as RATE_LIMITED.
     */
    private volatile boolean disabled = false;
    private volatile boolean paused = false;
    private volatile boolean inFlight = false;

    private final TelemetrySettings settings;
    private final ClientConfig config;
    private final PreferencesStore store;

    private final OkHttpClient client;
    private final com.google.gson.Gson gson;

    TelemetryApi(TelemetrySettings settings, ClientConfig config, PreferencesStore store) {
        this.settings = settings;
        this.config = config;
        this.store = store;

        // The key is read once here; the interceptor keeps that value for the life of this client.
        AuthInterceptor authInterceptor = new AuthInterceptor(config.getApiKey());

        // Interceptors run in the order added, so the Authorization header is already on the
        // request when the default-header and retry interceptors see it.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(new DefaultHeadersInterceptor())
                .addInterceptor(new RetryInterceptor(this, settings))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        // Dereferences the SSL config, so ClientConfig.setSslConfig must have been called before
        // this constructor runs.
        configureTls(builder, config);

        this.client = builder.build();

        this.gson = new com.google.gson.Gson();
    }

    /**
     * Path segments are added already encoded, so "v2/batch" becomes two segments. The port is set
     * only when the endpoint gives one; otherwise the https default applies.
     */
    private HttpUrl buildUrl(String path) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(config.getEndpoint().getHost())
                .addEncodedPathSegments(path);
        if( config.getEndpoint().getPort() != null )
            builder.port(config.getEndpoint().getPort());
        return builder.build();
    }

    void sendBatch(String batchEvent, final ResultCallback<Void> callback) {
        // The request is built, and logged, even when it is then rejected below.
        Request request = buildBatchRequest(batchEvent);
        // Only one batch upload may be in flight at a time
        if (inFlight) {
            callback.onError(ErrorStatus.BATCH_SENDING);
            return;
        } else {
            // The gate is checked before setting the flag, so a blocked call never leaves inFlight
            // stuck at true; enqueue checks the same gate again.
            if (rejectIfBlocked(callback)) return;
            inFlight = true;
        }

        enqueue(request, callback, new Callback() {
            public void onFailure(Call call, IOException e) {
                // Network failures are reported with the same status as a non-2xx response.
                callback.onError(ErrorStatus.PAUSED_SERVER_ERRORS_RETRY);
                resetInFlight();
            }

            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // Only a successful upload can trigger a settings refresh.
                    applySettingsHeader(response);
                    callback.onSuccess(null);
                } else {
                    callback.onError(ErrorStatus.PAUSED_SERVER_ERRORS_RETRY);
                }

                response.close();
                // The flag is cleared after the callback returns, so a sendBatch issued from
                // inside the callback still gets BATCH_SENDING.
                resetInFlight();
            }

            void resetInFlight() {
                inFlight = false;
            }
        });
    }

    /**
     * OkHttp refuses a null header value, so the rate id must be set on ClientConfig before any
     * request is built; it is read anew on each build.
     */
    private Request buildSettingsRequest() {
        return new Request.Builder()
                .url(buildUrl("v2/settings"))
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Rate-Id", config.getRateId())
                .get()
                .build();
    }

    private Request buildBatchRequest(String batchEvent) {
        Logger.debug("Posting batchEvent %s", batchEvent);
        // The topic query parameter is appended to the already-built batch URL.
        HttpUrl httpUrl = buildUrl("v2/batch").newBuilder().addQueryParameter("topic", "telemetry-ping").build();
        return new Request.Builder()
                .url(httpUrl)
                .addHeader("X-Rate-Id", config.getRateId())
                .post(RequestBody.create(JSON_MEDIA_TYPE, batchEvent))
                .build();
    }

    /**
     * Compares full URLs, including scheme, host, port and path, so a caller holding only a
     * Request can tell a settings fetch from a batch upload.
     */
    boolean isSameEndpoint(Request request) {
        Request settingsRequest = buildSettingsRequest();
        return request.url().equals(settingsRequest.url());
    }

    void fetchSettings(final ResultCallback<TelemetrySettings> callback) {
        Request request = buildSettingsRequest();
        enqueue(request, callback, new Callback() {
            public void onFailure(Call call, IOException e) {
                // Transport failures map to one fixed status code rather than an HTTP code.
                callback.onError(new ErrorStatus(1001));
                Logger.warning(e, "Failed to fetch telemetry settings");
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // string() reads the whole body into memory before Gson parses it.
                        String body = response.body().string();
                        TelemetrySettings result = gson.fromJson(body, TelemetrySettings.class);
                        callback.onSuccess(result);
                    } else {
                        Logger.error("Failed to fetch settings");
                        callback.onError(new ErrorStatus(response.code(), "Failed to fetch settings"));
                    }
                } catch (JsonSyntaxException e) {
                    Logger.warning(e, "Failed to parse telemetry settings json.");
                    callback.onError(new ErrorStatus(response.code(), "Failed to parse telemetry settings json"));
                }
                // Runs after the success, error and parse-failure branches alike.
                response.close();
            }
        });
    }

    /**
     * Every asynchronous call passes the disabled and paused gate before it is enqueued.
     */
    private void enqueue(Request request, ResultCallback callback, Callback okCallback) {
        if (rejectIfBlocked(callback)) return;
        client.newCall(request).enqueue(okCallback);
    }

    /**
     * disabled is checked first, so when both flags are set the caller sees RATE_LIMITED.
     */
    private boolean rejectIfBlocked(ResultCallback callback) {
        if (disabled) {
            callback.onError(ErrorStatus.RATE_LIMITED);
            return true;
        }

        if (paused) {
            callback.onError(ErrorStatus.PAUSED_SERVER_ERRORS);
            return true;
        }
        return false;
    }

    private void configureTls(OkHttpClient.Builder builder, ClientConfig config) {
        SslConfig sslConfig = config.getSslConfig();
        // Uses the configured socket factory and trust manager instead of the platform defaults.
        builder.sslSocketFactory(sslConfig.getSocketFactory(), sslConfig.getTrustManager());
        final ApiHost host = config.getEndpoint();
        builder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                // The host must equal the endpoint's server string exactly and also pass the
                // platform verifier's certificate check.
                return s.contentEquals(host.getServer())
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
    }

    private void applySettingsHeader(Response response) {
        String newHash = response.header("X-Settings-Content");
        // A null stored hash always leads to a refetch. If the header is absent, newHash is null,
        // the stored hash becomes null and a fetch is issued.
        if (settings.getContentHash() != null && settings.getContentHash().equals(newHash)) {
            Logger.debug("Settings content has not changed");
        } else {
            // The hash is stored before the fetch finishes, so if that fetch fails, a later
            // response with the same hash will not trigger another one.
            settings.setContentHash(newHash);
            // Issue a request for refreshed settings
            Logger.debug("Issuing request to fetch settings");
            fetchSettings(new ResultCallback<TelemetrySettings>() {
                public void onSuccess(TelemetrySettings result) {
                    settings.update(result);
                    // Persists the whole merged settings as JSON, the same form
                    // TelemetryTracker.loadSettings reads back.
                    store.setTelemetrySettings(gson.toJson(settings));
                }

                public void onError(ErrorStatus error) {
                    Logger.error("Failed to fetch updated settings %s", error);
                }
            });
        }
    }

    void setDisabled(boolean value) {
        disabled = value;
    }

    void setPaused(boolean value) {
        paused = value;
    }

    /**
     * A synchronous call that still goes through the interceptors but skips the disabled and
     * paused gate.
     */
    private Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    TelemetrySettings fetchSettingsNow() throws IOException {
        Request request = buildSettingsRequest();
        Response response = execute(request);
        if (response.isSuccessful()) {
            // string() consumes the body and closes it; on failure the response is closed
            // explicitly and null is returned instead of throwing.
            return gson.fromJson(response.body().string(), TelemetrySettings.class);
        } else {
            response.close();
            return null;
        }
    }

    /**
     * Re-runs the chain's request synchronously, so a retry is not stopped by the paused or
     * disabled flags.
     */
    Response retry(RetryChain chain) throws IOException {
        Logger.debug("Issuing retry for request: %s", chain.getRequest());
        return execute(chain.getRequest());
    }

    static class AuthInterceptor implements Interceptor {
        private final String username;

        AuthInterceptor(String apiKey) {
            this.username = apiKey;
        }

        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The API key is sent as the basic-auth username with an empty password; header()
            // replaces any existing Authorization value.
            String credential = Credentials.basic(username, "");
            Request authenticated = request.newBuilder()
                    .header("Authorization", credential)
                    .build();
            return chain.proceed(authenticated);
        }
    }
}
