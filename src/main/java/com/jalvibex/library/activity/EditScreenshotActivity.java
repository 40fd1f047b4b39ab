/*
 * Shows the screenshot held by JalvibexManager with a DrawingView over it, seeded with the paths
 * passed in through getIntent. When the user presses Back, the view's current paths are returned
 * as the activity result under the same extra key. Because the launch intent and the result intent
 * share that key, getResult can read either one. Callers build the launch intent with getIntent
 * and read the returned paths with getResult.
 */
package com.jalvibex.library.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.view.ColoredPath;
import com.jalvibex.library.view.DrawingView;

import java.util.ArrayList;

/**
 * Lets the user draw on the report's screenshot. The drawn paths come back in the result; leaving
 * with Back keeps them.
 */
public class EditScreenshotActivity extends Activity {
    private static final String EXTRA_PATHS = "com.jalvibex.library.paths";
    private static final String EXTRA_VIDEO_MS = "com.jalvibex.library.videoDurationMs";

    private DrawingView drawingView;

    public static Intent getIntent(Context context, ArrayList<ColoredPath> paths, int videoDurationMs) {
        Intent intent = new Intent(context, EditScreenshotActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PATHS, paths);
        intent.putExtra(EXTRA_VIDEO_MS, videoDurationMs);
        return intent;
    }

    public static ArrayList<ColoredPath> getResult(Intent data) {
        // A null intent and a missing extra both give an empty list, so callers never get null.
        ArrayList<ColoredPath> paths = data == null ? null : data.<ColoredPath>getParcelableArrayListExtra(EXTRA_PATHS);
        return paths == null ? new ArrayList<ColoredPath>() : paths;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ImageView screenshot = new ImageView(this);
        Bitmap bitmap = JalvibexManager.getInstance().getScreenshot();
        // With no screenshot the ImageView stays empty and the user draws on a blank view.
        if (bitmap != null) {
            screenshot.setImageBitmap(bitmap);
        }
        // Added before the drawing view, so the FrameLayout stacks the drawing view on top of the
        // image.
        root.addView(screenshot);
        drawingView = new DrawingView(this);
        drawingView.setPaintColor(Color.RED);
        // getResult also works on the launch intent because it reads the same extra key; copying
        // the list gives the view its own list object.
        drawingView.setPaths(new ArrayList<>(getResult(getIntent())));
        root.addView(drawingView);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putParcelableArrayListExtra(EXTRA_PATHS, drawingView.getPaths());
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing is not delivered to the caller.
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }
}
