/*
 * Keeps a queue of report generations, persists their states through the data store and hands the
 * sendable ones to a serial upload task. A single instance is started once with an app token:
 * start stores the token, loads stored generations in the background and requests a session. New
 * bundles enter through enqueueBundle or addCleanupGeneration, which both first wait for that
 * load. A bundle's info is written to the resource store and its generation moves to FormBundle
 * before a send pass runs. Each pass caps in-progress entries under the generations lock, filters
 * them by state and starts an upload whose callbacks update the queue and choose between a backoff
 * retry and the next pass.
 */
package com.jalvibex.library.send;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.R;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.converter.JsonConverterFactory;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.EventListener;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.session.CreateSessionTask;
import com.jalvibex.library.task.session.UploadTask;
import com.jalvibex.library.util.BackoffPolicy;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ExceptionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class SendBundleManager {
    private static final String TAG = "b";

    /**
     * Session-creation task that also sets invalidAppToken when the failure is a JalvibexException
     * of type InvalidAppToken; from then on every send pass is limited to Cleanup entries.
     */
    class ValidatingCreateSessionTask extends CreateSessionTask {
        public ValidatingCreateSessionTask(String appToken) {
            super(appToken);
        }

        /**
         * Routes the post-execute callback into handleResult, which runs the base handling before
         * the token check.
         */
        @Override
        public void onPostExecute(AsyncTaskResult<Boolean> result) {
            handleResult(result);
        }

        @Override
        public void handleResult(AsyncTaskResult<Boolean> result) {
            super.handleResult(result);

            // Successful results and other error types leave the flag as it is; nothing in this
            // class ever sets it back to false.
            if (!result.hasError()) {
                return;
            }

            if (!(result.getError() instanceof JalvibexException)) {
                return;
            }

            JalvibexException jalvibexError = (JalvibexException)result.getError();
            if (jalvibexError.getErrorType() == JalvibexException.JalvibexErrorType.InvalidAppToken) {
                invalidAppToken = true;
            }
        }
    }

    /**
     * One-time background load of stored generations, launched from start; waitForInit blocks on
     * it, and a successful load starts the first send pass.
     */
    class InitializeTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

        private InitializeTask() {
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            return initInBackground(params);
        }

        /**
         * Failures are returned as an error result rather than thrown, so get() in waitForInit
         * returns normally and its fallback reload does not run for them.
         */
        protected AsyncTaskResult<Boolean> initInBackground(Void... params) {
            try {
                loadGenerationsFromStorage();
                // Entries still in SaveData from earlier storage are turned into Cleanup, because
                // their save did not finish. This runs before init completes, so a bundle queued
                // after waitForInit keeps its SaveData state while it is being saved.
                resetSaveDataStates();
            } catch(Exception|OutOfMemoryError e) {
                return new AsyncTaskResult<>(e);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onResult(result);
        }

        /**
         * Runs after the base onPostExecute; a failed load is only logged, so no pass starts here
         * and sending waits for an enqueue, a cleanup entry or an event.
         */
        protected void onResult(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            if (result.hasError()) {
                Logger.logError(TAG, "SendBundleManager.InitializeTask failed", result.getError());
            } else {
                sendNextBundle(true);
            }
        }
    }

    /**
     * Upload task over a filtered copy of the queue, bound to the current app token; its
     * completion decides between a backoff retry and an immediate next pass.
     */
    class SendBundleTask extends UploadTask {
        public SendBundleTask(List<GenerationInfo> sendBundleInfoList) {
            super(appToken, sendBundleInfoList);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onResult(result);
        }

        /**
         * AsyncTask marks the task FINISHED only after onPostExecute returns, so the next pass is
         * started with userTriggered false to get past the running-task check in sendNextBundle.
         */
        protected void onResult(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // failedErrorTypes is filled by onGenerationError during this upload. If errors
            // occurred and no forced send arrived meanwhile, a retry waits for the next backoff
            // delay. Once canRetry is false, nothing is scheduled and the queue waits for a forced
            // trigger.
            if (!forceSend && !failedErrorTypes.isEmpty()) {
                if (backoff.canRetry()) {
                    scheduledRetry = JalvibexManager.getInstance().getSecondaryExecutor().schedule(retryRunnable, backoff.nextDelay(), TimeUnit.MILLISECONDS);
                }
            } else {
                sendNextBundle(false);
            }
        }
    }

    /**
     * Saves one bundle's info on the primary executor; success forces a send pass, and a failure
     * that handleSendFailure judges retryable is saved again after one second.
     */
    class SaveGenerationTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {
        private final SendBundleInfo bundleInfo;
        private final GenerationInfo generationInfo;
        /**
         * Written on the background thread and read in onResult on the main thread, hence
         * volatile.
         */
        private volatile boolean shouldRetry;

        public SaveGenerationTask(SendBundleInfo bundleInfo, GenerationInfo generationInfo) {
            this.bundleInfo = bundleInfo;
            this.generationInfo = generationInfo;
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params){
            return saveInBackground(params);
        }

        /**
         * The failure goes through handleSendFailure, which counts it on the queued entry and may
         * move that entry to Cleanup; its verdict is kept for onResult.
         */
        protected AsyncTaskResult<Boolean> saveInBackground(Void... params){
            try {
                saveGenerationInfo(bundleInfo, generationInfo);
            } catch (Exception|OutOfMemoryError e) {
                Logger.logError(TAG, "SaveGenerationInfoToFilesTask failed", e);
                shouldRetry = handleSendFailure(generationInfo, bundleInfo, e);
                return new AsyncTaskResult<>(e);
            }

            return new AsyncTaskResult<>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            onResult(result);
        }

        protected void onResult(AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // If generation info saved to file
            if (!result.hasError()) {
                // forceSend makes the next pass reset the backoff, and if an upload is still
                // running that pass is skipped but the flag stays set, so the running upload's
                // completion goes straight to a new pass.
                forceSend = true;
                sendNextBundle(true);
            } else if (shouldRetry) {
                scheduleSave(bundleInfo, generationInfo, 1000);
            }
        }
    }

    /**
     * Starts a forced send pass when a network event reports any type other than NotReachable or
     * when the app moves to the foreground. waitForInit blocks the thread delivering the event
     * until loading ends; the pass itself runs in the background.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(String eventName, Object eventData) {
            boolean simNetworkReady = "network".equals(eventName) &&
                    !ObjectUtils.equals(eventData, DeviceInfoProvider.NetworkType.NotReachable.toString());

            boolean appForeground = "app_state".equals(eventName) &&
                    EventLogger.AppState.Foreground.toString().equals(eventData);

            if (simNetworkReady || appForeground) {
                waitForInit();

                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        forceSend = true;
                        try {
                            sendNextBundle(true);
                        } catch(Exception|OutOfMemoryError e) {
                            Logger.logError(TAG, "Failed to start sending bundle.", e);
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives state changes and errors from the upload task, and from saveGenerationInfo, and
     * mirrors them into the queue.
     */
    private final SendBundleCallback sendListener = new SendBundleCallback() {
        @Override
        public void onGenerationComplete(GenerationInfo generationInfo) {
            final ArrayList<GenerationInfo> snapshot;
            synchronized (generations) {
                Logger.logInfo(TAG, "Generation " + generationInfo.Generation + " changed to " + generationInfo.BundleState.toString(), true);

                // The queued entry is found by generation number. A Complete generation is dropped
                // from the queue; any other state, together with the issue response, is copied
                // onto the queued entry.
                GenerationInfo matchedGeneration = findGeneration(generations, generationInfo.Generation);
                if (generationInfo.BundleState == GenerationInfo.State.Complete) {
                    generations.remove(matchedGeneration);
                } else {
                    matchedGeneration.BundleState = generationInfo.BundleState;
                    // Save issue response
                    matchedGeneration.CreateIssueResponse = generationInfo.CreateIssueResponse;
                }

                // The copy is taken under the lock and saved outside it, so the disk write does
                // not hold up other threads waiting on generations.
                generationsSnapshot.clear();
                generationsSnapshot.addAll(generations);
                snapshot = new ArrayList<>(generationsSnapshot);
            }

            JalvibexManager.getInstance().getDataStore().saveGenerations(snapshot);
        }

        @Override
        public void onGenerationError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable throwable){
            JalvibexException.JalvibexErrorType errorType = JalvibexException.JalvibexErrorType.fromThrowable(throwable);
            // hadError is true only if this type was already seen in the current pass, because
            // sendNextBundle clears the set when a pass starts.
            boolean hadError = failedErrorTypes.contains(errorType);

            failedErrorTypes.add(errorType);

            // These two types only count toward the backoff decision; the entry itself is left
            // unchanged.
            if (errorType == JalvibexException.JalvibexErrorType.NetworkUnavailable ||
                    errorType == JalvibexException.JalvibexErrorType.DeadSystem) {
                // ignore
            } else if (errorType == JalvibexException.JalvibexErrorType.SessionNotInitialized) {

                // Only the first SessionNotInitialized error of a pass requests a session, so many
                // failing generations lead to one ensureSession call.
                if (!hadError) {
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ensureSession();
                            } catch(Exception|OutOfMemoryError e) {
                                Logger.logError(TAG, "Failed to start CreateSessionTask.", e);
                            }
                        }
                    });
                }
            } else {
                // Other errors go through per-entry error counting; the returned retry verdict is
                // not used here, and the entry's new state is saved for later passes.
                handleSendFailure(generationInfo, sendBundleInfo, throwable);
            }
        }
    };

    private static SendBundleManager instance;

    private InitializeTask initTask;
    private UploadTask sendTask;

    private volatile String appToken;
    /**
     * Working queue of generation entries; in this class every access to it happens inside
     * synchronized(generations) blocks.
     */
    private final ArrayList<GenerationInfo> generations = new ArrayList<>();
    /**
     * Only used by onGenerationComplete, as the list that is copied and persisted.
     */
    private final ArrayList<GenerationInfo> generationsSnapshot = new ArrayList<>();
    /**
     * Error types seen since the current pass started; cleared at the start of each pass and read
     * when the upload finishes.
     */
    private final Set<JalvibexException.JalvibexErrorType> failedErrorTypes = new HashSet<>();
    private Retrofit retrofit;
    private final Object retrofitLock = new Object();
    private boolean started;

    private final BackoffPolicy backoff = new BackoffPolicy(1000L, 10, 2.0f, true);

    /**
     * Set by every explicit trigger; the next pass consumes it to reset the backoff, and while it
     * is set a finishing upload starts a pass at once instead of scheduling a retry.
     */
    private volatile boolean forceSend;
    /**
     * Pending backoff retry; each pass cancels it so retries do not pile up.
     */
    private Future scheduledRetry;

    private volatile CreateSessionTask createSessionTask;
    private final Object sessionLock = new Object();
    private volatile boolean invalidAppToken;

    private volatile ReportAttachmentsProvider attachmentsProvider;

    public boolean isInvalidAppToken() {
        return invalidAppToken;
    }

    public static SendBundleManager getInstance() {

        if (instance == null) {
            synchronized (SendBundleManager.class) {
                if (instance == null) {
                    instance = new SendBundleManager();
                }
            }
        }

        return instance;
    }

    private SendBundleManager() {
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Starts a new session task when none exists or the last one finished without a stored session
     * response. ensureSession takes sessionLock again, which works because Java monitors are
     * reentrant. The result stays null if no task was ever created, for example while remotely
     * disabled.
     */
    public CreateSessionTask getCreateSessionTask() {
        synchronized (sessionLock) {
            if (createSessionTask == null || ((createSessionTask.getStatus() == AsyncTask.Status.FINISHED) &&
                    (JalvibexManager.getInstance().getDataStore().getSessionResponse() == null))) {

                ensureSession();
            }

            return createSessionTask;
        }
    }

    /**
     * Cancels the current task without interrupting it and drops it, so ensureSession can create a
     * fresh one; creation is still skipped while a session response is stored.
     */
    public void resetSession() {
        synchronized (sessionLock) {
            if (createSessionTask != null) {
                createSessionTask.cancel(false);
                createSessionTask = null;
            }

            ensureSession();
        }
    }

    /**
     * Builds the client once, pinning certificates for the backend host pattern from the pins in
     * resources, with the base URL taken from the "endpoint" option and JSON conversion.
     */
    public Retrofit getRetrofit() {
        if (retrofit == null) {

            synchronized (retrofitLock) {
                if (retrofit == null) {

                    String[] certPins = JalvibexManager.getInstance().getApplication().getResources().getStringArray(R.array.jalvibex_pins);
                    CertificatePinner certPinner = (new CertificatePinner.Builder())
                            .add("*.sdk-backend.example", certPins)
                            .build();

                    OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                            .certificatePinner(certPinner);

                    Retrofit.Builder builder = new Retrofit.Builder();
                    String apiEndpoint = JalvibexManager.getInstance().getStringOption("endpoint", "https://api.sdk-backend.example");
                    builder.baseUrl(apiEndpoint);
                    builder.addConverterFactory(new JsonConverterFactory());
                    builder.client(okHttpClientBuilder.build());
                    retrofit = builder.build();
                }
            }
        }
        return retrofit;
    }

    /**
     * Only the first call has any effect. A stored token that differs from the new one means the
     * saved session response belongs to the old token, so it is cleared before the new token is
     * stored.
     */
    public void start(String appToken) {
        if (started) {
            return;
        }

        this.appToken = appToken;

        String storedAppToken = JalvibexManager.getInstance().getDataStore().getStoredAppToken();
        if (!StringUtils.isNullOrEmpty(storedAppToken) &&
            !ObjectUtils.equals(storedAppToken, this.appToken)) {

            // Remove appToken dependant data
            JalvibexManager.getInstance().getDataStore().setSessionResponse((CreateSessionResponse)null);
        }

        JalvibexManager.getInstance().getDataStore().setAppToken(this.appToken);

        initTask = new InitializeTask();
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ensureSession();

        started = true;
    }

    public void refreshSession() {
        ensureSession();
    }

    /**
     * Linear scan for the smallest generation number, with null for an empty queue; for example,
     * entries 5, 3 and 8 give 3.
     */
    public Integer getMinGeneration(){
        synchronized(this.generations){
            if (this.generations.size() == 0) {
                return null;
            } else {
                int minGeneration = this.generations.get(0).Generation;
                for (int i = 1; i < this.generations.size(); i++) {
                    int generation = this.generations.get(i).Generation;
                    if (generation < minGeneration) {
                        minGeneration = generation;
                    }
                }

                return minGeneration;
            }
        }
    }

    /**
     * Queues a generation directly in Cleanup state and forces a pass. sendNextBundle is called
     * while holding the generations lock, which it takes again reentrantly.
     */
    public void addCleanupGeneration(int generation){
        waitForInit();

        GenerationInfo generationInfo = new GenerationInfo(generation, null);
        generationInfo.BundleState = GenerationInfo.State.Cleanup;

        synchronized (generations) {
            generations.add(generationInfo);
            forceSend = true;
            sendNextBundle(true);
        }
    }

    public void enqueueBundle(final SendBundleInfo sendBundleInfo, int generation) {
        waitForInit();

        final GenerationInfo generationInfo = new GenerationInfo(generation, JalvibexManager.getInstance().getResourceStore().getStorageType());

        synchronized (generations) {
            // The queue gets a copy while the original object is saved; onGenerationComplete then
            // copies the saved state onto the queued copy by generation number.
            generations.add(new GenerationInfo(generationInfo));
        }

        if (sendBundleInfo.type == Report.Type.Crash || sendBundleInfo.type == Report.Type.Error) {
            // Crash and error bundles are saved synchronously, with retries
            ThreadUtils.runWithRetry(new ThreadUtils.RetryTask() {
                @Override
                public void execute() throws Exception {
                    saveGenerationInfo(sendBundleInfo, generationInfo);
                }
            }, 100, 10, TAG);

            // An Error bundle then gets a forced pass through retryRunnable; a Crash bundle starts
            // no pass here.
            if (sendBundleInfo.type != Report.Type.Crash) {
                forceSend = true;
                retryRunnable.run();
            }
        } else {
            // Other report types are saved by a SaveGenerationTask on the primary executor,
            // without blocking the caller.
            scheduleSave(sendBundleInfo, generationInfo, 0);
        }
    }

    /**
     * Does nothing while disabled remotely. A task is created only when none exists or the last
     * one finished, and only while no session response is stored.
     */
    private void ensureSession() {
        if (JalvibexManager.getInstance().isDisabledRemotely()) {
            return;
        }

        boolean needCreateTask;
        synchronized (sessionLock) {
            // A new task is created only if none exists or the previous one has finished, and only
            // while no session response (valid or marked invalid) is stored.
            needCreateTask = (createSessionTask == null || (createSessionTask.getStatus() == AsyncTask.Status.FINISHED)) &&
                    (JalvibexManager.getInstance().getDataStore().getSessionResponse() == null);

            if (needCreateTask) {
                createSessionTask = new ValidatingCreateSessionTask(appToken);
                // From here needCreateTask means the new task must be executed from the main
                // thread, because background execution is not allowed.
                needCreateTask = !ThreadUtils.isBackgroundAllowed();
                if (!needCreateTask) {
                    createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        if (needCreateTask) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (sessionLock) {
                        createSessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**
     * Blocks until InitializeTask finishes. If get() throws, for example when interrupted,
     * cancelled or called before start so that initTask is null, the stored generations are loaded
     * directly instead.
     */
    private void waitForInit() {
        try {
            initTask.get();
        } catch(Exception e) {
            loadGenerationsFromStorage();
        }
    }

    /**
     * Appends stored entries to whatever is already queued; a null result from the store leaves
     * the queue unchanged.
     */
    private void loadGenerationsFromStorage() {
        synchronized(generations) {
            ArrayList<GenerationInfo> storedGenerations = JalvibexManager.getInstance().getDataStore().loadGenerations();
            if (storedGenerations != null) {
                generations.addAll(storedGenerations);
            }
        }
    }

    /**
     * A delay of 0 starts a SaveGenerationTask at once on the primary executor. A positive delay
     * waits on the secondary executor, then moves through runInBackground and calls this method
     * again with 0.
     */
    private void scheduleSave(final SendBundleInfo sendBundleInfo, final GenerationInfo generationInfo, int delay) {
        if (delay == 0) {
            new SaveGenerationTask(sendBundleInfo, generationInfo).executeOnExecutor(JalvibexManager.getInstance().getPrimaryExecutor());
        } else {
            JalvibexManager.getInstance().getSecondaryExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                scheduleSave(sendBundleInfo, generationInfo, 0);
                            } catch (Exception|OutOfMemoryError e) {
                                Logger.logError(TAG, "Failed to start SaveGenerationInfoTask.", e);
                            }
                        }
                    });
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns copies, so the upload works on its own objects and reports back through
     * sendListener; a null filter keeps every entry. For example, filter Cleanup over states
     * FormBundle and Cleanup returns one copy.
     */
    private ArrayList<GenerationInfo> filterByState(ArrayList<GenerationInfo> generations, GenerationInfo.State stateFilter){
        final ArrayList<GenerationInfo> generationsFiltered = new ArrayList<>(generations.size());
        for (GenerationInfo generationInfo : generations){
            if (stateFilter == null || stateFilter == generationInfo.BundleState) {
                generationsFiltered.add(new GenerationInfo(generationInfo));
            }
        }

        return generationsFiltered;
    }

    /**
     * Used for backoff retries and forced Error sends. It starts a pass in the background with
     * userTriggered true, so the pass is skipped while an upload is still running.
     */
    private final Runnable retryRunnable = new Runnable(){
        @Override
        public void run(){
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendNextBundle(true);
                    } catch (Exception|OutOfMemoryError e) {
                        Logger.logError(TAG, "Failed to start sending bundle.", e);
                    }
                }
            });
        }
    };

    /**
     * userTriggered true skips the pass while an upload is running; only the upload's own
     * completion passes false.
     */
    private void sendNextBundle(boolean userTriggered){
        if (userTriggered && sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        final ArrayList<GenerationInfo> generationsFiltered;
        synchronized (generations) {
            trimGenerations();

            // Stops when the queue is empty or every entry is still being saved, so saves in
            // flight never start an upload; forceSend and the error set stay as they are.
            if (!hasPendingGenerations(generations)) {
                return;
            }

            boolean disabledRemotely = JalvibexManager.getInstance().isDisabledRemotely();
            // When the service is disabled remotely, every entry becomes Cleanup before filtering.
            if (disabledRemotely) {
                for(GenerationInfo generationInfo : generations){
                    generationInfo.BundleState = GenerationInfo.State.Cleanup;
                }
            }

            // Only cleanup runs with an invalid app token or when Wi-Fi is required but not connected
            JalvibexManager jalvibexManager = JalvibexManager.getInstance();
            boolean cleanupOnly = invalidAppToken ||
                    (jalvibexManager.getConfig().isWifiOnly() &&
                    jalvibexManager.getDeviceInfo().getNetworkType(jalvibexManager.getApplication()) != DeviceInfoProvider.NetworkType.Wifi);

            GenerationInfo.State stateFilter = cleanupOnly ? GenerationInfo.State.Cleanup : null;

            generationsFiltered = filterByState(generations, stateFilter);

            if (generationsFiltered.size() > 0) {
                sendTask = new SendBundleTask(generationsFiltered);
            } else {
                sendTask = null;
            }

            // Cleared per pass so SendBundleTask only sees errors from its own upload.
            failedErrorTypes.clear();

            if (forceSend) {
                backoff.reset();
                forceSend = false;
            }

            if (scheduledRetry != null) {
                scheduledRetry.cancel(false);
            }
        }

        // Started outside the lock on AsyncTask's serial executor, so uploads run one at a time.
        if (sendTask != null) {
            sendTask.addListener(sendListener);
            sendTask.addAttachmentsProvider(attachmentsProvider);
            sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Caps in-progress entries (FormBundle, CreateIssue, UploadBundle) at half the configured
     * maximum, with a floor of 2; for example, a maximum of 10 gives 5, and 3 gives 2 because 3/2
     * is 1.
     */
    private void trimGenerations(){
        final int maxSendQueue = Math.max(2, JalvibexManager.getInstance().getConfig().getMaxGenerations() / 2);
        int inProgressCount = 0;
        int diff;

        for (GenerationInfo generationItem : generations){
            if (generationItem.BundleState == GenerationInfo.State.FormBundle ||
                generationItem.BundleState == GenerationInfo.State.CreateIssue ||
                generationItem.BundleState == GenerationInfo.State.UploadBundle) {

                ++inProgressCount;
            }
        }

        diff = inProgressCount - maxSendQueue;
        if (diff > 0){
            // The sort works on a copy so queue order is kept, but the copy holds the same
            // objects, so state changes apply to the queued entries.
            ArrayList<GenerationInfo> generationsCopy = new ArrayList<>(generations);

            Collections.sort(generationsCopy, GenerationInfo.GenerationComparator);
            // For example, 7 in progress with a limit of 5 marks the first 2 in-progress entries in
            // GenerationComparator order as Cleanup.
            for(int i = 0; i < generationsCopy.size() && diff > 0; ++i){
                GenerationInfo generationItem = generationsCopy.get(i);
                if (generationItem.BundleState == GenerationInfo.State.FormBundle ||
                    generationItem.BundleState == GenerationInfo.State.CreateIssue ||
                    generationItem.BundleState == GenerationInfo.State.UploadBundle) {
                    generationItem.BundleState = GenerationInfo.State.Cleanup;
                    --diff;
                }
            }
        }
    }

    /**
     * Called only from initialization, before any new bundle can be queued.
     */
    private void resetSaveDataStates(){
        synchronized(generations){
            for(GenerationInfo generationItem : generations){
                if (generationItem.BundleState == GenerationInfo.State.SaveData){
                    generationItem.BundleState = GenerationInfo.State.Cleanup;
                }
            }
        }
    }

    /**
     * True as soon as one entry is in a state other than SaveData; false for an empty list.
     */
    private boolean hasPendingGenerations(List<GenerationInfo> generationsList){
        for(GenerationInfo generationItem : generationsList){
            if (generationItem.BundleState != GenerationInfo.State.SaveData){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first entry with that generation number, or null if there is none.
     */
    private GenerationInfo findGeneration(List<GenerationInfo> generationsList, int generation) {
        for (int index = 0; index < generationsList.size(); ++index) {
            if (generationsList.get(index).Generation == generation) {
                return generationsList.get(index);
            }
        }

        return null;
    }

    /**
     * Removes the queued entry, updates its counters and state, appends it at the end of the queue
     * and saves a copy outside the lock. The branch is chosen by the caller's object state, while
     * the counts are kept on the queued entry.
     */
    private boolean handleSendFailure(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable throwable) {
        boolean shouldRetry = false;
        final ArrayList<GenerationInfo> snapshot;

        synchronized (generations) {
            Logger.logError(TAG, "Send bundle failed for generation " + generationInfo.Generation, throwable);

            GenerationInfo generationFromQueue = findGeneration(generations, generationInfo.Generation);
            generations.remove(generationFromQueue);
            if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {
                // In FormBundle, only failures that hasSpecificException matches to
                // OutOfMemoryError are counted and retried; any other error sends the entry
                // straight to Cleanup.
                boolean isRetryable = ExceptionUtils.hasSpecificException(throwable, OutOfMemoryError.class);
                if (isRetryable) {
                    int formBundleErrorLimit = JalvibexManager.getInstance().getConfig().getFormBundleErrorLimit();
                    int limit;
                    // An out-of-memory failure on an Error report whose own captured exception was
                    // also out of memory gets five times the limit; with a limit of 3, such an
                    // entry moves to Cleanup at its 15th failure instead of its 3rd.
                    if (isOutOfMemoryFromReport(sendBundleInfo, throwable)) {
                        limit = formBundleErrorLimit * 5;
                    } else {
                        limit = formBundleErrorLimit;
                    }

                    generationFromQueue.FormBundleErrorCount += 1;
                    if (generationFromQueue.FormBundleErrorCount >= limit) {
                        generationFromQueue.BundleState = GenerationInfo.State.Cleanup;
                    } else {
                        shouldRetry = true;
                    }
                } else {
                    generationFromQueue.BundleState = GenerationInfo.State.Cleanup;
                }
            } else { // upload, create issue, save data errors
                generationFromQueue.SendErrorCount += 1;

                int errorLimit = JalvibexManager.getInstance().getConfig().getSendErrorLimit();
                // Takes the larger of the caller's count and the queued count, so errors counted
                // on either object are kept.
                int bundleSendErrorCount = Math.max(generationInfo.SendErrorCount, generationFromQueue.SendErrorCount);

                // SaveData failures reach Cleanup at a fifth of the limit, using integer division.
                // With a limit of 10, SaveData stops after 2 errors and other states after 10. Any
                // limit below 5 gives 0, so the first SaveData failure ends it.
                if (generationInfo.BundleState == GenerationInfo.State.SaveData &&
                        bundleSendErrorCount >= (errorLimit / 5)) {

                    shouldRetry = false;
                    generationFromQueue.BundleState = GenerationInfo.State.Cleanup;
                } else {

                    shouldRetry = true;
                }

                // The overall limit applies in every state and overrides the retry decided above.
                if (bundleSendErrorCount >= errorLimit) {

                    shouldRetry = false;
                    generationFromQueue.BundleState = GenerationInfo.State.Cleanup;
                }
            }

            generations.add(generationFromQueue);
            snapshot = new ArrayList<>(generations);
        }

        JalvibexManager.getInstance().getDataStore().saveGenerations(snapshot);

        return shouldRetry;
    }

    /**
     * Writes the bundle info, then marks the given object FormBundle and reports it through
     * onGenerationComplete, which updates and persists the queue. If the write throws, the state
     * is left unchanged and the exception reaches the caller.
     */
    private void saveGenerationInfo(SendBundleInfo sendBundleInfo, GenerationInfo generationInfo) throws IOException {
        JalvibexManager.getInstance().getResourceStore().saveBundleInfo(generationInfo.Generation, sendBundleInfo);
        generationInfo.BundleState = GenerationInfo.State.FormBundle;
        sendListener.onGenerationComplete(generationInfo);
    }

    /**
     * True only for Error reports that carry crash info, when both the failure and the report's
     * captured exception match OutOfMemoryError.
     */
    private static boolean isOutOfMemoryFromReport(SendBundleInfo sendBundleInfo, Throwable t) {
        if (sendBundleInfo == null || sendBundleInfo.crashInfo == null || sendBundleInfo.type != Report.Type.Error) {
            return false;
        }

        return ExceptionUtils.hasSpecificException(t, OutOfMemoryError.class) &&
                ExceptionUtils.hasSpecificException(sendBundleInfo.crashInfo.exception, OutOfMemoryError.class);
    }
}
