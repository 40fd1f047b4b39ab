/*
 * Background task that asks the server to create a session and stores the response. doInBackground
 * builds the request from the given app token, the access token of any stored session response and
 * a freshly built environment. It sends the request synchronously through the shared Retrofit
 * instance. The outcome comes back as an AsyncTaskResult, true on success or carrying the
 * exception, and handleResult only logs failures.
 */
package com.jalvibex.library.task.session;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.Logger;

import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
    private static final String logTag = "a";

    private String appToken;

    public CreateSessionTask(String appToken) {
        this.appToken = appToken;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        try {
            JalvibexManager jalvibexManager = JalvibexManager.getInstance();
            CreateSessionResponse response = jalvibexManager.getDataStore().getSessionResponse();
            // With no stored response, or one without a result, an empty access token is sent.
            String accessToken = response != null && response.result != null ? response.result.access_token : "";

            CreateSessionRequest request = new CreateSessionRequest();
            request.app_token = appToken;
            request.access_token = accessToken;
            request.environment = jalvibexManager.buildEnvironment(jalvibexManager.getApplication());

            Response<CreateSessionResponse> httpResponse = SendBundleManager.getInstance().getRetrofit()
                    .create(JalvibexService.class).createSession(request).execute();
            // Success needs all three conditions: an HTTP success status, the body's ok flag, and
            // no error object; only then is the response stored.
            if (httpResponse.isSuccessful() && httpResponse.body().ok && httpResponse.body().error == null) {
                jalvibexManager.getDataStore().setSessionResponse(httpResponse.body());
            } else {
                JalvibexException jalvibexEx = new JalvibexException("CreateSessionTask failed with error: " + httpResponse.body().error);
                // An invalid app token marks the stored session response as invalid
                if (httpResponse.body().error != null && httpResponse.body().error.code == 14019) {
                    jalvibexEx.setErrorType(JalvibexException.JalvibexErrorType.InvalidAppToken);
                    // Overwrites the stored session response with a new one flagged invalid.
                    jalvibexManager.getDataStore().setSessionResponse(new CreateSessionResponse().withIsInvalid(true));
                } else if (httpResponse.body().error != null && httpResponse.body().error.code == 99099) {
                    Logger.printInfo(logTag, "Server asked to kill SDK");
                    // This error code disables the SDK through markDisabledRemotely; any other
                    // error code only produces the returned exception.
                    JalvibexManager.getInstance().markDisabledRemotely();
                }

                return new AsyncTaskResult<>(jalvibexEx);
            }
        } catch (Exception | OutOfMemoryError ex) {
            // OutOfMemoryError is caught as well, so it becomes an error result instead of
            // escaping the background thread.
            return new AsyncTaskResult<Boolean>(ex);
        }

        return new AsyncTaskResult<Boolean>(true);
    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        // AsyncTask runs this on the main thread; the work is delegated to handleResult, which is
        // protected and so can be overridden.
        handleResult(result);
    }

    protected void handleResult(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);

        if (result.hasError()) {
            // Failures classed as NetworkUnavailable are not logged; all other errors are.
            if (JalvibexException.JalvibexErrorType.from(result.getError()) != JalvibexException.JalvibexErrorType.NetworkUnavailable) {
                Logger.logError(logTag, "CreateSessionTask failed", result.getError());
            }
        }
    }
}
