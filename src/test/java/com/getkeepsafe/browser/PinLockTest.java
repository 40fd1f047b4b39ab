package com.getkeepsafe.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.getkeepsafe.browser.browser.BrowserActivity;
import com.getkeepsafe.browser.common.core.App;
import com.getkeepsafe.browser.lock.PinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.LockService;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    @Test
    public void aSetPinHidesTheScreenUntilEnteredAndAgainAfterTheAppLeaves() {
        App.Companion.getServiceModule().getUserSessionService().start();
        LockService lock = App.Companion.getServiceModule().getLockService();
        lock.setPin("1234");
        lock.setPinEnabled(true);

        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        Activity activity = controller.get();
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.INVISIBLE, activity.findViewById(android.R.id.content).getVisibility());

        // The PIN was entered: while the app stays in front, the screen is not asked for again.
        lock.setLocked(false);
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Leaving the app locks it again.
        controller.pause().stop().start().resume();
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
