/*
 * Forwards this app's activity lifecycle events to subclasses of an abstract listener whose seven
 * methods default to doing nothing. The tracker takes the Application from whatever Context it is
 * given, and creates a CallbackRegistry only on API 14 and above. On older versions the registry
 * stays null, so register returns false and unregisterAll does nothing. Each registered listener
 * is wrapped in a platform callback that forwards every event to it, and the registry keeps each
 * wrapper so it can later be detached.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifecycleTracker {
    private final Application application;
    private CallbackRegistry registry;

    public ActivityLifecycleTracker(Context context) {
        // The cast assumes the application context is an Application instance; if it is not, the
        // constructor throws ClassCastException.
        application = (Application) context.getApplicationContext();

        // Below API 14 the lifecycle callback API does not exist, so registry is left null and
        // every later call checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registry = new CallbackRegistry(application);
        }
    }

    public boolean register(ActivityLifecycleListener listener) {
        // This returns false when there is no registry (pre-API 14) or when the registry has no
        // Application, and true once the listener will receive events.
        return this.registry != null && this.registry.register(listener);
    }

    public void unregisterAll() {
        if (this.registry != null) {
            this.registry.unregisterAll();
        }
    }

    // Registers lifecycle callbacks on the application (API 14+)
    static class CallbackRegistry {
        private final Application application;
        /**
         * This holds every wrapper handed to the Application, so the same instances can be passed
         * back for unregistration; it gains one entry per successful register call.
         */
        private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<Application.ActivityLifecycleCallbacks>();

        CallbackRegistry(Application application) {
            this.application = application;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void unregisterAll() {
            // Unregistration needs the identical wrapper objects that were registered, which is
            // why they are kept here rather than the listeners.
            for (Application.ActivityLifecycleCallbacks callback : callbacks) {
                application.unregisterActivityLifecycleCallbacks(callback);
            }
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private boolean register(final ActivityLifecycleListener listener) {
            // A null Application yields false and nothing is registered or recorded.
            if (application != null) {
                // A new wrapper is built on every call, so registering the same listener twice
                // produces two callbacks and each event reaches it twice.
                Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle bundle) {
                        listener.onActivityCreated(activity, bundle);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        listener.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        listener.onActivityResumed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        listener.onActivityPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        listener.onActivityStopped(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                        listener.onActivitySaveInstanceState(activity, outState);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        listener.onActivityDestroyed(activity);
                    }
                };

                application.registerActivityLifecycleCallbacks(callback);
                callbacks.add(callback);

                return true;
            } else {
                return false;
            }
        }
    }

    // Mirrors Application.ActivityLifecycleCallbacks in API 14
    public static abstract class ActivityLifecycleListener {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        public void onActivityDestroyed(Activity activity) {}
    }
}
