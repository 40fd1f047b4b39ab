/*
 * Checks the PIN lock around BrowserActivity. setPin sets and enables a PIN. Starting the browser
 * then launches PinActivity and hides the content view. After an unlock, a pause and resume asks
 * for nothing, but a full stop and restart asks again. The second test enters the PIN in a real
 * PinActivity, waits for it to finish and hands its result back to the browser. It then checks
 * that the shutter goes away, the content becomes visible and the screenshot cache is cleared.
 * Both tests use the LockService from App.Companion, which holds the PIN and the locked state.
 */
package com.getkeepsafe.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.getkeepsafe.browser.browser.BrowserActivity;
import com.getkeepsafe.browser.common.core.App;
import com.getkeepsafe.browser.lock.PinActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.LockService;
import unnamed.ScreenshotCache;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Held so the first test can clear the locked state directly, as if the PIN had been entered.
     */
    private LockService lock;

    /** Onboarding done, a PIN set and asked for. */
    @Before
    public void setPin() {
        // Marked so that the activity the browser starts is the PIN screen, not onboarding.
        App.Companion.getServiceModule().getUserSessionService().markOnboarded();
        lock = App.Companion.getServiceModule().getLockService();
        lock.setPin("1234");
        lock.setPinEnabled(true);
    }

    @Test
    public void aSetPinHidesTheScreenUntilEnteredAndAgainAfterTheAppLeaves() {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        Activity activity = controller.get();
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // While locked, the content is made INVISIBLE rather than GONE, so the page is hidden but
        // keeps its layout space.
        assertEquals(View.INVISIBLE, activity.findViewById(android.R.id.content).getVisibility());

        // The PIN was entered: while the app stays in front, the screen is not asked for again.
        lock.setLocked(false);
        // A pause and resume without stop counts as staying in front, so no PIN screen is started.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Leaving the app locks it again.
        controller.pause().stop().start().resume();
        // Going through stop counts as leaving the app, so the lock comes back and PinActivity is
        // started again.
        assertEquals(PinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRightPinOpensTheShutterAndClearsThePinScreenPicture() throws InterruptedException {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity browser = controller.get();
        Intent asked = shadowOf(browser).getNextStartedActivity();
        // The PIN screen is built from the exact intent the browser started, so its result can
        // later be delivered against that same request.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, asked).setup().get();
        // The clicks spell out 1234, the PIN set in setPin.
        for (int button : new int[] {R.id.pin_button_1, R.id.pin_button_2, R.id.pin_button_3, R.id.pin_button_4}) {
            pin.findViewById(button).performClick();
        }
        // The entry is granted 500 ms later, on the main thread.
        for (int wait = 0; wait < 100 && !pin.isFinishing(); wait++) {
            // Polls real time for up to 100 × 50 ms = 5 s, idling the looper on each round so the
            // delayed grant can run and finish the activity.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ScreenshotCache screenshots = App.Companion.getServiceModule().getScreenshotCache();
        // The cache still holds a picture before the result is delivered. The assertNull at the
        // end shows that delivering the result clears it.
        assertNotNull(screenshots.getCurrentBitmap());

        controller.pause();
        // Delivers the PIN activity's own result intent with RESULT_OK against the original
        // request. It is wrapped in pause and resume, as a real return from another activity would
        // be.
        shadowOf(browser).receiveResult(asked, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        controller.resume();
        View shutter = browser.findViewById(R.id.shutter_1);
        // Right after resume the shutter covers the screen. One second of looper time lets it run
        // its hiding until it is GONE.
        assertEquals(View.VISIBLE, shutter.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(View.GONE, shutter.getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(android.R.id.content).getVisibility());
        // The tab switcher draws the current tab from this picture while it is set: the PIN screen.
        assertNull(screenshots.getCurrentBitmap());
    }
}
