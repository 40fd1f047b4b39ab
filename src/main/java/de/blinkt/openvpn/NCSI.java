package de.blinkt.openvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import unnamed.Logger;

/**
 * Probes the active network by requesting a URL that answers 204 when traffic reaches the internet
 * unaltered.
 */
public class NCSI {
    /**
     * Constant URL
     */
    private static String CHECK_URL = "http://connectivitycheck.gstatic.com/generate_204";
    /**
     * Internet state type
     */
    enum InternetStateEnum {
        CONNECTED, CONNECTED_HOTSPOT, NOT_CONNECTED
    }

    private Context context;

    public NCSI(Context context) {
        this.context = context;
    }

    public static class CheckResult {
        public NetworkInfo networkInfo;
        public boolean hotspot;
    }

    /**
     * hotspot is true only when the network reports CONNECTED and the probe got a response other
     * than 204. On NOT_CONNECTED the NetworkInfo is marked DISCONNECTED (or set to null when that
     * cannot be done), so the check below then reports not connected.
     */
    public CheckResult getCurrentNetworkState() {
        CheckResult result = new CheckResult();
        result.networkInfo = getNetworkInfo();
        result.hotspot = false;

        if (result.networkInfo != null) {
            if (result.networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                switch (checkInternetState()) {
                    case CONNECTED:
                        break;
                    case CONNECTED_HOTSPOT:
                        result.hotspot = true;
                        break;
                    case NOT_CONNECTED:
                        forceDisconnect(result.networkInfo);
                        if (result.networkInfo.isConnected()) {
                            result.networkInfo = null;
                        }
                        break;
                    default:
                        Logger.error("unknown state");
                        break;
                }
            }
        }

        // Reads the possibly forced state, not the state first returned by ConnectivityManager.
        if (result.networkInfo != null && result.networkInfo.isConnected()) {
            if (result.hotspot) {
                Logger.info("getCurrentNetworkState return : HOTSPOT CONNECTED");
            } else {
                Logger.info("getCurrentNetworkState return : CONNECTED");
            }
        } else {
            Logger.info("getCurrentNetworkState return : NOT CONNECTED");
        }

        return result;
    }

    /**
     * Calls the hidden method NetworkInfo.setDetailedState using reflection to mark the network
     * as disconnected.
     *
     * @param networkInfo the network info
     */
    private void forceDisconnect(NetworkInfo networkInfo) {
        Logger.warn("Force Disconnected State");
        try {
            final Class<NetworkInfo> networkInfoClass = NetworkInfo.class;
            // Reflection failures are only printed, leaving networkInfo in its original state.
            final Method method = networkInfoClass.getMethod("setDetailedState", new Class<?>[]{NetworkInfo.DetailedState.class, String.class, String.class});
            method.invoke(networkInfo, NetworkInfo.DetailedState.DISCONNECTED, "Force change", "using reflexion");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Instance the URL Object with the URL name Call the testNetwork to check the internet
     * connection.
     *
     * @return the internet state enum
     */
    private InternetStateEnum checkInternetState() {
        URL url = null;
        try {
            url = new URL(CHECK_URL);
        } catch (MalformedURLException e) {
            Logger.debug("URL Error: " + e.toString());
            return InternetStateEnum.NOT_CONNECTED;
        }

        return testNetwork(url);
    }


    /**
     * Opens an HTTP connection to the given URL. 1) we disable following redirects 2) we set the
     * timeouts 3) we disable the cache 4) Check if the HTTP code response is 204, this means that
     * the connection is ok 5) Disconnect in last the HTTPURLConnection.
     *
     * @param url the url
     * @return the internet state enum
     */
    private InternetStateEnum testNetwork(final URL url) {
        // Any completed response other than 204 counts as a hotspot, e.g. a captive portal's 302
        // or 200 login page. Redirects are not followed, so the portal's own status is seen. With
        // 10 s connect and 10 s read timeouts this blocks the caller for up to about 20 s.
        InternetStateEnum isInternetConnectionEnum = InternetStateEnum.CONNECTED_HOTSPOT;
        /*
         * Open an URL Connection
         */
        int httpCode = -1;
        HttpURLConnection connection = null;
        try {
            // Open a connection with the URL
            connection = (HttpURLConnection) url.openConnection();

            // Don't follow redirects
            connection.setInstanceFollowRedirects(false);

            // Set the connection timeout to 10 seconds
            connection.setConnectTimeout(10000);

            // Set the read timeout to 10 seconds
            connection.setReadTimeout(10000);

            // Disable the cache
            connection.setUseCaches(false);

            // Get the http response code
            httpCode = connection.getResponseCode();

            // Try to read from the Input stream
            if (httpCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.getInputStream();
            }
        } catch (SocketTimeoutException e) {
            //we have a timeout exception so the host is not correct
            //(not connected with the internet connection)
            isInternetConnectionEnum = InternetStateEnum.NOT_CONNECTED;
            Logger.debug("Connection Timed Out" + e.toString());
        } catch (IOException e) {
            // we can't test the connection
            isInternetConnectionEnum = InternetStateEnum.NOT_CONNECTED;
            Logger.debug("Connection Timed Out " + e.toString());
        } catch (AssertionError e) {
            // ignored, the state stays as it is
        } finally {
            // close the connection
            if (connection != null) {
                connection.disconnect();
            }
        }
        Logger.debug("Http Status Code: " + httpCode);
        /*
         * Check the internet connection
         */
        if (httpCode == HttpURLConnection.HTTP_NO_CONTENT) {
            isInternetConnectionEnum = InternetStateEnum.CONNECTED;
        }
        Logger.debug("testNetwork() return : " + isInternetConnectionEnum.name());
        return isInternetConnectionEnum;
    }
}
