package com.drariro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.DrariRoManager;
import unnamed.LaunchOptions;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = NoTetheringShadow.class)
public class DrariRoInitTest {

    /** Init job: the app's Builder call runs the SDK's init; a new listener gets the current state. */
    @Test
    public void buildInitialisesSdkAndReplaysStateToNewListener() {
        LaunchOptions options = new LaunchOptions.Builder().setRequestCode(1).setActivityClass(Activity.class)
                .setIconRes(2).setFlags(3).setAutoStart(true).build();
        DrariRoManager sdk = new DrariRoManager.Builder(RuntimeEnvironment.getApplication(), "YOUR_DRARIRO_CLIENT_ID")
                .setStateStorage(options).build();
        shadowOf(Looper.getMainLooper()).idle();

        List<DrariRoState> states = new ArrayList<>();
        sdk.addStateListener(states::add);

        assertTrue(sdk.network().isConnectedNow());
        assertEquals(1, states.size());
        assertEquals(DrariRoState.State.VPN_DISCONNECTED, states.get(0).getType());
    }
}
