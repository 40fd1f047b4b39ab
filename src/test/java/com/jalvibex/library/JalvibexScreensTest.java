/*
 * Robolectric tests that drive the library's screens from a plain host `Activity` and check what
 * reaches the backend. They cover sending or cancelling a report with an edited screenshot, touch
 * recording, notification and shake triggers, masking of secure views and screens, and the
 * feedback chat. `setUp` launches the library with "good-token" against the backend, so every test
 * starts already launched. `open` takes the latest started `Intent`, checks its target and builds
 * that screen. `send` fills in the summary, taps Send and waits for a new bundle. `bundleFile`
 * pulls one entry out of a raw zipped bundle. Issue ids are expected as "issue-N", counted from 1
 * in arrival order.
 */
package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvibex.backend.JalvibexBackendStub;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.activity.FeedbackActivity;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.serverapi.data.feedback.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * The library's screens and triggers, driven from a host app's screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalvibexScreensTest {
    /**
     * Built for each test and stopped in `tearDown`; its maps are keyed by issue id.
     */
    private JalvibexBackendStub backend;
    private Application app;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /** A host screen that the host marks as secure. */
    public static class PaymentScreen extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // Saved because `launch` may replace the default handler, and restored in `tearDown`.
        // Unlike the jobs tests, no ignoring handler is installed, because none of these tests
        // calls the handler.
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
        // One looper pass lets a start request the library has posted run before the started
        // intent is read.
        JalvibexTestSupport.waitFor(() -> true);
        // Takes the next started intent off Robolectric's queue, so each call to `open` uses up
        // one start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails if the library started a different screen before the expected one.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen from the library's own intent, so its extras reach the activity;
        // `setup` runs create, start, resume and makes it visible.
        ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
        // Waits for layout, so views have real sizes before clicks, touches or screen capture.
        JalvibexTestSupport.waitFor(() -> opened.get().getWindow().getDecorView().getWidth() > 0);
        return opened;
    }

    /** Writes the summary, taps Send, and returns the issue the stand-in got. */
    private JSONObject send(ActivityController<SendBundleActivity> report, String summary) throws Exception {
        // The bundle count before sending gives the id of the issue sent next. For example, with
        // one bundle already received, the new issue is "issue-2".
        int issues = backend.bundles.size();
        ((TextView) report.get().findViewById(R.id.summary)).setText(summary);
        report.get().getActionBar().getCustomView().findViewById(R.id.positiveButton).performClick();
        // Tapping Send must finish the report screen at once; any upload happens after that.
        assertTrue(report.get().isFinishing());
        // Takes the finished screen through pause, stop and destroy, as the system would, before
        // waiting for the upload.
        report.pause().stop().destroy();
        JalvibexTestSupport.waitFor(() -> backend.bundles.size() > issues);
        return backend.issues.get("issue-" + (issues + 1));
    }

    /** The bundle's file, as bytes. */
    private byte[] bundleFile(String issueId, String name) throws Exception {
        // Treats the bundle bytes as a zip archive.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backend.bundles.get(issueId)))) {
            // `getNextEntry` positions the stream at that entry's data, so `readAllBytes` returns
            // only the matching file.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        // Null means the bundle has no such entry; the secure-screen check relies on this.
        return null;
    }

    @Test
    public void reportScreenSendsSummaryAndEditedScreenshotOrNothingOnCancel() throws Exception {
        // A resumed plain `Activity` gives the library a host screen in front before the report is
        // requested.
        Robolectric.buildActivity(Activity.class).setup();
        Jalvibex.showReportDialog();
        ActivityController<SendBundleActivity> report = open(SendBundleActivity.class);
        // First round: Cancel on the action bar opens a confirmation dialog, and its positive
        // button confirms leaving without sending.
        report.get().getActionBar().getCustomView().findViewById(R.id.negativeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the screen is finishing; the issue count checked at the end shows that this
        // round sent nothing.
        JalvibexTestSupport.waitFor(report.get()::isFinishing);
        report.pause().stop().destroy();

        Robolectric.buildActivity(Activity.class).setup();
        Jalvibex.showReportDialog();
        report = open(SendBundleActivity.class);
        // Second round: the edit button must start the screenshot editor next.
        report.get().findViewById(R.id.editScreenshot).performClick();
        ActivityController<EditScreenshotActivity> editor = open(EditScreenshotActivity.class);
        // A drag from (40,150) to (120,250), given as down, move and up events, marks the
        // screenshot.
        editor.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 150, 0));
        editor.get().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 250, 0));
        editor.get().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 250, 0));
        // Back closes the editor; the report screen should get its edit through the editor's
        // result intent.
        editor.get().onBackPressed();
        // Robolectric does not carry results between separately built screens, so the editor's
        // result is handed to the report screen by hand.
        shadowOf(report.get()).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
        editor.pause().stop().destroy();
        JSONObject issue = send(report, "Total is wrong");

        // Only the second round produced an issue, so the cancelled report sent nothing.
        assertEquals(1, backend.issues.size());
        assertEquals("Total is wrong", issue.getString("summary"));
        assertEquals("dialog", issue.getJSONObject("source").getString("type"));
        // The bundle's manifest must record that the screenshot was annotated.
        assertTrue(backend.bundleFiles("issue-1").get("manifest.json").contains("\"annotated\":true"));
    }

    @Test
    public void aTapOnAButtonIsRecordedDownAndUp() throws Exception {
        // The button fills the host screen, so the tap point lands on it once it is laid out.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(host);
        host.setContentView(button);
        JalvibexTestSupport.waitFor(() -> button.getWidth() > 0);
        View decor = host.getWindow().getDecorView();
        // Events go to the decor view, the window's entry point, rather than straight to the
        // button. The bundle's touch record must show both a down and an up.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        Jalvibex.showReportDialog();
        send(open(SendBundleActivity.class), "Tapped");
        String touches = backend.bundleFiles("issue-1").get("touches.json");
        assertTrue(touches, touches.contains("\"down\"") && touches.contains("\"up\""));
    }

    @Test
    public void notificationTapAndShakeOpenTheReportScreen() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted, expected to be the library's, and fires its tap
        // intent.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        assertEquals("notification", send(open(SendBundleActivity.class), "Tapped").getJSONObject("source").getString("type"));

        Robolectric.buildActivity(Activity.class).setup();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Ten accelerometer readings of 20 on each axis, 50 ms apart (timestamps are in
        // nanoseconds), stand for a shake. The bundle's source must then say "shake".
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{20, 20, 20}).setTimestamp(i * 50_000_000L).build());
        }
        assertEquals("shake", send(open(SendBundleActivity.class), "Shaken").getJSONObject("source").getString("type"));
    }

    @Test
    public void secureViewsAreMaskedAndSecureScreensNotCaptured() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // The payment screen is registered by class name and then brought to the front, so it is
        // on top when the report is requested.
        Jalvibex.addSecureActivity(PaymentScreen.class.getName());
        ActivityController<PaymentScreen> payment = Robolectric.buildActivity(PaymentScreen.class).setup();
        Jalvibex.showReportDialog();
        send(open(SendBundleActivity.class), "From payment");
        // A secure screen gives a bundle with no screenshot entry at all.
        assertEquals(null, bundleFile("issue-1", "screenshot.png"));
        // Takes the payment screen out of the front without destroying it, so the next host screen
        // is the current one.
        payment.pause().stop();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(host);
        View secret = new View(host);
        // The secret view is 40 by 30 pixels, 10 from the left and 20 from the top of its parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(40, 30);
        params.leftMargin = 10;
        params.topMargin = 20;
        content.addView(secret, params);
        host.setContentView(content);
        JalvibexTestSupport.waitFor(() -> secret.getWidth() > 0);
        Jalvibex.addSecureView(secret);
        // A second masked area, from (100,100) to (120,110) in screen coordinates.
        Jalvibex.addSecureRectangle(new Rect(100, 100, 120, 110));
        Jalvibex.showReportDialog();
        send(open(SendBundleActivity.class), "With secrets");

        // This is the second issue of the test, so its id is "issue-2".
        BufferedImage screenshot = ImageIO.read(new ByteArrayInputStream(bundleFile("issue-2", "screenshot.png")));
        int[] at = new int[2];
        // Window coordinates are used because the checks read screenshot pixels at the same
        // positions.
        secret.getLocationInWindow(at);
        // Offset (39,29) is the view's last pixel, so opaque black there shows the whole view was
        // covered.
        assertEquals(0xFF000000, screenshot.getRGB(at[0] + 39, at[1] + 29));
        // (110,105) lies inside the secure rectangle.
        assertEquals(0xFF000000, screenshot.getRGB(110, 105));
        // Two pixels right of the view's last column lies outside it, so it must not be masked;
        // this shows the mask is not larger than the view.
        assertNotEquals(0xFF000000, screenshot.getRGB(at[0] + 41, at[1] + 29));
    }

    @Test
    public void feedbackChatReachesTheBackendAndBringsReplies() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Jalvibex.setEmail("user@example.com");
        List<String> heard = new CopyOnWriteArrayList<>();
        // Collects every text given to the new-feedback listener; a copy-on-write list can take
        // additions from another thread while `waitFor` reads it.
        Jalvibex.setOnNewFeedbackListener(heard::addAll);
        Jalvibex.showFeedbackActivity(host);
        ActivityController<FeedbackActivity> controller = open(FeedbackActivity.class);
        FeedbackActivity chat = controller.get();
        ((TextView) chat.findViewById(R.id.inputEdit)).setText("Total is wrong");
        chat.findViewById(R.id.sendButton).performClick();
        // The typed message must reach the backend's message list once.
        JalvibexTestSupport.waitFor(() -> backend.messages.size() == 1);
        assertEquals("Total is wrong", backend.messages.get(0).getString("text"));

        backend.reply("Fixed in 1.5");
        JalvibexTestSupport.waitFor(() -> heard.contains("Fixed in 1.5"));
        ListView list = chat.findViewById(R.id.list);
        // The reply must appear as the last item in the chat list, not only in the listener.
        JalvibexTestSupport.waitFor(() -> "Fixed in 1.5".equals(((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getText()));
        // The user's own message is never reported as new feedback.
        assertFalse(heard.contains("Total is wrong"));

        // a closed chat stops fetching every 5 s
        controller.pause().stop().destroy();
        // This reply comes after the chat is destroyed. Waiting 7 s, longer than one 5 s fetch
        // period, shows it is never fetched.
        backend.reply("Anything else?");
        long until = System.currentTimeMillis() + 7000;
        JalvibexTestSupport.waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(heard.contains("Anything else?"));
    }
}
