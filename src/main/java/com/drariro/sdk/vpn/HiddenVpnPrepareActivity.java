/*
 * Runs the system VPN consent flow from an activity with no content of its own and reports the
 * outcome as internal states through the VpnController. start() opens it in a new task with a flag
 * saying whether to start the VPN afterwards. onCreate either goes straight to the granted path or
 * shows the system dialog, and onActivityResult dispatches the result, starts the VPN with UI as
 * its source when asked, and closes the activity.
 */
package com.drariro.sdk.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.drariro.sdk.InternalState;

import unnamed.DependencyContainer;
import unnamed.ResourceIds;

/**
 * Asks the user for VPN permission (VpnService.prepare) without showing anything of its own.
 * Granted: VPN_PREPARE_SUCCESS, then the VPN is started when asked for; refused: VPN_PREPARE_CANCELLED.
 */
public class HiddenVpnPrepareActivity extends Activity {

    private static final String EXTRA_START = "start_vpn";
    private static final int REQUEST_PREPARE = 1;

    public static void start(Context context, boolean startVpn) {
        Intent intent = new Intent(context, HiddenVpnPrepareActivity.class);
        intent.putExtra(EXTRA_START, startVpn);
        // NEW_TASK lets a non-activity context, such as the application, start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.activity_hidden_vpn_prepare);
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            // prepare returns null when the app already holds VPN permission, so the granted path
            // runs directly with no dialog.
            onActivityResult(REQUEST_PREPARE, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, REQUEST_PREPARE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            DependencyContainer.getInstance().getVpnController().dispatchState(
                    InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_PREPARE_SUCCESS));
            // The VPN is started only after the success state has been dispatched.
            if (getIntent().getBooleanExtra(EXTRA_START, false)) {
                DependencyContainer.getInstance().getVpnController().startVpn(InternalState.InitiationSources.UI);
            }
        } else {
            DependencyContainer.getInstance().getVpnController().dispatchState(
                    InternalState.StateSnapshot.of(InternalState.VpnStates.VPN_PREPARE_CANCELLED));
        }
        // Called on both outcomes, so the activity does not stay on the back stack.
        finish();
    }
}
