/*
 * Tracks the app's activities through Android lifecycle callbacks: it forwards each callback to an
 * optional delegate and records lifecycle events and trace values (app state, current view,
 * capture state) in the shared event logger. Per-class counts of started and of resumed activities
 * decide foreground state and which screens are open. A weak set of resumed activities, plus a
 * weak reference to the last resumed one, supplies the current activity. When the started count
 * drops to empty, a delayed task marks the app as backgrounded one second later unless a new start
 * cancels it first. A nested detector combines the window's secure flag, registered screen names
 * and the package prefixes of open activities to report whether a sensitive screen is shown.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.jalvibex.library.ApplicationState;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.data.AppLifecycleListener;
import com.jalvibex.library.data.MultiWindowMode;
import com.jalvibex.library.events.logging.EventLogger;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The lifecycle callbacks below fill in the fields, and the ApplicationState and TraceEventSource
 * methods read them. Fields read by those queries are guarded by lock, held in concurrent maps or
 * volatile.
 */
public class ActivityEventTracker implements ActivityLifecycleCallbacks, ApplicationState, TraceEventSource {

    private static final String TAG = "b";

    private AppLifecycleListener lifecycleListener;
    private ActivityLifecycleCallbacks delegate;

    /**
     * Caches whether a sensitive screen is shown; its cache has to be invalidated whenever
     * activityCounts changes, as recordActivityStarted and recordActivityStopped do.
     */
    private final PaymentScreenDetector screenState = new PaymentScreenDetector();
    /**
     * Guards startedActivities and lastActivity, which resume and pause change and
     * getCurrentActivity reads.
     */
    private final Object lock = new Object();
    /**
     * Latest local trace per key ("app_state", "view") returned by getTraceEvents; these are
     * stored even while events are paused.
     */
    private final ConcurrentHashMap<String, TraceEvent> traceEvents = new ConcurrentHashMap<>();

    /**
     * Lets onActivityCreated call the listener's onFirstActivityCreated once; started and resumed
     * also clear it, so a first create arriving after them does not fire it.
     */
    private boolean firstActivity = true;
    /**
     * Holds activities added on resume and removed on pause, held weakly so an entry can disappear
     * once its activity is collected.
     */
    private final Set<Activity> startedActivities = CollectionUtils.newWeakSet();
    /**
     * Most recently resumed activity, held weakly; pause does not clear it, so it can point at an
     * activity that is no longer in front.
     */
    private WeakReference<Activity> lastActivity;
    /**
     * Started-but-not-stopped instances per activity class name; a class is removed when its count
     * reaches zero, so an empty map means no activity is started.
     */
    private final ConcurrentHashMap<String, Integer> activityCounts = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping as activityCounts, but counted between resume and pause.
     */
    private final ConcurrentHashMap<String, Integer> resumedActivityCounts = new ConcurrentHashMap<>();
    /**
     * Start time in milliseconds per activity instance key, added on start and removed on stop.
     */
    private final ConcurrentHashMap<String, Long> activityStartTimes = new ConcurrentHashMap<>();
    /**
     * Cached multi-window result and the time it was computed; getMultiWindowMode refreshes them
     * at most once every 50 ms.
     */
    private volatile MultiWindowMode multiWindowMode;
    private volatile long multiWindowCheckTime;
    private volatile int rotationAnimation;

    /**
     * Toggled by pause and resume; when false, lifecycle events and the view trace are not sent to
     * the logger, while counts, local traces and capture traces still update.
     */
    private boolean eventsEnabled = true;

    /**
     * Delayed background notice scheduled when the last activity stops; onActivityStarted cancels
     * it and, once it has been set, checks the logger's app state to report a return to
     * foreground.
     */
    private ScheduledFuture backgroundFuture;

    /**
     * Taken from the manager singleton at construction, so every event and trace from this tracker
     * goes to that one logger.
     */
    private final EventLogger eventRecorder;

    public ActivityEventTracker() {
        this.eventRecorder = JalvibexManager.getInstance().getEventRecorder();
    }

    /**
     * Gives getCurrentActivity something to return before any resume is seen; a null argument is
     * ignored, and an activity that is still reachable is not replaced.
     */
    public void setInitialActivity(Activity activity) {
        if (activity != null && getLastActivity() == null) {
            lastActivity = new WeakReference<>(activity);
        }
    }

    public void setLifecycleListener(AppLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    public void setDelegate(ActivityLifecycleCallbacks delegate) {
        this.delegate = delegate;
    }

    public ActivityLifecycleCallbacks getDelegate() {
        return delegate;
    }

    /**
     * Screen names are compared with open activity class names; the detector cache is cleared,
     * then a fresh capture trace is pushed.
     */
    public void addScreenName(String name) {
        screenState.addScreenName(name);
        eventRecorder.updateTrace("capture", currentCaptureEvent());
    }

    /**
     * List removal drops only the first occurrence, so a name added twice needs two removals.
     */
    public void removeScreenName(String name) {
        screenState.removeScreenName(name);
        eventRecorder.updateTrace("capture", currentCaptureEvent());
    }

    public boolean hasScreenName(String name) {
        return screenState.hasScreenName(name);
    }

    @Override
    public void recordMetrics(List<Map.Entry<String, Long>> metrics) {
        // Appends one entry per currently started activity instance; the caller's list must be
        // mutable.
        metrics.addAll(activityStartTimes.entrySet());
    }

    @Override
    public int getStartedActivityCount() {
        // Sums the per-class counts, e.g. two instances of one class and one of another give 3.
        int count = 0;
        for (Integer value : activityCounts.values()) {
            if (value != null) {
                count += value;
            }
        }
        return count;
    }

    @Override
    public boolean isSensitiveScreenShown() {
        return screenState.isSensitive();
    }

    @Override
    public boolean isInForeground() {
        // decrementActivityCount removes classes whose count reaches zero, so the map is empty
        // only when nothing is started.
        return !activityCounts.isEmpty();
    }

    @Override
    public MultiWindowMode getMultiWindowMode() {
        // Below API 24 this always returns No.
        if (Build.VERSION.SDK_INT < 24) {
            return MultiWindowMode.No;
        }

        final long time = System.currentTimeMillis();
        // A call 30 ms after the last check returns the cached mode without touching the activity.
        // With no current activity, No is returned and the check time is left alone, so the next
        // call checks again.
        if (time - multiWindowCheckTime > 50) {
            //noinspection ConstantConditions
            final Activity activity = getCurrentActivity();
            if (activity == null) {
                return MultiWindowMode.No;
            }

            multiWindowMode = MultiWindowMode.get(activity);
            multiWindowCheckTime = time;
        }

        return multiWindowMode;
    }

    @Override
    public boolean isLibraryScreenStarted() {
        // True while any of the library's own three screens is started.
        return activityCounts.containsKey(SendBundleActivity.class.getName())
	        || activityCounts.containsKey(EditScreenshotActivity.class.getName())
	        || activityCounts.containsKey(FeedbackActivity.class.getName());

    }

    @Override
    public <T extends Activity> boolean isActivityStarted(Class<T> activityClass) {
        // The key is the runtime class name, so asking for a superclass does not match a started
        // subclass.
        return activityCounts.containsKey(activityClass.getName());
    }

    @Override
    public Activity getCurrentActivity() {
        synchronized (lock) {
            // With exactly one resumed activity, that one is used; with none or several, it falls
            // back to the last resumed one, which may be null or already paused.
            if (startedActivities.size() == 1) {
                Activity activity = getFirstStartedActivity();
                if (activity != null) {
                    return activity;
                }
            }

            return getLastActivity();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Only a create that comes before any start or resume reaches the listener.
            if (firstActivity && lifecycleListener != null) {
                lifecycleListener.onFirstActivityCreated(savedInstanceState);
            }

            if (delegate != null) {
                delegate.onActivityCreated(activity, savedInstanceState);
            }

            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivityCreated.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
            // Cleared only after the listener call, so later creates don't repeat it.
            firstActivity = false;
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity created event.", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            firstActivity = false;

            // Counting comes first so the capture trace and the sensitivity cache see the new
            // activity.
            recordActivityStarted(activity);

            if (delegate != null) {
                delegate.onActivityStarted(activity);
            }
            // The local app_state becomes Foreground on every start; the logger's trace is only
            // updated below, when returning from background.
            final TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = EventLogger.AppState.Foreground.toString();
            traceEvents.put("app_state", event);

            if (backgroundFuture != null) {
                // A start within the one-second delay, such as one activity replacing another,
                // stops the pending background notice; cancel(false) does not interrupt a task
                // that is already running.
                backgroundFuture.cancel(false);
            }
            // The logger is consulted only after a stop has scheduled a background check, or in
            // service mode. A missing or Background app state there is reported as a return to
            // foreground, and the event's timestamp is stored as the last foreground time.
            if(backgroundFuture != null || JalvibexManager.getInstance().isServiceMode()) {
                Object value = eventRecorder.getTraceValue("app_state");

                if(value == null || value.toString().equals(EventLogger.AppState.Background.toString())) {
                    Logger.printDebug(TAG, "onGoToForeground");
                    eventRecorder.updateTrace("app_state", event);
                    GeneralEvent geventBg = new GeneralEvent().withName(LifecycleEvent.UIApplicationDidBecomeActiveNotification.toString());
                    eventRecorder.addEvent(geventBg, true);
                    JalvibexManager.getInstance().state.setLastAppGoToForegroundTimestamp(geventBg.timestamp);
                }
            }

            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivityStarted.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity started event.", e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            firstActivity = false;
            synchronized (lock) {
                // Resume is what makes an activity current.
                startedActivities.add(activity);
                lastActivity = new WeakReference<>(activity);
            }
            // If no start was counted for this class, the start is replayed first so counts and
            // foreground state match; this also forwards a start to the delegate and logs a start
            // event.
            if (!containsActivityClass(activity, activityCounts)) {
                onActivityStarted(activity);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The rotationAnimation window attribute exists only from API 18.
                rotationAnimation = activity.getWindow().getAttributes().rotationAnimation;
            }
            // Reads FLAG_SECURE from this window so isSensitiveScreenShown reflects the activity
            // now in front.
            updateWindowFlags(activity);

            incrementActivityCount(activity, resumedActivityCounts);

            if (delegate != null) {
                delegate.onActivityResumed(activity);
            }

            final TraceEvent event = new TraceEvent(System.currentTimeMillis());
            event.value = activity.getLocalClassName();
            traceEvents.put("view", event);
            if (eventsEnabled) {
                eventRecorder.updateTrace("view", event);
                eventRecorder.addEvent(LifecycleEvent.ActivityResumed.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity resumed event.", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            synchronized (lock) {
                // Removing on pause means getCurrentActivity relies on the set only while an
                // activity is resumed.
                startedActivities.remove(activity);
            }
            decrementActivityCount(activity, resumedActivityCounts);

            if (delegate != null) {
                delegate.onActivityPaused(activity);
            }
            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivityPaused.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity paused event.", e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // Decrementing before the emptiness check lets the last stop see an empty map.
            recordActivityStopped(activity);

            if (delegate != null) {
                delegate.onActivityStopped(activity);
            }
            // Background is reported 1000 ms after the last stop rather than at once, so a start
            // within that window cancels it and no background/foreground pair is logged. The task
            // hands notifyAppInBackground to ThreadUtils.post.
            if (activityCounts.isEmpty()) {
                backgroundFuture = JalvibexManager.getInstance().getSecondaryExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyAppInBackground();
                                } catch (Exception | OutOfMemoryError e) {
                                    Logger.logError(TAG, "Failed to execute mAppInBackgroundFuture.", e);
                                }
                            }
                        });
                    }
                }, 1000, TimeUnit.MILLISECONDS);
            }

            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivityStopped.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity stopped event.", e);
        }
    }

    private Activity getLastActivity() {
        return lastActivity == null ? null : lastActivity.get();
    }

    private void notifyAppInBackground() {
        // Checks the counts again because an activity may have started after scheduling, with the
        // cancel arriving too late.
        if (!activityCounts.isEmpty()) { return; }

        Logger.printDebug(TAG, "onGoToBackground");
        // Backdate by the scheduling delay to the moment the last activity stopped
        final long timestamp = System.currentTimeMillis() - 1000;
        TraceEvent event = new TraceEvent(timestamp);
        event.value = EventLogger.AppState.Background.toString();
        traceEvents.put("app_state", event);
        eventRecorder.updateTrace("app_state", event);


        GeneralEvent geventBg = new GeneralEvent(timestamp).withName(LifecycleEvent.UIApplicationDidEnterBackgroundNotification.toString());
        eventRecorder.addEvent(geventBg, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        try {
            if (delegate != null) {
                delegate.onActivitySaveInstanceState(activity, outState);
            }
            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivitySaveInstanceState.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity save instance state event.", e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (delegate != null) {
                delegate.onActivityDestroyed(activity);
            }
            if (eventsEnabled) {
                eventRecorder.addEvent(LifecycleEvent.ActivityDestroyed.createEvent(activity.getLocalClassName(), System.currentTimeMillis()), false);
            }
        }
        catch(Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to handle activity destroyed event.", e);
        }
    }

    @Override
    public void pause() {
        eventsEnabled = false;
    }

    @Override
    public void resume() {
        eventsEnabled = true;
    }

    @Override
    public HashMap<String, TraceEvent> getTraceEvents() {
        // Returns a separate map, so callers can change it without touching the tracker's own map;
        // capture state is computed fresh on each call rather than stored.
        HashMap<String, TraceEvent> copy = new HashMap<>(traceEvents.size());

        for(Map.Entry<String, TraceEvent> entry : traceEvents.entrySet()) {
            copy.put(entry.getKey(), entry.getValue());
        }

        copy.put("capture", currentCaptureEvent());
        return copy;
    }

    private void recordActivityStarted(Activity activity) {
        incrementActivityCount(activity, activityCounts);

        // Keyed per instance, so two instances of the same class keep separate start times.
        activityStartTimes.put(ObjectUtils.getInstanceKey(activity), System.currentTimeMillis());

        // The set of open activities changed, so the detector must recompute its match.
        screenState.invalidateCache();
        eventRecorder.updateTrace("capture", currentCaptureEvent());
    }

    private boolean containsActivityClass(Activity activity, Map<String, Integer> map) {
        final String name = activity.getClass().getName();
        return map.containsKey(name);
    }

    private void incrementActivityCount(Activity activity, Map<String, Integer> map) {
        String name = activity.getClass().getName();
        // E.g. the first start of a class stores 1, and a second instance makes it 2.
        if (!map.containsKey(name)) {
            map.put(name, 1);
        } else {
            map.put(name, map.get(name) + 1);
        }
    }

    private void recordActivityStopped(Activity activity) {
        decrementActivityCount(activity, activityCounts);

        activityStartTimes.remove(ObjectUtils.getInstanceKey(activity));

        screenState.invalidateCache();
        eventRecorder.updateTrace("capture", createCaptureEvent(System.currentTimeMillis() - 1));
    }

    private void decrementActivityCount(Activity activity, Map<String, Integer> map) {
        String name = activity.getClass().getName();
        // A class never counted, such as a stop with no recorded start, is ignored, so counts
        // never go negative. A count of 1 removes the key instead of storing 0.
        if (!map.containsKey(name)) {
            return;
        }

        int count = map.get(name);
        if (count == 1) {
            map.remove(name);
        } else {
            map.put(name, count - 1);
        }
    }

    private void updateWindowFlags(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        screenState.setSecureFlag((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        eventRecorder.updateTrace("capture", currentCaptureEvent());
    }

    private TraceEvent currentCaptureEvent() {
        return createCaptureEvent(System.currentTimeMillis());
    }

    private TraceEvent createCaptureEvent(long time) {
        // The value is Paused while the manager holds capture back and Active otherwise; the time
        // is the one passed in.
        return new TraceEvent(time)
                .withValue((JalvibexManager.getInstance().isCaptureHeldBack() ? EventLogger.CaptureState.Paused : EventLogger.CaptureState.Active).toString());
    }

    private Activity getFirstStartedActivity() {
        synchronized (lock) {
            // Returns whatever iteration yields first, which is meaningful only when the set holds
            // one element; it returns null when the set is empty, including after its weak entry
            // was collected.
            for (Activity activity : startedActivities) {
                return activity;
            }
        }

        return null;
    }

    /**
     * Decides whether a sensitive screen is shown. Its non-private methods synchronize on the
     * detector, and the computed match is cached until invalidateCache.
     */
    class PaymentScreenDetector {
        private final List<String> screenNames = new ArrayList<>();
        private boolean secureFlag;
        private boolean checked;
        private boolean sensitive;

        private PaymentScreenDetector() {}

        synchronized void invalidateCache() { checked = false; }
        synchronized void setSecureFlag(boolean secureFlag) { this.secureFlag = secureFlag; }

        synchronized boolean isSensitive() {
            // A set secure flag answers true without computing the match; otherwise the cached or
            // freshly computed result is used.
            return secureFlag || computeSensitive();
        }

        synchronized void addScreenName(String name) {
            screenNames.add(name);
            invalidateCache();
        }

        synchronized void removeScreenName(String name) {
            screenNames.remove(name);
            invalidateCache();
        }

        synchronized boolean hasScreenName(String name) {
            return screenNames.contains(name);
        }

        private boolean computeSensitive() {
            if (!checked) {
                // Reads the outer tracker's activityCounts, so "opened" means started class names;
                // e.g. with screen names [com.example.PayActivity] and that class started,
                // sensitive becomes true.
                final ArrayList<String> openedActivities = new ArrayList<>(CollectionUtils.keySetOf(activityCounts));
                sensitive = !Collections.disjoint(screenNames, openedActivities);


                if (!sensitive) {
                    // Falls back to checking class names against two fixed package prefixes.
                    sensitive = matchesPaymentPackage(openedActivities);
                }

                // Stays cached until a screen-name change or an activity start or stop invalidates
                // it.
                checked = true;
            }

            return sensitive;
        }

        private boolean matchesPaymentPackage(ArrayList<String> activityClassNames) {
            if (activityClassNames == null)
                return false;

            for (String className : activityClassNames) {
                if (className != null && className.startsWith("com.braintreepayments") ||
                        className.startsWith("io.card.payment")) {
                    return true;
                }
            }
            return false;
        }
    }
}
