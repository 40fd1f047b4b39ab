package com.drariro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.drariro.sdk.observables.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DependencyContainer;
import unnamed.DrariRoManager;
import unnamed.LaunchOptions;
import unnamed.LoginRepository;

/** The SDK is a process singleton, so these run in name order on the one instance. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = NoTetheringShadow.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrariRoInitTest {

    private static DrariRoManager build() {
        LaunchOptions options = new LaunchOptions.Builder().setRequestCode(1).setActivityClass(Activity.class)
                .setIconRes(2).setFlags(3).setAutoStart(true).build();
        return new DrariRoManager.Builder(RuntimeEnvironment.getApplication(), "YOUR_DRARIRO_CLIENT_ID")
                .setStateStorage(options).build();
    }

    private static List<DrariRoState> listen(DrariRoManager sdk) {
        List<DrariRoState> states = new ArrayList<>();
        sdk.addStateListener(states::add);
        return states;
    }

    /** Init job: the app's Builder call runs the SDK's init; a new listener gets the current state. */
    @Test
    public void a_buildInitialisesSdkAndReplaysStateToNewListener() {
        DrariRoManager sdk = build();
        shadowOf(Looper.getMainLooper()).idle();
        List<DrariRoState> states = listen(sdk);

        assertTrue(sdk.network().isConnectedNow());
        assertEquals(1, states.size());
        assertEquals(DrariRoState.State.VPN_DISCONNECTED, states.get(0).getType());
    }

    /** A VPN error keeps its error code on the way to the public state (the app reads its ordinal). */
    @Test
    public void b_vpnErrorReachesListenerWithItsErrorCode() {
        List<DrariRoState> states = listen(build());
        DependencyContainer.getInstance().getVpnController().dispatchState(InternalState.StateSnapshot.of(
                InternalState.VpnStates.VPN_ERROR, DrariRoState.Errors.AUTH_FAILED));
        shadowOf(Looper.getMainLooper()).idle();

        DrariRoState last = states.get(states.size() - 1);
        assertEquals(DrariRoState.State.VPN_ERROR, last.getType());
        assertEquals(DrariRoState.Errors.AUTH_FAILED, last.getErrorCode());
    }

    /** Without a readable API key, login ends in the "not initialized" error (-14), no request. */
    @Test
    public void c_loginWithoutApiKeyFailsNotInitialized() {
        build();
        List<String> progress = new ArrayList<>();
        try {
            new LoginRepository().login("user@example.com", "pw").doOnNext(progress::add).toBlocking().last();
            fail("login succeeded");
        } catch (RuntimeException e) {
            assertEquals(-14, ((ApiException) e.getCause()).getStatus().errorCode);
        }
        assertEquals(1, progress.size());
    }
}
