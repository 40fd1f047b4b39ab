/*
 * Sends the same JSON POST requests as ApiClient, but enqueues them on the shared OkHttpClient and
 * reports through a ResponseHandler instead of returning a vector. request refuses to run without
 * a logged-in session, then enqueueRequest sends at once or, when unblocking is pending, waits for
 * DomainResolver to supply a host and rebuilds the client first. executeRequest checks the key and
 * the network through buildUrl. The OkHttp callback retries a failed call once on a rebuilt client
 * with longer timeouts, saves cookies and hands the body to onResult.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The asynchronous API client.
 */
public class AsyncApi extends ApiClient
{
    /**
     * Creates a new instance.
     *
     * @param context
     */
    public AsyncApi(Context context)
    {
        super(context);
    }

    protected void enqueueRequest(final String path, final List<RequestParam> params, final Callback okhttpHandler, final ResponseHandler responseHandler)
    {
        // Get a proxy host if requested

        if (unblockRequested)
        {
            // Unlike sendRequest, this path waits on a resolver listener; on failure the handler
            // gets 1005 and the flag stays set for the next request.
            hostManager.addListener(
                    new DomainResolver.UnblockListener()
                    {
                        @Override
                        public void onSuccess(ApiHost host)
                        {
                            Logger.debug("DrariroApiHost found: %s", host);
                            // activeHost changes before finishUnblocking so the rebuilt client
                            // copies cookies to the new host and its verifier accepts it.
                            activeHost = host;
                            finishUnblocking();
                            executeRequest(path, params, okhttpHandler, responseHandler);
                        }

                        @Override
                        public void onFailure()
                        {
                            Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();
                            errorVector.add(new ErrorStatus(1005));
                            responseHandler.onError(errorVector);
                        }
                    }
            );
        }
        else
        {
            executeRequest(path, params, okhttpHandler, responseHandler);
        }
    }

    protected void executeRequest(String path, List<RequestParam> params, Callback okhttpHandler, ResponseHandler responseHandler)
    {
        // buildUrl reports its own errors to the handler, so a null here just ends the request.
        HttpUrl url = buildUrl(path, responseHandler);
        if (url == null)
        {
            return;
        }

        // buildUrl checks only the provider; this step also rejects a null key, reported as -14
        // where buildUrl uses -13.
        if (apiKeyProvider == null || apiKeyProvider.getApiKey() == null)
        {
            Logger.error("API Key is null !");
            Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();
            errorVector.add(new ErrorStatus(-14, appContext.getString(ResourceIds.StringRes.error_not_initialized)));
            responseHandler.onError(errorVector);
            return;
        }

        RequestBody body = RequestBody.create(ApiClient.JSON_MEDIA_TYPE, buildJsonBody(params));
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

        // The Host header and the verified name both come from activeHost as it stands when the
        // request is built.
        httpClient.newCall(request).enqueue(okhttpHandler);
    }

    protected void request(String path, List<RequestParam> params, final ResponseHandler handler)
    {
        // Without a logged-in session the handler gets NO_ACTIVE_SESSION before any network check.
        if (!config.isLoggedIn())
        {
            Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();
            errorVector.add(ErrorStatus.NO_ACTIVE_SESSION);
            handler.onError(errorVector);
            return;
        }

        enqueueRequest(path, params, new Callback()
            {
                // One callback per request: the same object is enqueued again for the retry, and
                // this flag makes the second failure final.
                Boolean retried = false;

                @Override
                public void onFailure(final Call call, IOException ioException)
                {
                    if (retried == false)
                    {
                        if (debugLogging)
                        {
                            Logger.debug("AsyncCall first Failure :  IOException = " + ioException.getMessage());
                        }
                        if (debugLogging)
                        {
                            Logger.debug("let's try again : " + call.request().url());
                        }
                        retried = true;
                        // Rebuilding replaces the shared client for every caller, and the retry
                        // runs on a copy with 30-second timeouts.
                        initHttpClient();

                        httpClient
                                .newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build()
                                .newCall(call.request()).enqueue(this);
                    }
                    else
                    {
                        if (debugLogging)
                        {
                            Logger.error("AsyncCall Failure " + call.request().url() + " :  IOException = " + ioException);
                        }

                        ioException.printStackTrace();
                        Vector<ErrorStatus> httpError = new Vector<ErrorStatus>();
                        httpError.add(new ErrorStatus(1001, ""));
                        // After the second failure the handler gets 1001.
                        handler.onError(httpError);
                    }
                }

                @Override
                public void onResponse(final Call call, Response response) throws IOException
                {
                    if (debugLogging)
                    {
                        Logger.debug("Get response from the API : " + call.request().url());
                    }
                    // The body is read to a string before closing, and onResult runs for any HTTP
                    // status; saveCookies itself skips non-2xx replies.
                    String bodyString = response.body().string();
                    response.body().close();

                    JsonReader jsonReader = new JsonReader(new StringReader(bodyString));
                    saveCookies(response);
                    handler.onResult(jsonReader);
                }
            }
                        , handler
        );
    }

    protected HttpUrl buildUrl(String path, final ResponseHandler handler)
    {
        // Both checks here report -13 to the handler and return null, which makes executeRequest
        // stop.
        if (apiKeyProvider == null)
        {
            Logger.error("API Key is null !");
            Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();
            errorVector.add(new ErrorStatus(-13, appContext.getString(ResourceIds.StringRes.error_not_initialized)));
            handler.onError(errorVector);
            return null;
        }

        if (!isNetworkAvailable())
        {
            Logger.error("Not connected to a network");
            Vector<ErrorStatus> errorVector = new Vector<ErrorStatus>();
            errorVector.add(new ErrorStatus(-13, appContext.getString(ResourceIds.StringRes.error_nonetwork)));
            handler.onError(errorVector);
            return null;
        }


        return new HttpUrl.Builder()
                .scheme("https")
                .host(activeHost.getServer())
                .addPathSegments(path)
                .build();
    }

    /**
     * Callbacks to allow you to handle responses appropriately.
     */
    public interface ResponseHandler
    {
        /**
         * Called if the request was successful.
         *
         * @param jsonReader a JsonReader containing the body of the response
         */
        abstract void onResult(JsonReader jsonReader);

        /**
         * Called if the request was unsuccessful.
         *
         * @param errorVector
         */
        abstract void onError(Vector<ErrorStatus> errorVector);
    }
}
