/*
 * Watches device connectivity and tells registered VPN and tethering listeners when internet
 * access comes up, goes down, or lands on a hotspot. A single instance, created by the first
 * getInstance call, registers for connectivity broadcasts and cellular service-state callbacks.
 * Each event is debounced for five seconds on the main looper, then runNetworkCheck compares the
 * active network with the last one seen. A real change starts a background NCSI probe; its result,
 * delivered on the main thread, updates the static flags and fires listener callbacks, retrying
 * every ten seconds while a hotspot or lost internet is suspected.
 */
package com.drariro.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import de.blinkt.openvpn.NCSI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClient;
import unnamed.Logger;
import unnamed.TetheringListener;
import unnamed.VpnStateListener;
import unnamed.WifiUtils;

public class NetworkChangeBroadcastReceiver {

    private static NetworkChangeBroadcastReceiver instance = null;
    private static Context appContext = null;
    private static TelephonyManager telephonyManager = null;
    private static PhoneStateMonitor phoneStateListener = null;
    private static List<VpnStateListener> listeners = new ArrayList<>();
    private static List<TetheringListener> tetheringListeners = new ArrayList<>();
    /**
     * connected holds the latest reading of the active network or the latest NCSI verdict.
     * wasConnected holds its value when listeners were last notified, and a difference between the
     * two makes runNetworkCheck act.
     */
    private static boolean connected = false;

    /**
     * The handler is shared by both schedulers. delayedCheck debounces broadcasts, and retryCheck
     * re-runs the NCSI probe.
     */
    private Handler handler = null;
    private Runnable delayedCheck = null;
    private Runnable retryCheck = null;
    private NcsiCheckTask ncsiTask;

    /**
     * Set only by onHotspotDetected and cleared by the other two notification methods; addListener
     * reads it to choose a new listener's first callback.
     */
    private static boolean hotspot = false;
    private static boolean wasConnected = false;
    private static boolean tethering = false;
    /**
     * The last active NetworkInfo seen by isNewNetworkChange; changes between mobile networks
     * leave it untouched.
     */
    private static NetworkInfo lastNetworkInfo = null;

    /**
     * Set after the first failed NCSI probe, so a second consecutive failure is needed before
     * internet is reported down.
     */
    private static boolean noInternet = false;

    /**
     * Forwards each connectivity broadcast to the singleton, creating it on first use from the
     * receiving context.
     */
    public static class NetworkChange extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            getInstance(context).onConnectivityChange(intent);
        }
    }

    /***** Constructor / Getter *****/

    public static NetworkChangeBroadcastReceiver getInstance(Context _context) {
        // Lazy singleton without synchronization. Only the application context is kept, and later
        // calls ignore their context argument.
        if (instance == null){
            instance = new NetworkChangeBroadcastReceiver(_context.getApplicationContext());
        }
        return instance ;
    }

    private NetworkChangeBroadcastReceiver(Context _context) {

        // When the application context is null, nothing is registered and appContext stays null,
        // so runNetworkCheck and the NCSI task later return early.
        if (_context == null) {
            Logger.e("NetworkChangeBroadcastReceiver not correctly initialized");
            return;
        }

        // From API 24, connectivity broadcasts declared in the manifest are no longer delivered,
        // so the receiver is registered at runtime on the application context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NetworkChange capturer = new NetworkChange();
            // If actions field is blank, no Intents will match
            _context.registerReceiver(capturer, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // appContext must be set before the checks below, because isConnectedToNetwork and
        // isTetheringActive read it.
        appContext = _context ;

        // Initial state of connection
        connected = isConnectedToNetwork();
        wasConnected = connected;

        // Called for its side effect: it records the current NetworkInfo as the baseline that the
        // first broadcast is compared against.
        isNewNetworkChange(_context);

        initTelephony(_context);

        // Tethering
        tethering = isTetheringActive();
    }

    /************* Listeners *************/

    public void addListener(VpnStateListener listener) {

        // A new listener gets one immediate callback for the current state: onConnecting when
        // connected, onConnected when a hotspot was detected, otherwise onDisconnected.
        // Duplicates, judged by equals, are ignored and get no callback.
        if (!listeners.contains(listener)) {
            listeners.add(listener);

            if (connected) listener.onConnecting();
            else if (hotspot) listener.onConnected();
            else listener.onDisconnected();
        }

    }

    public void removeListener(VpnStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void addTetheringListener(TetheringListener listener) {

        // Same pattern for tethering: a new listener immediately hears onStarted or onStopped for
        // the current state.
        if (!tetheringListeners.contains(listener)) {
            tetheringListeners.add(listener);

            if (tethering) listener.onStarted();
            else listener.onStopped();
        }

    }

    /************* Connectivity Change *************/

    public void onConnectivityChange(Intent intent) {

        logIntentExtras(intent);

        // Wait 5 sec before checking the new network
        scheduleCheck(5000);
    }

    /**
     * Debounces broadcasts: any pending check is cancelled and posted again, so a burst of
     * broadcasts yields one runNetworkCheck, 5 s after the last of them. The Handler and Runnable
     * are created lazily on the first call.
     */
    private void scheduleCheck(final int delay) {

        if (delayedCheck != null && handler != null) {
            handler.removeCallbacks(delayedCheck);
        }
        else {
            // Create new Runnable and Handler
            handler = new Handler(Looper.getMainLooper());
            delayedCheck = new Runnable() {
                @Override
                public void run() {

                    runNetworkCheck();
                }
            };
        }

        // check network state with a delay
        handler.postDelayed(delayedCheck, delay);
    }

    /**
     * Runs on the main looper. Example of a switch between two Wi-Fi networks: connected and
     * wasConnected are both true, so listeners first get onDisconnected and the probe is delayed 2
     * s. Coming online from offline probes immediately. Losing the network reports down without
     * probing.
     */
    private void runNetworkCheck() {
        if (appContext == null) {
            return;
        }

        Logger.d("Network Change Triggered !");

        // update tethering
        updateTethering();

        connected = isConnectedToNetwork();
        Logger.d("isConnected : " + connected + " / wasConnected : " + wasConnected);

        int delay = 0;

        // isNewNetworkChange is evaluated first, so it refreshes lastNetworkInfo on every check,
        // even when the connected flag alone would decide.
        if (isNewNetworkChange(appContext) || (wasConnected != connected)) {

            if (connected) {
                Logger.d("on Network change : Connected");

                if (wasConnected) {

                    Logger.d("on Network change : Force disconnection");
                    delay = 2000;
                    onInternetDown();
                }

                scheduleNcsiCheck(delay);

            } else {
                Logger.d("on Network change : Disconnected");

                onInternetDown();
            }
        } else {
            Logger.d("No Network Changes. Do nothing.");
        }
    }

    /**
     * Builds one log line listing every extra as key -> value, or a fixed message when there are
     * none.
     */
    private void logIntentExtras(Intent intent) {
        Bundle intentExtras = intent.getExtras() ;
        String log = (intentExtras != null && !intentExtras.isEmpty()) ? "Intent extras :" : "Intent extras  is null or empty";
        if (intentExtras != null && !intentExtras.isEmpty()) {
            for (String k : intentExtras.keySet() ) {
                log = log.concat(" " + k + " -> " + intentExtras.get(k));
            }
        }
        Logger.d(log);
    }

    /**
     * Notifies tethering listeners only on a transition, then stores the new value. The
     * constructor sets the initial value without notifying anyone.
     */
    private void updateTethering() {
        boolean currentTethering = isTetheringActive();
        if (currentTethering && !tethering) notifyTethering(true);
        else if (!currentTethering && tethering) notifyTethering(false);
        tethering = currentTethering;
    }

    /**
     * Calls ConnectivityManager's hidden getTetheredIfaces by reflection and treats any returned
     * interface as tethering. The three caught reflection failures are logged and count as no
     * tethering.
     */
    private boolean isTetheringActive()

    {

        Logger.d("Checking tethering mode ...");
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method m = cm.getClass().getDeclaredMethod("getTetheredIfaces");
            String[] res = (String[]) m.invoke(cm);
            if (res.length > 0) {
                Logger.i("tethering mode detected");
                return true;
            }
        } catch (InvocationTargetException e) {
            Logger.e("tethering checking error : " + e.getMessage());

        } catch (NoSuchMethodException e) {
            Logger.e("tethering checking error : " + e.getMessage());

        } catch (IllegalAccessException e) {
            Logger.e("tethering checking error : " + e.getMessage());

        }
        Logger.d("No tethering mode detected.");

        return false;
    }

    /**
     * Same reference, including both null, means no change; exactly one null, or a different
     * network type, means a change. Two mobile infos count as the same network and, unlike every
     * other case, do not update lastNetworkInfo. Otherwise networks of the same type differ when
     * their extra info differs.
     */
    private boolean isNewNetworkChange(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo newNetworkInfo = connectivityManager.getActiveNetworkInfo() ;
        boolean isNewChange = true;
        if (newNetworkInfo == lastNetworkInfo) {
            isNewChange = false;
            Logger.d("isNewChange = false : new NetworkInfo == previous NetworkInfo || both are null");
        } else if (newNetworkInfo == null || lastNetworkInfo == null) {
            isNewChange = true;
            Logger.d("isNewChange = true : one of the two NetworkInfo is null");
        } else if (lastNetworkInfo.getType() != newNetworkInfo.getType()) {
            isNewChange = true;
            Logger.d("isNewChange = true : NetworkInfo changes :");
            Logger.d("previous NetInfo : " + lastNetworkInfo.getType() + " / " + lastNetworkInfo.getExtraInfo());
            Logger.d("New NetInfo : " + newNetworkInfo.getType() + " / " + newNetworkInfo.getExtraInfo());
        } else if (newNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // mobile changes keep the previous network info
            Logger.d("isNewChange = false : Mobile changes - discard");
            return false;
        } else {
            isNewChange = !equalsNullSafe(lastNetworkInfo.getExtraInfo(), newNetworkInfo.getExtraInfo());
            Logger.d("isNewChange = " +  isNewChange +" : getType equals but extra diff");
        }
        lastNetworkInfo = newNetworkInfo;

        return isNewChange;
    }

    private boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }




    /************** PHONE STATE HANDLER  ***********/

    private void initTelephony(Context context) {

        // Both fields are static, so the service-state listener is registered at most once per
        // process, however many times this runs.
        if (phoneStateListener != null && telephonyManager != null) {
            return ;
        } else {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneStateMonitor();
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /************* Network *************/

    private boolean isConnectedToNetwork ()
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            Logger.d("hasConnectivity: NetInfo %s", activeNetInfo);
        }
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    /**
     * Reads the system directly when a context is available; otherwise falls back to the last
     * cached flag.
     */
    public boolean isConnectedNow() {
        if (appContext != null) return isConnectedToNetwork();
        else return connected;
    }

    public void broadcastUnsecureWifi() {
        Logger.d("Checking unsecure wifi");
        // Sends the broadcast with the current SSID only when on Wi-Fi and
        // WifiUtils.handleUnsecureWifi returns true.
        if (WifiUtils.isConnectedToWifi(appContext)) {
            if (WifiUtils.handleUnsecureWifi(appContext)) {
                String currentSsid = WifiUtils.getCurrentSsid(appContext);
                Intent i = new Intent();
                i.setAction("com.drariro.wifi_security.UNSECURE_WIFI");
                i.putExtra("ssid", currentSsid);
                Logger.d("Sending unsecure wifi broadcast for %s", currentSsid);
                appContext.sendBroadcast(i);
            }
        }
    }


    /*********  Handle Connectivity State  ********/

    private void onInternetUp() {

        // Reached only after a successful NCSI probe: it asks ApiClient to unblock requests,
        // checks for unsecure Wi-Fi, tells VPN listeners onConnecting, and then records the
        // notified state.
        Logger.i("Internet is UP !");

        ApiClient.requestUnblocking();

        // broadcast unsecure wifi if needed
        broadcastUnsecureWifi();

        for (VpnStateListener listener : listeners) {
            listener.onConnecting();
        }

        // All three notification methods end this way. wasConnected takes the current flag so the
        // next runNetworkCheck compares against what listeners were told, and hotspot and
        // noInternet are reset except where the case sets them.
        wasConnected = connected;
        hotspot = false;
        noInternet = false;
    }

    private void onInternetDown() {

        // Used both for a real loss of connectivity and as a forced disconnect before re-probing
        // after a network switch.
        Logger.i("Internet is DOWN !");

        for (VpnStateListener listener : listeners) {
            listener.onDisconnected();
        }

        wasConnected = connected;
        hotspot = false;
        noInternet = false;
    }

    private void onHotspotDetected() {

        // Listeners get onConnected here, the same callback that addListener sends for a
        // remembered hotspot.
        Logger.i("Hotspot Detected !");

        for (VpnStateListener listener : listeners) {
            listener.onConnected();
        }

        wasConnected = connected;
        hotspot = true;
        noInternet = false;
    }

    private void notifyTethering(boolean isTethering) {
        Logger.i("Tethering change triggered : " + isTethering);
        for (TetheringListener listener : tetheringListeners) {
            if (isTethering) listener.onStarted();
            else listener.onStopped();
        }
    }

    /*********  TelephonyManager : connected information  ********/

    class PhoneStateMonitor extends PhoneStateListener {
        // Create Intent to alert connectivity change
        private final Intent pIntent = new Intent("PhoneStateChange");
        /**
         * Last known cellular data registration. It starts false, so the first in-service callback
         * counts as a change.
         */
        private boolean dataConnected;

        PhoneStateMonitor() {
            dataConnected = false;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Logger.d("Phone state changed : " + serviceState.toString());

            // Only changes in data registration trigger a check, and nothing is forwarded while
            // appContext is null. Toggling the flag below is equivalent to assigning the new
            // value, since this point is reached only when they differ.
            if (appContext == null || dataConnected == isDataRegistered(serviceState)) {
                return;
            }

            dataConnected = !dataConnected;

            // The same Intent object is reused, so its extra is overwritten each time;
            // onConnectivityChange only logs it.
            pIntent.putExtra("phone data in service", dataConnected);
            onConnectivityChange(pIntent);
        }

        /**
         * Reads the hidden getDataRegState by reflection. If any of the three caught reflection
         * failures occurs, the state counts as out of service and the method returns false.
         */
        private boolean isDataRegistered(ServiceState serviceState) {
            int dataState;
            try {
                java.lang.reflect.Method m = serviceState.getClass().getDeclaredMethod("getDataRegState");
                dataState = (Integer) m.invoke(serviceState);
            } catch (IllegalAccessException ex) {
                Logger.w("cannot get the Cellular Data State" + ex.getMessage());
                dataState = ServiceState.STATE_OUT_OF_SERVICE;
            } catch (InvocationTargetException ex) {
                Logger.w("cannot get the Cellular Data State" + ex.getMessage());
                dataState = ServiceState.STATE_OUT_OF_SERVICE;
            } catch (NoSuchMethodException ex) {
                Logger.w("cannot get the Cellular Data State" + ex.getMessage());
                dataState = ServiceState.STATE_OUT_OF_SERVICE;
            }

            return (dataState == ServiceState.STATE_IN_SERVICE);
        }
    }

    /* NCSI Check */

    class NcsiCheckTask extends AsyncTask<Void, Void, NCSI.CheckResult> {

        /**
         * Runs the probe on a pool thread. onPostExecute then hands the result to onNcsiResult on
         * the main thread, which ignores a null result from a missing context.
         */
        @Override
        protected NCSI.CheckResult doInBackground(Void... params) {
            return ncsiCheck(params);
        }

        @Override
        protected void onPostExecute(NCSI.CheckResult result) {
            deliverResult(result);
        }

        protected NCSI.CheckResult ncsiCheck(Void... params) {
            if(appContext == null) return null;
            NCSI ncsi = new NCSI(appContext);
            return ncsi.getCurrentNetworkState();
        }

        protected void deliverResult(NCSI.CheckResult result) {
            onNcsiResult(result);
        }
    }

    /**
     * Cancels any running probe before starting another; AsyncTask calls onCancelled instead of
     * onPostExecute for a cancelled task, so its result is dropped. The thread-pool executor keeps
     * probes from queuing behind serial AsyncTasks.
     */
    public void startNcsiCheck() {
        if(ncsiTask != null) {
            ncsiTask.cancel(true);
        }
        ncsiTask = new NcsiCheckTask();
        ncsiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // result.hotspot: hotspot detected, result.networkInfo: network info of the check
    private void onNcsiResult(NCSI.CheckResult result) {
        // Three outcomes. A hotspot marks the device disconnected, notifies listeners and
        // re-probes in 10 s. A connected result reports internet up. Otherwise the first failure
        // only sets noInternet and re-probes in 10 s; on a second failure in a row, if the OS
        // still reports a network the probe repeats every 10 s, else internet is reported down.
        if (result == null) return;

        if (result.hotspot) {
            connected = false;
            onHotspotDetected();

            Logger.d("Hotspot detected : try again to check the current internet connectivity in 10 sec...");
            scheduleNcsiCheck(10000);
        }

        else if (result.networkInfo != null && result.networkInfo.isConnected()) {
            connected = true;
            onInternetUp();
        }

        else {
            if (noInternet) {
                if (isConnectedToNetwork()) {
                    Logger.d("Connectivity found, retrying internet check");
                    scheduleNcsiCheck(10000);
                }
                else {
                    connected = false;
                    onInternetDown();
                }
            }
            else {
                // Retry in few seconds: a second check confirms there is no internet
                noInternet = true;
                Logger.d("NoInternet detection from NCSI. Retrying in 10 sec...");
                scheduleNcsiCheck(10000);
            }
        }
    }

    /**
     * Same debounce pattern as scheduleCheck but with its own Runnable, so a pending retry is
     * replaced rather than duplicated.
     */
    private void scheduleNcsiCheck(final int delay) {

        if (retryCheck != null && handler != null) {
            handler.removeCallbacks(retryCheck);
        }
        else {
            // Create new Runnable and Handler
            handler = new Handler(Looper.getMainLooper());
            retryCheck = new Runnable() {
                @Override
                public void run() {

                    startNcsiCheck();
                }
            };
        }

        // check network state with a delay
        handler.postDelayed(retryCheck, delay);
    }
}
