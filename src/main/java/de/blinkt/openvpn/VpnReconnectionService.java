/*
 * Restarts the VPN from a JobScheduler job, but only when no OpenVpnService instance exists and
 * the stored preferences report a connected state.
 */
package de.blinkt.openvpn;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.drariro.sdk.InternalState;

import unnamed.DependencyContainer;
import unnamed.PreferencesStore;
import unnamed.VpnController;
import unnamed.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VpnReconnectionService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.log("onStartJob: %s", jobParameters);
        // A non-null instance means the service is still running, so the job ends without
        // restarting anything.
        if(OpenVpnService.getInstance() != null) {
            Logger.log("onStartJob: OpenVpnService is still running. Will not attempt reconnect");
            return false;
        } else {
            PreferencesStore preferencesStore = DependencyContainer.getInstance().getPreferences();
            VpnController vpnController = DependencyContainer.getInstance().getVpnController();

            // Only restart when the stored state says the user was connected; otherwise the job
            // does nothing.
            if (preferencesStore.isConnected()) {
                Logger.log("onStartJob: Starting VPN from JobScheduler");
                vpnController.startVpn(InternalState.InitiationSources.RECONNECTION_JOB);
            }
        }
        // Returning false tells JobScheduler that no work continues on another thread.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Logger.log("onStopJob: %s", jobParameters);
        // Returning false asks JobScheduler not to reschedule the job after an early stop.
        return false;
    }
}
