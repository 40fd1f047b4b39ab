package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvibex.backend.JalvibexBackendStub;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.serverapi.data.feedback.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's screens and triggers, driven from a host app's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalvibexScreensTest {
    private JalvibexBackendStub backend;
    private Application app;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        JalvibexTestSupport.newProcess();
        backend = new JalvibexBackendStub("good-token");
        app = RuntimeEnvironment.getApplication();
        JalvibexTestSupport.prepareDevice(app);
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", backend.endpoint());
        Jalvibex.launch(app, "good-token", options);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        JalvibexTestSupport.newProcess();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** The screen that was started last, opened and laid out as the system does. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        JalvibexTestSupport.waitFor(() -> true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        JalvibexTestSupport.waitFor(() -> opened.get().getWindow().getDecorView().getWidth() > 0);
        return opened;
    }

    @Test
    public void feedbackChatReachesTheBackendAndBringsReplies() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Jalvibex.setEmail("user@example.com");
        List<String> heard = new CopyOnWriteArrayList<>();
        Jalvibex.setOnNewFeedbackListener(heard::addAll);
        Jalvibex.showFeedbackActivity(host);
        FeedbackActivity chat = open(FeedbackActivity.class).get();
        ((TextView) chat.findViewById(R.id.inputEdit)).setText("Total is wrong");
        chat.findViewById(R.id.sendButton).performClick();
        JalvibexTestSupport.waitFor(() -> backend.messages.size() == 1);
        assertEquals("Total is wrong", backend.messages.get(0).getString("text"));

        backend.reply("Fixed in 1.5");
        JalvibexTestSupport.waitFor(() -> heard.contains("Fixed in 1.5"));
        ListView list = chat.findViewById(R.id.list);
        JalvibexTestSupport.waitFor(() -> "Fixed in 1.5".equals(((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText()));
        assertFalse(heard.contains("Total is wrong"));
    }
}
