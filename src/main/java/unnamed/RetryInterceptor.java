/*
 * Retries failed OkHttp calls for the telemetry client. intercept sends the request once, and
 * handleResponse sorts any non-successful response into rate limiting (429), server error (5xx) or
 * other failure, each with its own wait before resending. Every retry goes back through
 * handleResponse and shares one RetryChain counter, so settings.getMaxRetryAttempts() bounds the
 * retries across all three paths. Rate limiting marks the api disabled and server errors mark it
 * paused; resetRetryState clears both flags, and it is called only where retries run out.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RetryInterceptor implements Interceptor {
    private final TelemetryApi api;
    private final TelemetrySettings settings;

    RetryInterceptor(TelemetryApi api, TelemetrySettings settings) {
        this.api = api;
        this.settings = settings;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Logger.d("%s: Intercepting request %s", this, chain.request());
        Request request = chain.request();
        // A fresh RetryChain for each intercepted call, so the retry count starts at zero for
        // every request.
        RetryChain retryChain = new RetryChain(chain);
        Response response;
        try {
            response = chain.proceed(request);
            return handleResponse(retryChain, response);
        } catch (IOException e) {
            Logger.w(e, "Failed to send request");
            // A network error before any response is treated as a generic failure with no
            // response; if no retries remain, the exception is rethrown to the caller.
            return handleFailure(retryChain, null, e);
        }
    }

    private boolean isRateLimited(Response response) {
        return response.code() == 429; // Too Many Requests
    }

    private boolean isServerError(Response response) {
        return response.code() >= 500 && response.code() < 600;
    }

    private Response handleResponse(RetryChain chain, Response response) throws IOException {
        Logger.d("handleResponse: Received response: %s", response);
        if (!response.isSuccessful()) {
            if (isRateLimited(response)) {
                response = handleRateLimit(chain, response);
            } else if (isServerError(response)) {
                response = handleServerFailure(chain, response);
            } else {
                response = handleFailure(chain, response, null);
            }
        }
        return response;
    }

    /**
     * Waits until the X-RateLimit-Reset time, then retries through the api when the request
     * targets the same endpoint, or else when fetchSettingsNow returns non-null. If neither holds,
     * the 429 response is returned to the caller.
     */
    Response handleRateLimit(RetryChain chain, Response response) throws IOException {
        Logger.d("Handle Rate Limiting Response");
        api.setDisabled(true);
        if (chain.getRetryCount() < settings.getMaxRetryAttempts()) {
            chain.incrementRetry();
            long delay = parseResetDelay(response);
            waitSeconds(delay);
            if (api.isSameEndpoint(chain.getRequest())) {
                response.close();
                return api.retry(chain);
            }
            if (api.fetchSettingsNow() != null) {
                response.close();
                return api.retry(chain);
            }
        } else {
            resetRetryState();
            Logger.d("Giving up request %s, reached maximum retries of %d", chain.getRequest(),
                    settings.getMaxRetryAttempts());
        }
        return response;
    }

    /**
     * Uses random exponential backoff: the counter is incremented first, so retry n waits a random
     * multiple of the retry interval below 2^n. An IOException on the resend moves to
     * handleFailure, which keeps counting on the same RetryChain.
     */
    private Response handleServerFailure(RetryChain chain, Response response) throws IOException {
        Logger.d("Handle Server Failure Response %s", response);
        api.setPaused(true);
        if (chain.getRetryCount() < settings.getMaxRetryAttempts()) {
            try {
                chain.incrementRetry();
                long delay = backoffDelay(chain.getRetryCount());
                Logger.d("Retrying request %s in %d seconds", chain.getRequest(), delay);
                waitSeconds(delay);
                response.close();
                response = chain.proceed();
                return handleResponse(chain, response);
            } catch (IOException e) {
                Logger.w(e, "Failed to fetch response");
                return handleFailure(chain, null, e);
            }
        } else {
            Logger.d("Giving up, reached maximum retries of %d", settings.getMaxRetryAttempts());
            resetRetryState();
            return response;
        }
    }

    /**
     * With retries left, waits the fixed retry interval, closes any earlier response and resends;
     * a new IOException recurses here, and a new response is sorted again by handleResponse. Once
     * the counter reaches the maximum, e is rethrown when there is no response, otherwise the
     * failed response is returned.
     */
    private Response handleFailure(RetryChain chain, Response response, IOException e) throws IOException {
        Logger.d("Handling failure: %s", response);
        if (chain.getRetryCount() < settings.getMaxRetryAttempts()) {
            try {
                chain.incrementRetry();
                long delay = settings.getRetryInterval();
                Logger.d("Retrying request %s in %d seconds", chain.getRequest(), delay);
                waitSeconds(delay);
                // The earlier response is closed before resending so its body is released; on the
                // IOException path there is no response to close.
                if (response != null)
                    response.close();
                response = chain.proceed();
                return handleResponse(chain, response);
            } catch (IOException retryFailure) {
                return handleFailure(chain, null, retryFailure);
            }
        }
        Logger.d("Giving up request %s, reached maximum retries of %d", chain.getRequest(),
                settings.getMaxRetryAttempts());
        resetRetryState();
        if (response == null) {
            throw e;
        }
        return response;
    }

    private void resetRetryState() {
        api.setDisabled(false);
        api.setPaused(false);
    }

    private void waitSeconds(long seconds) {
        // Zero or negative delays skip the sleep. An interrupt ends the wait early and the
        // thread's interrupt status is kept.
        if (seconds <= 0)
            return;

        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.w(e, "Failed to wait %s seconds before retry", seconds);
        }
    }

    /**
     * The header holds an absolute epoch time in seconds. Example: reset at 1000 with the clock at
     * 990 gives a 10-second wait. A missing header also fails Long.valueOf with
     * NumberFormatException, so it falls back to now plus the retry interval, which yields the
     * retry interval itself.
     */
    private long parseResetDelay(Response response) {
        String resetHeader = response.header("X-RateLimit-Reset");
        Long resetAt;
        try {
            resetAt = Long.valueOf(resetHeader);
        } catch (NumberFormatException e) {
            resetAt = System.currentTimeMillis() / 1000 + settings.getRetryInterval();
            Logger.w(e, "Could not parse X-RateLimit-Reset header from response");
        }

        // Seconds left until the rate limit resets, never negative
        return Math.max(0L, resetAt - (System.currentTimeMillis() / 1000));
    }

    /**
     * nextInt(1 << attempt) picks 0 to 2^attempt − 1. Example: attempt 3 with a 30-second interval
     * gives one of 0, 30, …, 210 seconds; a result of 0 skips the wait.
     */
    private int backoffDelay(int attempt) {
        Random random = new Random();
        int maxDelay = random.nextInt(1 << attempt) * settings.getRetryInterval();
        Logger.d("Calculated exponential backoff delay: %d", maxDelay);
        return maxDelay;
    }
}
