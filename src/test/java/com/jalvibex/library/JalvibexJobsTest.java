/*
 * Robolectric tests of the library's background work against a `JalvibexBackendStub` started with
 * "good-token". They cover session creation, a rejected token, a crash stored and sent at the next
 * launch, user data, and the paused flag. `setUp` and `tearDown` both call
 * `JalvibexTestSupport.newProcess`, so each test starts with no library singletons. `launch`
 * points the library at the backend's endpoint, so every request lands in the backend's recorded
 * collections. `queuedState` reads the first stored generation straight from the manager's data
 * store, so a test can see how far a report got without asking the backend.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvibex.backend.JalvibexBackendStub;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.send.SendBundleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalvibexJobsTest {
    /**
     * Built fresh for each test and stopped in `tearDown`; its `sessions`, `issues` and `bundles`
     * collections record what the library sent.
     */
    private JalvibexBackendStub backend;
    private Application app;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        // Saved before anything else so `tearDown` can restore it. The handler set next ignores
        // every error, so if a handler installed during a test forwards a crash to the previous
        // one, that forwarded call does nothing.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        // Clears singletons left by an earlier test before a new backend and launch are set up.
        JalvibexTestSupport.newProcess();
        backend = new JalvibexBackendStub("good-token");
        app = RuntimeEnvironment.getApplication();
        // Gives the device the battery broadcast, storage figures and accelerometer that
        // Robolectric does not provide.
        JalvibexTestSupport.prepareDevice(app);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the backend first, then drops the singletons and shuts down their executors, and
        // restores the real handler last.
        backend.stop();
        JalvibexTestSupport.newProcess();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private void launch(String token) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", backend.endpoint());
        Jalvibex.launch(app, token, options);
    }

    /**
     * Returns null when nothing is queued. Only the first stored generation is read, so these
     * tests expect at most one report in the queue.
     */
    private static GenerationInfo.State queuedState() {
        ArrayList<GenerationInfo> queue = JalvibexManager.getInstance().getDataStore().loadGenerations();
        return queue.isEmpty() ? null : queue.get(0).BundleState;
    }

    @Test
    public void launchCreatesSessionForToken() throws Exception {
        launch("good-token");
        // `waitFor` pumps the main looper every 20 ms and gives up after 20 s.
        JalvibexTestSupport.waitFor(() -> JalvibexManager.getInstance().getDataStore().getSessionResponse() != null);
        // Index 0 is the first session request the backend received; its body must carry the token
        // passed to `launch`.
        assertEquals("good-token", backend.sessions.get(0).getString("app_token"));
        assertEquals("access-1", JalvibexManager.getInstance().getDataStore().getSessionResponse().result.access_token);
    }

    @Test
    public void badTokenLeavesCleanupOnlyMode() throws Exception {
        launch("bad-token");
        // A rejected token is shown by the send manager's flag, not by an exception from `launch`.
        JalvibexTestSupport.waitFor(() -> SendBundleManager.getInstance().isInvalidAppToken());
        Jalvibex.upload("summary", "description", IssueSeverity.Medium);
        // `upload` still stores the report, which reaches `FormBundle` even with the bad token.
        JalvibexTestSupport.waitFor(() -> queuedState() == GenerationInfo.State.FormBundle);
        // The sleep, plus one looper pass on the next line, gives background work time to move the
        // report on if it were going to. Its state must still be `FormBundle`, with no issue sent
        // and no second session request.
        Thread.sleep(500);
        JalvibexTestSupport.waitFor(() -> true);
        assertEquals(GenerationInfo.State.FormBundle, queuedState());
        assertTrue(backend.issues.isEmpty());
        assertEquals(1, backend.sessions.size());
    }

    @Test
    public void crashIsSentAtNextLaunch() throws Exception {
        launch("good-token");
        Jalvibex.log("before the crash");
        // Calls whatever default handler is set after `launch`, directly on the test thread. The
        // next assertion runs right after it returns, so the crash report must already be stored
        // as `FormBundle` by then.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals(GenerationInfo.State.FormBundle, queuedState());

        // Simulates a restart: the singletons are gone, but the stored crash report must be found
        // and sent by the next `launch`.
        JalvibexTestSupport.newProcess();
        launch("good-token");
        JalvibexTestSupport.waitFor(() -> !backend.bundles.isEmpty());
        // Takes the first issue key, so the test relies on the crash being the only issue the
        // backend has received.
        String issueId = backend.issues.keySet().iterator().next();
        assertEquals("Crash", backend.issues.get(issueId).getString("type"));
        String crash = backend.bundleFiles(issueId).get("crash.json");
        assertTrue(crash.contains("boom"));
        assertTrue(backend.bundleFiles(issueId).get("logs.json").contains("before the crash"));
    }

    @Test
    public void userDataIsKeptAndCleared() {
        launch("good-token");
        Jalvibex.setEmail("user@example.com");
        Jalvibex.setAttribute("plan", "premium");
        Jalvibex.setAttribute("seats", 3);
        // Clearing one key must leave the other attributes in place.
        Jalvibex.clearAttribute("seats");
        assertEquals("user@example.com", Jalvibex.getEmail());
        assertEquals("premium", Jalvibex.getAttribute("plan"));
        assertNull(Jalvibex.getAttribute("seats"));

        // Removes every attribute, including "plan" that survived the single clear.
        Jalvibex.clearAllAttributes();
        assertNull(Jalvibex.getAttribute("plan"));
    }

    @Test
    public void isResumedIsFalseOnlyWhilePaused() {
        launch("good-token");
        Jalvibex.pause();
        assertFalse(Jalvibex.isResumed());
        Jalvibex.resume();
        assertTrue(Jalvibex.isResumed());
    }
}
