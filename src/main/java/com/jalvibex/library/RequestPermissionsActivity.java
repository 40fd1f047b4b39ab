/*
 * Transparent helper activity that gets the storage permission and/or screen capture consent, then
 * passes the outcome to CaptureManager. A caller builds the launch intent with the static
 * getIntent, and onCreate reads its two flags. When both flags are set, storage comes first, and
 * onRequestPermissionsResult then starts capture. A capture result is either forwarded at once
 * from onActivityResult or held in fields until onStop. Every failure path still reports a
 * no-capture result to CaptureManager and closes the activity.
 */
package com.jalvibex.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.frame.CaptureManager;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ThreadUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RequestPermissionsActivity extends Activity {
    private static final boolean sIsVerbose = false;
    private static final String sLogTag = "RequestPermissionsActivity";

    /**
     * Identifies the capture consent request in onActivityResult; the storage request uses code 1,
     * and onRequestPermissionsResult does not check its code.
     */
    private final static int REQUEST_CODE = 100;
    private static final String EXTRA_EXTERNAL_STORAGE_ACCESS = "jalvibex:externalStorageAccess";
    private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";

    private MediaProjectionManager mProjectionManager;
    private boolean mRequestExternalStorageAccess = false;
    private boolean mRequestVideoRecording = false;
    /**
     * mResultCode and mResultIntent hold a canceled or data-less capture result from
     * onActivityResult until onStop delivers and clears it; null mResultCode means nothing is
     * pending.
     */
    private Integer mResultCode = null;
    private Intent mResultIntent = null;

    public static Intent getIntent(Activity activity, boolean requestExternalStorageAccess, boolean requestVideoRecording){
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(EXTRA_EXTERNAL_STORAGE_ACCESS, requestExternalStorageAccess);
        intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);

        return intent;
    }

    public static boolean isPermissionGranted(String permission){
        return isPermissionGranted(JalvibexManager.getInstance().getApplication(), permission);
    }

    /**
     * Below API 23 there are no runtime permissions, so this returns true whatever the context; on
     * 23 and above a null context yields false.
     */
    public static boolean isPermissionGranted(Context context, String permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                return false;
            }

            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ApplicationState appState = JalvibexManager.getInstance().getApplicationState();
            // An uninitialized state or an instance already started finishes at once without
            // reporting any result to CaptureManager.
            if (appState == null || appState.isActivityStarted(RequestPermissionsActivity.class)) {
                if (appState == null) {
                    Logger.logWarning(sLogTag, "JalvibexEnvironment is not initialized: " + JalvibexManager.getInstance().isInitialized());
                }

                finish();
                return;
            }

            mRequestExternalStorageAccess = getIntent().getBooleanExtra(EXTRA_EXTERNAL_STORAGE_ACCESS, false);
            mRequestVideoRecording = getIntent().getBooleanExtra(EXTRA_VIDEO_RECORDING, false);

            mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // Only a first creation starts a request; a recreated instance (non-null
            // savedInstanceState) does not issue the permission or consent prompt a second time.
            if (savedInstanceState == null) {
                if (mRequestExternalStorageAccess){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else if (mRequestVideoRecording){
                    startScreenCaptureActivityOrFinish();
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so CaptureManager still receives a no-capture
            // result even when setup fails badly.
            Logger.logError(sLogTag, "ScreenCapture.onCreate() method failed", e);
            informListenerWithoutScreenCapture();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Result code 0 is Activity.RESULT_CANCELED. Granted consent with data goes to
            // CaptureManager through ThreadUtils.execute with stopRecording false; a canceled or
            // data-less result waits for onStop, where the app's started activity count is known.
            if (resultCode != 0 && data != null) {
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            CaptureManager.getInstance().onScreenCaptureResult(resultCode, data, false);
                        } catch (Exception | OutOfMemoryError e) {
                            Logger.logError(sLogTag, "Failed to notify ScreenCapture.", e);
                        }
                    }
                });
            } else {
                mResultCode = resultCode;
                mResultIntent = data;
            }
        }

        // Every result closes the activity, including results with other request codes.
        finish();
    }

    @Override
    protected  void onStop() {
        super.onStop();

        try {
            if (mResultCode != null) {
                // stopRecording is true only when no activity of the app is still started, e.g.
                // the user declined and the app has left the screen with the count at 0.
                boolean stopRecording = JalvibexManager.getInstance().getApplicationState().getStartedActivityCount() == 0;
                CaptureManager.getInstance().onScreenCaptureResult(mResultCode, mResultIntent, stopRecording);
            }
        } catch (Exception | OutOfMemoryError e) {
            informListenerWithoutScreenCapture();
            Logger.logError(sLogTag, "ScreenCapture.onStop() method failed", e);
        }

        // Clearing the fields means a later onStop cannot deliver the same result twice.
        mResultCode = null;
        mResultIntent = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Reads index 0 because onCreate requests a single permission; an empty grantResults
            // array throws and is handled by the catch below as a no-capture result.
            boolean externalStorageAccessGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (externalStorageAccessGranted){
                Logger.printInfo(sLogTag, "Permission: " + permissions[0] + " was " + grantResults[0]);
            } else {
                Logger.logWarning(sLogTag, "User didn't grant WRITE_EXTERNAL_STORAGE permission.");
            }

            // Listeners resume whether or not storage was granted, and they receive the grant
            // flag.
            Jalvibex.getInstance().resumeListeners(externalStorageAccessGranted);

            if (mRequestVideoRecording){
                startScreenCaptureActivityOrFinish();
            } else {
                informListenerWithoutScreenCapture();
                finish();
            }
        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(sLogTag, "ScreenCapture.onRequestPermissionsResult() method failed", e);
            informListenerWithoutScreenCapture();
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations remove the exit transition, so closing this activity causes no visible
        // animation.
        overridePendingTransition(0, 0);
    }

    /**
     * When no activity can handle the capture intent, records MediaProjectionUnsupported as the
     * no-video reason, reports no capture and closes.
     */
    private void startScreenCaptureActivityOrFinish(){
        boolean res = safeStartScreenCaptureActivity();
        if (!res) {
            JalvibexManager.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);
            informListenerWithoutScreenCapture();
            finish();
        }
    }

    /**
     * Returns false only on ActivityNotFoundException; any other exception reaches the caller's
     * catch block.
     */
    private boolean safeStartScreenCaptureActivity(){
        try {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    // Reports to the capture manager that no screen capture intent is available.
    private void informListenerWithoutScreenCapture() {
        try {
            CaptureManager.getInstance().onScreenCaptureResult(1, null, false);
        } catch (Exception e) {
            Logger.logError(sLogTag, "ScreenCapture.informListenerWithoutScreenCapture() method failed", e);
        }
    }

}
