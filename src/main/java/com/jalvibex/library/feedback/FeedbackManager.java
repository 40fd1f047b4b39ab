/*
 * Keeps a local feedback conversation in step with the server. Outgoing messages are queued in a
 * MessageStore and posted one at a time, new messages are fetched by a recurring job, older pages
 * are fetched on demand, and unread messages are reported read in batches. Each exchange runs in
 * its own AsyncTask: the background half calls the service and updates the store while holding the
 * store's monitor, and the main-thread half updates the shared FeedbackState and notifies a
 * snapshot of the registered listeners. initialize must be called first, because every store read
 * waits on the single InitializeTask and that task also creates the service the other tasks call.
 * A fixed-delay refresh and an optional background fetch both go through the same fetch routine,
 * which does nothing while offline, while the app token is invalid or while feedback is disabled
 * remotely.
 */
package com.jalvibex.library.feedback;

import android.os.AsyncTask;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.R;
import com.jalvibex.library.events.TraceEventSource;
import com.jalvibex.library.resourcestore.FileResourceStore;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;
import com.jalvibex.library.serverapi.data.feedback.User;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.task.session.CreateSessionTask;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.TimeUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Exchanges feedback messages with the server, keeps them in the message store
 * and notifies registered listeners.
 */
public class FeedbackManager implements TraceEventSource {

    ////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = "a";

    // How many messages to preload going back in time
    private static final int kOlderMessagesCount = 20;

    // How many messages to fetch in one request
    private static final int kMessagesFetchCount = 500;

    // If the newest stored message is younger than this, fetch new messages on start (ms)
    private static final long kFeedbackFetchTimeout = 7 * 24 * 60 * 60 * 1000;

    // Period of the scheduled refresh (ms)
    private static final long kCheckPeriod = 5 * 1000;

    // How often fetch for messages in background (ms)
    private static final long kPeriodicFetchPeriod = 4 * 60 * 60 * 1000;

    // Number of received messages after which no more older messages are loaded
    private static final int kFeedbackStorageLimit = 500;

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Public types
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Listener of server events
     */
    public interface FeedbackListener {

        /**
         * Called on the main thread with the page a LoadPreviousPageTask fetched. It is also
         * called from requestPreviousPage, when offline with an empty store, with a one-element
         * list that holds a synthetic greeting.
         */
        void onPreviousPageLoaded(ArrayList<ReceivedMessage> feedbackItems);

        /**
         * Called after a new-message load only when the load returned at least one message. It is
         * also called once from addListener, with the whole stored list, when a newly added
         * listener asks to be connected.
         */
        void onMessagesLoaded(ArrayList<ReceivedMessage> feedbackItems);

        /**
         * Called after the server accepted a queued message, with the queued original and the
         * server's copy that replaced it in the store.
         */
        void onMessageSent(InitialMessage sourceMessage, ReceivedMessage destMessage);

        /**
         * Called when a previous-page load cannot go ahead: the device is offline, the app token
         * is invalid, or a LoadPreviousPageTask failed. FeedbackState.errorKind is set before each
         * call.
         */
        void onFeedbackUnavailable();

        /**
         * Called on the thread that called addInitialMessage, after the message is queued and
         * before any send is attempted.
         */
        void onInitialMessageAdded(InitialMessage message);
    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////

    private volatile JalvibexService service;

    /**
     * Guarded by its own monitor. Callbacks iterate over copies from getListeners, so a listener
     * can add or remove itself during a callback.
     */
    private final List<FeedbackListener> listeners = new ArrayList<>();
    /**
     * Receives the developer message texts from each fetch. Whether it is set also decides whether
     * resume schedules the background fetch.
     */
    private volatile OnNewFeedbackListener newFeedbackListener;

    /**
     * Shared with callers through getState. Its loading, exhausted and errorKind fields are
     * written here from caller threads, background threads and the main thread.
     */
    private final FeedbackState state = new FeedbackState();

    /**
     * Reads periodicFetchTask only when it runs, so it sees that field even though the field is
     * declared below.
     */
    private final Runnable scheduledRefresh = new Runnable() {
        @Override
        public void run() {
            periodicFetchTask.run();
        }
    };

    /**
     * The gate checks run on whichever thread calls run: a scheduler thread, or the main thread
     * when called from InitializeTask. The work itself is handed to a background thread, where it
     * retries a failed previous-page load, pushes queued outgoing messages, pushes read receipts,
     * then starts a new-message load unless one is still running.
     */
    private final Runnable periodicFetchTask = new Runnable() {
        @Override
        public void run() {

            if (JalvibexManager.getInstance().isDisabledRemotely()) {
                return;
            }

            if (JalvibexManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable ||
                    SendBundleManager.getInstance().isInvalidAppToken()) {
                return;
            }

            // hasMoreMessages becomes true after a finished load in which the store reported no
            // new messages. While that stays true and still no new messages exist, the whole fetch
            // is skipped.
            synchronized (messageStore) {
                if (hasMoreMessages && !messageStore.hasNewMessages()) {
                    return;
                }
            }

            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A previous-page load that failed for network reasons is retried here, so
                        // it runs again once the recurring job finds the network reachable.
                        if (state.errorKind == FeedbackState.FeedbackErrorKind.NetworkRelated) {
                            requestPreviousPage();
                        }

                        startSendTask();
                        startMarkAsReadTask();

                        // A new load starts only when none is still running. An AsyncTask instance
                        // can execute only once, so a fresh task is created each time.
                        if (mLoadNewMessagesTask != null && mLoadNewMessagesTask.getStatus() != AsyncTask.Status.FINISHED) {
                            return;
                        }

                        mLoadNewMessagesTask = new LoadNewMessagesTask();
                        mLoadNewMessagesTask.execute();
                    } catch (Exception | OutOfMemoryError ex) {
                        Logger.logError(LOG_TAG, "Failed to start mLoadNewMessagesTask.", ex);
                    }
                }
            });
        }
    };

    /**
     * A single instance whose completion every store read waits on through awaitInitialization.
     * AsyncTask allows only one execute per instance, which is why initialize returns early once
     * initialized is set.
     */
    private final InitializeTask initializeTask = new InitializeTask();
    /**
     * Serves both as the message container and as the lock for every compound read or update of
     * the messages.
     */
    private final MessageStore messageStore = new MessageStore();
    /**
     * These hold the last started task of each kind. A new task of a kind is started only when the
     * previous one is null or FINISHED.
     */
    private LoadNewMessagesTask mLoadNewMessagesTask;
    private SendMessageTask mSendMessageTask;
    private MarkMessageAsReadTask mMarkMessageAsReadTask;
    private volatile boolean initialized;
    /**
     * Fallback text for the synthetic greeting, used when the store has no pending text.
     */
    private volatile String mDefaultText;
    private static int loadCount = 0;
    /**
     * Lower bound for the next new-message load. A successful send sets it from the oldest stored
     * timestamp and a successful load clears it; while it is null, getOldestTimestamp is used
     * instead.
     */
    private volatile Long pendingSince;
    // Whether there are more messages on server than locally
    private volatile boolean hasMoreMessages;
    // Whether publishing latest messages is enabled
    private volatile boolean periodicEnabled;
    /**
     * Kept so cancelRefresh and cancelPeriodicFetch can stop the schedules. Both fields are
     * volatile so every reader sees the latest handle or null.
     */
    private volatile ScheduledFuture<?> scheduledRefreshFuture;
    private volatile ScheduledFuture<?> periodicFetchFuture;

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Public methods
    ////////////////////////////////////////////////////////////////////////////////

    public void setDefaultText(String text) {
        // Read only when a synthetic greeting is built, so changing it affects only greetings
        // built later.
        mDefaultText = text;
    }

    /**
     * Repeat calls are ignored. The steps run in order: the store is opened from disk, the
     * persisted hasMore flag is restored, then InitializeTask starts in the background.
     */
    public void initialize(FileResourceStore resourceStore) {
        if (initialized) {
            return;
        }

        messageStore.open(resourceStore.getFeedbackMessagesPath());
        hasMoreMessages = JalvibexManager.getInstance().getDataStore().hasMoreFeedbackMessages();
        initializeTask.execute();
        initialized = true;
    }

    /**
     * Reopens the store from the resource store's path without touching initialization, the
     * persisted flag or any running task.
     */
    public void loadStoredMessages() {
        messageStore.open(JalvibexManager.getInstance().getResourceStore().getFeedbackMessagesPath());
    }

    /**
     * Removing first moves an existing listener to the end of the list instead of adding it twice.
     * The connect callback fires only for a listener that was not registered before, and
     * getReceivedMessages blocks the calling thread until initialization finishes.
     */
    public void addListener(FeedbackListener listener, boolean callConnect) {
        boolean replaced;
        synchronized (listeners) {
            replaced = listeners.remove(listener);
            listeners.add(listener);
        }
        if (callConnect && !replaced) {
            listener.onMessagesLoaded(getReceivedMessages());
        }
    }

    public void removeListener(FeedbackListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The copy is taken under the lock, so notification loops run without holding it.
     */
    private List<FeedbackListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Passing null stops the background fetch. The first non-null listener is stored before resume
     * is called, because resume schedules only when newFeedbackListener is set. If periodic mode
     * is off, the listener is only stored and a later resume starts the schedule; swapping one
     * non-null listener for another keeps the existing schedule.
     */
    public void setNewFeedbackListener(OnNewFeedbackListener listener) {
        if (listener == null) {
            cancelPeriodicFetch();
        } else if (newFeedbackListener == null && periodicEnabled) {
            newFeedbackListener = listener;
            resume();
        }

        newFeedbackListener = listener;
    }

    /**
     * Picks one of three outcomes from connectivity and token validity. Only the online,
     * valid-token branch contacts the server; it clears errorKind and keeps loading set until the
     * task's result is handled.
     */
    public void requestPreviousPage() {

        if (JalvibexManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable) {
            // When nothing is stored yet, a synthetic greeting is stored and delivered. Its text
            // is the pending text, else the default text, else the resource string, so listeners
            // get at least that one message while offline.
            if (getReceivedMessages().size() == 0) {
                ReceivedMessage local;
                synchronized (messageStore) {
                    local = createLocalMessage(messageStore.getPendingText());
                    messageStore.addLocalMessage(local);
                }
                ArrayList<ReceivedMessage> list = new ArrayList<>();
                list.add(local);

                for (FeedbackListener listener : getListeners()) {
                    listener.onPreviousPageLoaded(list);
                }
            }

            // Setting NetworkRelated makes the recurring fetch call this method again on a later
            // run.
            state.errorKind = FeedbackState.FeedbackErrorKind.NetworkRelated;
            for (FeedbackListener listener : getListeners()) {
                listener.onFeedbackUnavailable();
            }
        } else if (SendBundleManager.getInstance().isInvalidAppToken()) {
            state.errorKind = FeedbackState.FeedbackErrorKind.General;
            for (FeedbackListener listener : getListeners()) {
                listener.onFeedbackUnavailable();
            }
        } else {
            state.errorKind = null;
            state.loading = true;
            new LoadPreviousPageTask().execute();
        }
    }

    /**
     * Read receipts are attempted right after, because the added messages may include unread ones.
     */
    public void addReceivedMessages(List<ReceivedMessage> messages) {
        synchronized (messageStore) {
            messageStore.addMessages(messages);
        }
        startMarkAsReadTask();
    }

    /**
     * The steps run in order: store, then listeners, then send. Listeners therefore see the
     * message as queued before any send result is delivered.
     */
    public void addInitialMessage(InitialMessage message) {
        synchronized (messageStore) {
            messageStore.addInitialMessage(message);
        }
        for (FeedbackListener listener : getListeners()) {
            listener.onInitialMessageAdded(message);
        }
        startSendTask();
    }

    /**
     * Called with the messages the screen has shown; the unread ones among the stored messages are
     * then reported as read.
     */
    public void markMessagesAsRead(ArrayList<ReceivedMessage> shownMessages) {
        // Only whether the argument is empty matters; the ids that get reported come from the
        // store's own unread list.
        if (!shownMessages.isEmpty()) {
            startMarkAsReadTask();
        }
    }

    /**
     * Does nothing while offline, with an invalid token, or while a previous batch is still
     * running. After a success, handleMarkAsReadResult calls this again, so batches repeat until
     * the store reports no unread ids.
     */
    private void startMarkAsReadTask() {
        if (JalvibexManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable ||
                SendBundleManager.getInstance().isInvalidAppToken()) {
            return;
        }

        if (mMarkMessageAsReadTask != null && mMarkMessageAsReadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        ArrayList<String> unread = getUnreadIds();
        if (unread.size() != 0) {
            mMarkMessageAsReadTask = new MarkMessageAsReadTask(unread);
            mMarkMessageAsReadTask.execute();
        }
    }

    /**
     * Sends only the first queued message. handleSendResult calls this again after each success,
     * so queued messages go out one at a time in store order. After a failure, nothing is resent
     * until the recurring fetch, the scheduled refresh or addInitialMessage calls here again.
     */
    private synchronized void startSendTask() {
        if (JalvibexManager.getInstance().getNetworkType() == DeviceInfoProvider.NetworkType.NotReachable ||
                SendBundleManager.getInstance().isInvalidAppToken()) {
            return;
        }
        if (mSendMessageTask != null && mSendMessageTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        ArrayList<InitialMessage> messages = getInitialMessages();
        if (messages.size() != 0) {
            mSendMessageTask = new SendMessageTask(messages.get(0));
            mSendMessageTask.execute();
        }
    }

    /**
     * This reader and the two below block until InitializeTask's background part has finished,
     * then read while holding the store lock.
     */
    public ArrayList<ReceivedMessage> getReceivedMessages() {
        awaitInitialization();
        synchronized (messageStore) {
            return messageStore.getReceivedMessages();
        }
    }

    public ArrayList<InitialMessage> getInitialMessages() {
        awaitInitialization();
        synchronized (messageStore) {
            return messageStore.getInitialMessages();
        }
    }

    private ArrayList<String> getUnreadIds() {
        awaitInitialization();
        synchronized (messageStore) {
            return messageStore.getUnreadIds();
        }
    }

    public FeedbackState getState() {
        return state;
    }

    /**
     * Any existing refresh schedule is cancelled first, so repeated calls leave exactly one
     * schedule.
     */
    public void scheduleRefresh() {
        ScheduledThreadPoolExecutor executor = JalvibexManager.getInstance().getSecondaryExecutor();
        cancelRefresh();
        // Runs every kCheckPeriod = 5 * 1000 = 5000 ms, with the first run after the same delay.
        scheduledRefreshFuture = executor.scheduleWithFixedDelay(scheduledRefresh, kCheckPeriod, kCheckPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a run already in progress finish and stops only future runs.
     */
    public void cancelRefresh() {
        ScheduledFuture<?> future = scheduledRefreshFuture;
        if (future != null) {
            future.cancel(false);
            scheduledRefreshFuture = null;
        }
    }

    private void cancelPeriodicFetch() {
        ScheduledFuture<?> future = periodicFetchFuture;
        if (future != null) {
            future.cancel(false);
            periodicFetchFuture = null;
        }
    }

    /**
     * Turns off periodic mode and cancels the background schedule. The refresh schedule from
     * scheduleRefresh keeps running.
     */
    @Override
    public void pause() {
        periodicEnabled = false;
        cancelPeriodicFetch();
    }

    @Override
    public void resume() {
        // Periodic mode is recorded even when no listener is set, so a later
        // setNewFeedbackListener can start the schedule.
        periodicEnabled = true;

        if (newFeedbackListener != null) {
            ScheduledThreadPoolExecutor executor = JalvibexManager.getInstance().getSecondaryExecutor();
            cancelPeriodicFetch();
            // The fetch runs every kPeriodicFetchPeriod = 4 * 60 * 60 * 1000 = 14,400,000 ms, with
            // the first run after the same delay; any earlier schedule is cancelled just before.
            periodicFetchFuture = executor.scheduleWithFixedDelay(periodicFetchTask, kPeriodicFetchPeriod,
                    kPeriodicFetchPeriod, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Blocks until InitializeTask's background part has returned. initialize must have been called
     * first, otherwise get waits on a task that was never started. Failures and interruptions are
     * logged and the caller carries on.
     */
    private void awaitInitialization() {
        try {
            initializeTask.get();
        } catch (Exception ex) {
            Logger.logError(LOG_TAG, "FeedbackManager.InitializeTask failed", ex);
        }
    }

    /**
     * Example: 500 or more received messages set exhausted, while 499 leave it as it was. This
     * method only ever sets the flag, never clears it.
     */
    private void checkStorageLimit() {
        if (getReceivedMessages().size() >= kFeedbackStorageLimit) {
            state.exhausted = true;
        }
    }

    /**
     * Network-unavailable and dead-system errors and socket timeouts are dropped without logging;
     * every other failure is logged.
     */
    private void reportFailure(Throwable e, JalvibexException.JalvibexErrorType type) {
        if (type == JalvibexException.JalvibexErrorType.NetworkUnavailable ||
                type == JalvibexException.JalvibexErrorType.DeadSystem || e instanceof SocketTimeoutException) {
            return;
        }

        Logger.logError(LOG_TAG, "FeedbackManager's task failed.", e);
    }

    /**
     * Returns received_on of the first non-synthetic message in store order. It returns the
     * current time when the store is empty or holds only the synthetic greeting. Example:
     * [greeting, m1, m2] gives m1.received_on, and [greeting] gives now.
     */
    private long getLatestTimestamp() {
        synchronized (messageStore) {

            // getReceivedMessages takes the same monitor again, which is allowed because Java
            // monitors are reentrant.
            ArrayList<ReceivedMessage> rcv = getReceivedMessages();

            int sz = rcv.size();

            // Skip the synthetic greeting at the head of the list
            int pos = 0;
            if (sz >= 1 && rcv.get(0).isSynthetic) pos++;

            if (rcv.size() == 0 || (rcv.size() == 1 && pos != 0)) {
                return System.currentTimeMillis();
            } else {
                return rcv.get(pos).received_on;
            }
        }
    }

    /**
     * Returns received_on of the last message in store order, or 0 when the store is empty or
     * holds only the synthetic greeting. A result of 0 makes InitializeTask skip its fetch, and it
     * becomes the lower bound of a new-message load.
     */
    private long getOldestTimestamp() {

        synchronized (messageStore) {

            ArrayList<ReceivedMessage> rcv = getReceivedMessages();

            if (rcv.size() == 0 || (rcv.size() == 1 && rcv.get(0).isSynthetic))
                return 0;
            else
                return rcv.get(rcv.size() - 1).received_on;
        }
    }

    /**
     * Builds a message that exists only on the device: a random UUID id, Developer type, the
     * synthetic flag and Read status. Its text falls back from the argument to mDefaultText to the
     * bundled greeting string, and null and empty both count as absent.
     */
    private ReceivedMessage createLocalMessage(String text) {

        ReceivedMessage localMessage = new ReceivedMessage();
        localMessage._id = UUID.randomUUID().toString();
        localMessage.type = MessageType.Developer;
        localMessage.isSynthetic = true;
        localMessage.status = ReceivedMessage.Status.Read;

        if (!StringUtils.isNullOrEmpty(text)) {
            localMessage.text = text;
        } else if (!StringUtils.isNullOrEmpty(mDefaultText)) {
            localMessage.text = mDefaultText;
        } else {
            localMessage.text = JalvibexManager.getInstance().getApplication().getString(R.string.jalvibex_feedback_default_greeting);
        }

        return localMessage;
    }

    /**
     * Runs on a loading task's background thread. The server list is sorted in place, then merged
     * while holding the lock. The caller later returns this same list object, so any local message
     * inserted below is part of that result.
     */
    private void handleMessagesResponse(GetMessagesResponse.Data result) {

        ArrayList<ReceivedMessage> received = result.messages;
        MessageSorter.sort(received);

        synchronized (messageStore) {

            if (result.greeting != null) {
                messageStore.addGreeting(result.greeting);
            }

            // Emptiness is checked before the merge, so a local message is added only when the
            // store had nothing before this response.
            boolean wasEmpty = messageStore.getReceivedMessages().size() == 0;

            messageStore.mergeMessages(received);

            if (wasEmpty) {

                ReceivedMessage localMessage = createLocalMessage(messageStore.getPendingText());

                messageStore.addLocalMessage(localMessage);
                // Because the local message has Developer type, inserting it here also sends its
                // text to onNewFeedback below.
                received.add(0, localMessage);
            }
        }

        // This callback runs on the background thread, not on the main thread.
        if (newFeedbackListener != null) {
            ArrayList<String> texts = extractDeveloperTexts(received);
            if (!CollectionUtils.isEmpty(texts)) {
                newFeedbackListener.onNewFeedback(texts);
            }
        }
    }

    /**
     * Persisted so that initialize can restore the flag on the next start.
     */
    private void setHasMoreMessages(boolean hasMore) {
        hasMoreMessages = hasMore;
        JalvibexManager.getInstance().getDataStore().setHasMoreFeedbackMessages(hasMoreMessages);
    }

    /**
     * Null input gives null, and a list with no Developer messages gives an empty list. Messages
     * of any other type are left out.
     */
    private static ArrayList<String> extractDeveloperTexts(ArrayList<ReceivedMessage> messages) {
        if (messages == null) {
            return null;
        }

        ArrayList<String> res = new ArrayList<>(messages.size());
        for (ReceivedMessage m : messages) {
            if (m.type == MessageType.Developer) {
                res.add(m.text);
            }
        }
        return res;
    }

    /**
     * Generic so each task can return it as its own result type. When the body is missing, e is
     * null and the message ends in "error: null".
     */
    private static <T> AsyncTaskResult<T> buildErrorResult(Response<?> r, com.jalvibex.library.serverapi.data.Error e) {
        // 14002: the stored session is no longer valid
        if (e != null && e.code == 14002) {
            JalvibexManager.getInstance().getDataStore().setSessionResponse(null);
        }

        return new com.jalvibex.library.task.AsyncTaskResult<>(new JalvibexException("Response code: " + r.code() + "; error: " + e));
    }



    /**
     * Waits for the shared session-creation task to finish, then reads the stored session. Null
     * means there was no task, no stored session, or a session marked invalid. Every task turns
     * null into a NetworkUnavailable error, which reportFailure does not log and which
     * LoadPreviousPageTask maps to NetworkRelated.
     */
    private static String fetchAccessToken() throws ExecutionException, InterruptedException {
        CreateSessionTask task = SendBundleManager.getInstance().getCreateSessionTask();
        if (task == null) {
            return null;
        }

        task.get();

        CreateSessionResponse sess = JalvibexManager.getInstance().getDataStore().getSessionResponse();

        if (sess != null && sess.result != null) {
            if (!sess.result.isInvalid) {
                return sess.result.access_token;
            }
        }

        return null;
    }

    /**
     * Computed while holding the store lock and sent as the last argument of both fetch calls.
     */
    private boolean isMessageListEmpty() {
        boolean res;
        synchronized (messageStore) {
            res = messageStore.getReceivedMessages().size() == 0;
        }
        return res;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Initialize task
    ////////////////////////////////////////////////////////////////////////////////

    class InitializeTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            return initializeService(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            handleInitializeResult(result);
        }


        /**
         * Runs off the main thread. It clears the store that initialize opened and creates the
         * service proxy from the shared Retrofit instance; service is volatile so the loading
         * tasks see the new value.
         */
        protected AsyncTaskResult<Boolean> initializeService(Void... params) {
            synchronized (messageStore) {
                messageStore.reset();
            }

            Retrofit retrofit = SendBundleManager.getInstance().getRetrofit();
            service = retrofit.create(JalvibexService.class);

            return new AsyncTaskResult<>(true);
        }

        /**
         * Runs on the main thread and fetches at once only if the oldest stored message is younger
         * than kFeedbackFetchTimeout = 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. Example: an
         * oldest message one day old gives an age of 86,400,000 ms, so a fetch starts. An empty
         * store gives an oldest timestamp of 0, so the age equals the current epoch time and no
         * fetch starts.
         */
        protected void handleInitializeResult(AsyncTaskResult<Boolean> result) {

            long age = System.currentTimeMillis() - getOldestTimestamp();
            if (age < kFeedbackFetchTimeout) {
                periodicFetchTask.run();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Load previous page task
    ////////////////////////////////////////////////////////////////////////////////

    class LoadPreviousPageTask extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<ReceivedMessage>>> {

        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params) {
            return loadPreviousPage(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            handleLoadPreviousResult(result);
        }


        /**
         * Asks for up to kOlderMessagesCount = 20 messages relative to getLatestTimestamp. The
         * store is updated here on the background thread, before listeners hear of the page on the
         * main thread. Any thrown exception, including one from waiting for the token, becomes an
         * error result instead of escaping doInBackground.
         */
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> loadPreviousPage(Void... params) {
            final int c = loadCount;

            try {
                final String access = fetchAccessToken();
                if (access == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").withErrorType(JalvibexException.JalvibexErrorType.NetworkUnavailable));
                }

                long after = getLatestTimestamp();

                retrofit2.Call<GetMessagesResponse> call = service.getFeedbackMessages(
                        SendBundleManager.getInstance().getAppToken(), access, TimeUtils.toIsoString(after),
                        kOlderMessagesCount, isMessageListEmpty());

                Response<GetMessagesResponse> res = call.execute();

                if (res.isSuccessful() && res.body() != null && res.body().ok && res.body().error == null) {

                    GetMessagesResponse.Data result = res.body().result;
                    handleMessagesResponse(result);

                    return new AsyncTaskResult<>(result.messages);
                } else {
                    return buildErrorResult(res, res.body() == null ? null : res.body().error);
                }

            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        }

        /**
         * loading is cleared first, so it resets on both success and failure. On failure,
         * NetworkUnavailable maps to NetworkRelated and any other type to General. Listeners are
         * then told feedback is unavailable and the page callback is skipped.
         */
        protected void handleLoadPreviousResult(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {

            try {

                state.loading = false;

                if (result.getError() == null) {

                    ArrayList<ReceivedMessage> res = result.getResult();

                    // When the store was empty before the load, the list holds the inserted local
                    // message, so in that case the page is not empty and exhausted is not set.
                    if (res.size() == 0)
                        state.exhausted = true;
                    else
                        checkStorageLimit();
                } else {
                    JalvibexException.JalvibexErrorType type = JalvibexException.JalvibexErrorType.fromThrowable(result.getError());
                    reportFailure(result.getError(), type);

                    state.errorKind = (type == JalvibexException.JalvibexErrorType.NetworkUnavailable) ? FeedbackState.FeedbackErrorKind.NetworkRelated : FeedbackState.FeedbackErrorKind.General;

                    for (FeedbackListener listener : getListeners()) {
                        listener.onFeedbackUnavailable();
                    }

                    return;
                }

                for (FeedbackListener listener : getListeners()) {
                    listener.onPreviousPageLoaded(result.getResult());
                }
            } catch (Exception | OutOfMemoryError ex) {
                Logger.logError(LOG_TAG, "LoadPreviousPageTask.onPostExecute() failed", ex);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Load new messages task
    ////////////////////////////////////////////////////////////////////////////////

    class LoadNewMessagesTask extends AsyncTask<Void, Void, AsyncTaskResult<ArrayList<ReceivedMessage>>> {

        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params) {
            return loadNewMessages(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            handleLoadNewResult(result);
        }


        /**
         * Asks for up to kMessagesFetchCount = 500 messages, using the bound chosen below.
         */
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> loadNewMessages(Void... params) {
            try {
                final String access = fetchAccessToken();
                if (access == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").withErrorType(JalvibexException.JalvibexErrorType.NetworkUnavailable));
                }

                // pendingSince wins when a send has set it; otherwise the oldest stored timestamp
                // is used.
                long after = (pendingSince == null) ? getOldestTimestamp() : pendingSince;

                retrofit2.Call<GetMessagesResponse> call = service.getFeedbackMessagesSinceNow(
                        SendBundleManager.getInstance().getAppToken(),
                        access,
                        TimeUtils.toIsoString(after),
                        kMessagesFetchCount,
                        isMessageListEmpty());

                Response<GetMessagesResponse> res = call.execute();

                if (res.isSuccessful() && res.body() != null && res.body().ok && res.body().error == null) {
                    GetMessagesResponse.Data result = res.body().result;
                    handleMessagesResponse(result);

                    // Cleared only after a successful response, so a failed load retries from the
                    // same lower bound.
                    pendingSince = null;

                    return new AsyncTaskResult<>(result.messages);
                } else {
                    return buildErrorResult(res, res.body() == null ? null : res.body().error);
                }
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        }

        /**
         * Runs on the main thread. Failures are reported, or dropped for the network cases,
         * without changing FeedbackState or notifying listeners.
         */
        protected void handleLoadNewResult(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            try {
                if (result.getError() == null) {

                    synchronized (messageStore) {
                        // Recomputed and persisted before the empty-result check, so the flag is
                        // updated even when nothing new arrived.
                        setHasMoreMessages(!messageStore.hasNewMessages());
                    }

                    if (result.getResult().size() == 0) {
                        return;
                    }
                } else {
                    reportFailure(result.getError(), JalvibexException.JalvibexErrorType.fromThrowable(result.getError()));
                    return;
                }

                checkStorageLimit();

                for (FeedbackListener listener : getListeners()) {
                    listener.onMessagesLoaded(result.getResult());
                }
            } catch (Exception | OutOfMemoryError ex) {
                Logger.logError(LOG_TAG, "LoadNewMessagesTask.onPostExecute() failed", ex);
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Send message task
    ////////////////////////////////////////////////////////////////////////////////

    class SendMessageTask extends AsyncTask<Void, Void, AsyncTaskResult<ReceivedMessage>> {

        /**
         * The queued message this task sends. It is kept so the store entry can be replaced and
         * listeners can be told which message was sent.
         */
        private final InitialMessage message;

        SendMessageTask(InitialMessage m) {
            message = m;
        }

        @Override
        protected AsyncTaskResult<ReceivedMessage> doInBackground(Void... params) {
            return sendMessage(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ReceivedMessage> result) {
            handleSendResult(result);
        }


        /**
         * Builds the request from the device environment, the user id in the email field and the
         * queued message. On success the server copy gets the same user and environment, then
         * replaces the queued message in the store on this background thread.
         */
        protected AsyncTaskResult<ReceivedMessage> sendMessage(Void... params) {
            try {

                final String access = fetchAccessToken();
                if (access == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").withErrorType(JalvibexException.JalvibexErrorType.NetworkUnavailable));
                }

                AddMessageRequest request = new AddMessageRequest();

                JalvibexManager am = JalvibexManager.getInstance();

                request.environment = am.buildEnvironment(am.getApplication());

                request.user = new User();
                request.user.email = am.getUserId();
                request.message = message;

                retrofit2.Call<AddMessageResponse> call = service.addFeedbackMessage(SendBundleManager.getInstance().getAppToken(), access, request);

                Response<AddMessageResponse> res = call.execute();

                if (res.isSuccessful() && res.body() != null && res.body().ok && res.body().error == null) {

                    ReceivedMessage result = res.body().result;

                    result.created_by = request.user;
                    result.environment = request.environment;

                    // pendingSince is set only when unset and before replaceSent runs, so several
                    // sends in a row keep the first bound until a new-message load succeeds.
                    if (pendingSince == null)
                        pendingSince = getOldestTimestamp();

                    synchronized (messageStore) {
                        messageStore.replaceSent(message, result);
                    }

                    return new AsyncTaskResult<>(result);
                } else {
                    return buildErrorResult(res, res.body() == null ? null : res.body().error);
                }
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        }

        /**
         * On success the limit is checked, listeners are notified, and sending moves on to the
         * next queued message. On failure the error is reported and the message stays queued in
         * the store.
         */
        protected void handleSendResult(AsyncTaskResult<ReceivedMessage> result) {
            try {
                if (result.getError() == null) {

                    checkStorageLimit();

                    for (FeedbackListener listener : getListeners()) {
                        listener.onMessageSent(message, result.getResult());
                    }

                    startSendTask();
                    return;
                } else {
                    reportFailure(result.getError(), JalvibexException.JalvibexErrorType.fromThrowable(result.getError()));
                    return;
                }
            } catch (Exception | OutOfMemoryError ex) {
                Logger.logError(LOG_TAG, "SendMessageTask.onPostExecute() failed", ex);
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////////
    // Mark message as read task
    ////////////////////////////////////////////////////////////////////////////////

    class MarkMessageAsReadTask extends AsyncTask<Void, Void, AsyncTaskResult<Boolean>> {

        private final ArrayList<String> messageIds;

        MarkMessageAsReadTask(ArrayList<String> ids) {
            // Copies the ids, so later changes to the list passed in do not change this request.
            messageIds = new ArrayList<>(ids);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            return markAsRead(params);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            handleMarkAsReadResult(result);
        }



        /**
         * The store is updated only after the server confirms. awaitInitialization runs first
         * because this method calls the store directly instead of through the blocking getters.
         */
        protected AsyncTaskResult<Boolean> markAsRead(Void... params) {
            try {
                final String access = fetchAccessToken();
                if (access == null) {
                    return new AsyncTaskResult<>(new JalvibexException("Access token not valid").withErrorType(JalvibexException.JalvibexErrorType.NetworkUnavailable));
                }

                MarkMessageAsReadRequest request = new MarkMessageAsReadRequest();
                request.ids = messageIds;

                retrofit2.Call<EmptyResponse> call = service.markFeedbackMessageAsRead(SendBundleManager.getInstance().getAppToken(), access, request);
                Response<EmptyResponse> res = call.execute();

                if (res.isSuccessful() && res.body() != null && res.body().ok && res.body().error == null) {
                    awaitInitialization();
                    synchronized (messageStore) {
                        messageStore.markAsRead(messageIds);
                    }
                    return new AsyncTaskResult<>(true);
                } else {
                    return buildErrorResult(res, res.body() == null ? null : res.body().error);
                }
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        }

        /**
         * A success starts the task again to pick up ids that became unread in the meantime; the
         * chain ends when no unread ids are left.
         */
        protected void handleMarkAsReadResult(AsyncTaskResult<Boolean> result) {
            try {
                if (result.getError() == null) {
                    startMarkAsReadTask();
                } else {
                    reportFailure(result.getError(), JalvibexException.JalvibexErrorType.fromThrowable(result.getError()));
                }
            } catch (Exception | OutOfMemoryError ex) {
                Logger.logError(LOG_TAG, "MarkMessageAsReadTask.onPostExecute() failed", ex);
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////////

}
