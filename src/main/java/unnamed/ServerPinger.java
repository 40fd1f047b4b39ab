package unnamed;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerPinger {
    private static final int MAX_PING = 3000;
    private static final int NUM_TRIES = 5;

    /**
     * Pings a host in the background and reports the average time
     */
    public void pingHost(final String host, final ResultCallback<Long> resultCallback) {
        // A new pool is made for each call, and its single task shuts it down after the callback.
        final ExecutorService pingExecutor = Executors.newFixedThreadPool(5);
        pingExecutor.submit(new Runnable() {
            @Override
            public void run() {
                long pingTime = averagePing(host);
                if (pingTime != -1)
                    resultCallback.onSuccess(pingTime);
                else
                    resultCallback.onError(new ErrorStatus(1001));
                pingExecutor.shutdown();
            }
        });
    }

    /**
     * Pings the host once; returns -1 on failure
     */
    private long pingOnce(final String host) {
        InetAddress address;
        long elapsed = -1;
        long before;
        try {
            // The timing starts before the name lookup, so DNS resolution time is included.
            before = SystemClock.elapsedRealtime();
            address = InetAddress.getByName(host);
            if (address.isReachable(MAX_PING)) {
                long after = SystemClock.elapsedRealtime();
                elapsed = after - before;
            } else {
                Logger.warning("Could not reach server: %s", host);
            }
        } catch (IOException e) {
            Logger.error(e, "Network error while pinging: %s", host);
            elapsed = -1;
        }

        return elapsed;
    }

    /**
     * Called it to get the average ping time to a domain URL or IP address
     */
    private long averagePing(final String host) {
        // Failed tries add nothing and are left out of the divisor. Three successes of 100 ms out
        // of 5 tries average 100 ms.
        long pingStats = 0;
        int successCount = 0;
        for (int try_i = 0; try_i < NUM_TRIES; try_i++) {
            long ping = pingOnce(host);
            if (ping != -1) {
                pingStats += ping;
                successCount++;
            }
        }

        // -1 is returned only when the total is 0: either every try failed, or every try measured
        // 0 ms.
        if (pingStats == 0)
            return -1;

        // The fractional part is truncated.
        pingStats = (long) (pingStats / (double) successCount);
        return pingStats;
    }
}
