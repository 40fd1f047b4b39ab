package com.jalvibex.library.frame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.events.ActivityCallbacks;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Screen capture. This build has no video encoder (the native libraries are not shipped), so it
 * keeps single frames: a screenshot of the activity when capture starts, when an activity resumes
 * and when capture stops, or the last frame a game engine hands in. Secure views and rectangles are
 * masked, and a secure or paused screen is not captured. The screenshot is stored as the bundle's
 * initial screenshot.
 */
public class CaptureManager {
    private static final String TAG = "CaptureManager";
    private static volatile CaptureManager instance;

    public interface ScreenCaptureListener {
        void onResumeFinished();
    }

    private volatile ScreenCaptureListener listener;
    private volatile boolean running;
    private volatile boolean coldStart;
    private volatile Bitmap lastFrame;
    private volatile boolean glFrameRequested = true;
    private WeakReference<Activity> activityRef;

    private final Application.ActivityLifecycleCallbacks lifecycleObserver = new ActivityCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (running) {
                activityRef = new WeakReference<>(activity);
                captureFrame(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activityRef != null && activityRef.get() == activity) {
                activityRef = null;
            }
        }
    };

    public static CaptureManager getInstance() {
        if (instance == null) {
            synchronized (CaptureManager.class) {
                if (instance == null) {
                    instance = new CaptureManager();
                }
            }
        }
        return instance;
    }

    private CaptureManager() {
    }

    public void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    public void setListener(ScreenCaptureListener listener) {
        this.listener = listener;
    }

    /**
     * Starts keeping frames of the activity (none when it is null) and tells the listener once
     * capture runs.
     */
    public void start(Activity activity, CompositeVideoInfo recordingInfo, boolean storagePermissionMissing, InternalVideoMode mode) {
        running = true;
        glFrameRequested = true;
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            captureFrame(activity);
        }
        notifyResumeFinished();
    }

    public void stop() {
        if (running && activityRef != null) {
            captureFrame(activityRef.get());
        }
        running = false;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleObserver() {
        return lifecycleObserver;
    }

    /**
     * Capture waits for nothing in this build (no screen-capture consent is asked).
     */
    public boolean isCaptureSuspended() {
        return false;
    }

    public Bitmap getLastFrame() {
        Bitmap frame = lastFrame;
        return frame == null || frame.isRecycled() ? null : frame.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * A frame from a game engine, RGBA rows of stride bytes.
     */
    public void addFrame(ByteBuffer bytes, int width, int height, int stride, long timestamp) {
        if (!running || bytes == null) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * stride + x * 4;
                int r = bytes.get(i) & 0xff;
                int g = bytes.get(i + 1) & 0xff;
                int b = bytes.get(i + 2) & 0xff;
                int a = bytes.get(i + 3) & 0xff;
                pixels[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        keepFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
        glFrameRequested = false;
    }

    /**
     * An engine frame was drawn; the next one is taken.
     */
    public void onNewGlFrame() {
        glFrameRequested = true;
    }

    public boolean isReadyForNewGlFrame() {
        return running && glFrameRequested;
    }

    /**
     * The answer of the screen-capture consent screen. Video is not recorded in this build, so it
     * only ends the wait, unless recording is to stop.
     */
    public void onScreenCaptureResult(int resultCode, Intent data, boolean stopRecording) {
        if (stopRecording) {
            stop();
        } else {
            notifyResumeFinished();
        }
    }

    private void notifyResumeFinished() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                ScreenCaptureListener l = listener;
                if (l != null) {
                    l.onResumeFinished();
                }
            }
        });
    }

    private void captureFrame(Activity activity) {
        JalvibexManager manager = JalvibexManager.getInstance();
        if (!ViewUtils.canBeUsed(activity) || activity.getWindow() == null || manager.isCaptureHeldBack()) {
            return;
        }
        try {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            manager.getEventTracker().mask(root, bitmap);
            keepFrame(bitmap);
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(TAG, "Failed to take a screenshot", e);
        }
    }

    private void keepFrame(Bitmap frame) {
        lastFrame = frame;
        JalvibexManager manager = JalvibexManager.getInstance();
        if (manager.getResourceStore() != null) {
            manager.getResourceStore().saveInitialScreenshot(frame);
            manager.getDataStore().setScreenshotAttached(true);
        }
    }
}
