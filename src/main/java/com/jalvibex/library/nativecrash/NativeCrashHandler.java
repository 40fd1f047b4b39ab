/*
 * Uploads crash reports left behind by a native interceptor and prepares that interceptor for the
 * next run. checkForNativeCrashes lists the NDK folder, uploads each readable non-empty file as an
 * error report and deletes it. It then picks an empty file, or creates one, as the file the
 * interceptor writes to. The interceptor class is loaded by reflection, so without the NDK library
 * the handler still uploads files but sets up no interception. The reflected instance and methods
 * sit in static fields guarded by one lock. notifyJavaCodeFinished does nothing, and
 * hasReceivedSignal returns false, until setup has succeeded.
 */
package com.jalvibex.library.nativecrash;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.CharClasses;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class NativeCrashHandler {

    private static final String logTag = "a";

    private static Method setJavaCodeFinishedMethod;
    private static Method gotSignalMethod;
    /**
     * Stays null until initNativeInterceptor creates the instance; every reflective call checks it
     * first.
     */
    private static Object nativeInterceptor;
    /**
     * Set after the first failed gotSignal call, so later checks return false without calling
     * again.
     */
    private static boolean gotSignalFailed;
    private static final Object lock = new Object();

    /**
     * Checks paths for any crash files (created via the native interceptor) and uploads them.
     *
     * @param initInterceptor Tells whether it should initialize the native crashes interceptor or not.
     * @param appLogTag       Log tag used for a warning in case native interceptor initialization failed.
     * @return true if any crash info was found
     */
    public static boolean checkForNativeCrashes(boolean initInterceptor, final String appLogTag) {
        try {
            final String path = JalvibexManager.getInstance().getResourceStore().getNdkPath();
            final File crashFolder = new File(path);
            File[] crashFiles = crashFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    // Files with content are treated as crash output to upload.
                    return pathname.length() > 0;
                }
            });

            boolean hasTraces = uploadCrashFiles(crashFiles);

            // This list is taken after the upload step, so deleted crash files are gone and only
            // zero-length files qualify as the interceptor's target.
            crashFiles = crashFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    return pathname.length() == 0;
                }
            });

            String filePath;
            if (CollectionUtils.isEmpty(crashFiles)) {
                // With no spare file, a new empty one named crashInfo_ followed by the current
                // milliseconds is created in the NDK folder.
                filePath = FilenameUtils.concat(path, "crashInfo_" + System.currentTimeMillis());
                FileSystemUtils.createFile(new File(filePath), true);
            } else {
                // When several empty files exist, the first one listed is reused; listFiles gives
                // no fixed order.
                filePath = crashFiles[0].getPath();
            }

            if (initInterceptor) {
                initNativeInterceptor(filePath, appLogTag);
            }

            return hasTraces;
        } catch (Exception e) {
            Logger.logError(logTag, "NativeCrashHandler failed", e);
            return false;
        }
    }

    /**
     * Notifies the NDK library that Java code has finished recording.
     */
    public static void notifyJavaCodeFinished() {
        // Taking the lock keeps this call from running while the interceptor is only partly set
        // up.
        synchronized (lock) {
            if (nativeInterceptor != null && setJavaCodeFinishedMethod != null) {
                try {
                    setJavaCodeFinishedMethod.invoke(nativeInterceptor);
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.logError(logTag, "Failed to call setJavaCodeFinishedRecording() method", e);
                }
            }
        }
    }

    /**
     * Checks whether the native interceptor has caught a signal.
     */
    public static boolean hasReceivedSignal() {
        synchronized (lock) {
            if (nativeInterceptor != null && gotSignalMethod != null && !gotSignalFailed) {
                try {
                    return (boolean) gotSignalMethod.invoke(nativeInterceptor);
                } catch (Exception | UnsatisfiedLinkError e) {
                    Logger.logError(logTag, "Failed to call gotSignal() method", e);
                    // After one failure the method is never invoked again, and the method returns
                    // false from then on.
                    gotSignalFailed = true;
                }
            }

            return false;
        }
    }

    private static boolean uploadCrashFiles(File[] crashFiles) {
        if (crashFiles == null) {
            return false;
        }

        // Files are sorted by last-modified time, so which file counts as last below follows this
        // order.
        Arrays.sort(crashFiles, new Comparator<File>() {

            @Override
            public int compare(final File lhs, final File rhs) {
                return compareByLastModified(lhs, rhs);
            }

            public int compareByLastModified(final File lhs, final File rhs) {
                return CharClasses.compare(lhs.lastModified(), rhs.lastModified());
            }
        });


        boolean hasTraces = false;
        boolean isLast;
        for (int i = 0; i < crashFiles.length; i++) {
            File crashFile = crashFiles[i];
            List<String> output;
            try {
                // The file is read with the platform default charset. An unreadable file is
                // logged, skipped, and left on disk for a later check.
                output = FileUtils.readLines(crashFile, Charset.defaultCharset());
            } catch (IOException e) {
                Logger.logError(logTag, "Failed to read crash file with path: " + crashFile.getPath(), e);
                continue;
            }

            if (CollectionUtils.isEmpty(output)) {
                // A file that gives no lines is neither uploaded nor deleted.
                Logger.logWarning(logTag, "Got empty crash info from crash file with path: " + crashFile.getPath());
            } else {
                hasTraces = true;

                // The first line becomes the title and all lines joined by newlines form the body.
                // For example, the lines "SIGSEGV" and "frame 1" give the title "Native crash:
                // SIGSEGV" and the body "SIGSEGV\nframe 1".
                SendBundleInfo sendBundleInfo = new SendBundleInfo(JalvibexManager.getInstance().getNoVideoReason(),
                        "Native crash: " + output.get(0),
                        TextUtils.join("\n", output),
                        JalvibexManager.getInstance().getConfig().getDefaultSeverity());
                sendBundleInfo.type = Report.Type.Error;
                CrashInfo crashInfo = new CrashInfo();
                crashInfo.isNdkCrash = true;
                crashInfo.uuid = JalvibexManager.getInstance().getUuid();
                crashInfo.timestamp = System.currentTimeMillis();
                sendBundleInfo.crashInfo = crashInfo;
                sendBundleInfo.Email = JalvibexManager.getInstance().getUserId();

                // True only at the final index. If the final file is unreadable or empty, no
                // upload in this run gets isLast set.
                isLast = i == (crashFiles.length - 1);
                JalvibexInternalAdapter.uploadNativeCrash(sendBundleInfo, isLast);

                // The file is deleted after the upload call so it is not sent again. If deletion
                // fails, the file is uploaded again on the next check.
                boolean isDeleted = FileSystemUtils.deleteFile(crashFile);
                if (!isDeleted) {
                    Logger.logWarning(logTag, "Failed to remove native crash file with path: " + crashFile.getPath());
                }
            }
        }

        return hasTraces;
    }

    private static void initNativeInterceptor(final String filePath, final String appLogTag) {

        try {
            // Without the NDK library this throws, and the catch below only logs warnings.
            Class<?> nativeInterceptorClass = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized (lock) {
                // If initialize below throws, the instance stays assigned but the method fields
                // keep their earlier values, which are null on a first run, so the public calls
                // stay no-ops.
                nativeInterceptor = nativeInterceptorClass.newInstance();
                Method method = nativeInterceptorClass.getMethod("initialize", String.class, boolean.class);
                // The interceptor receives the target crash file path and whether library logging
                // is enabled.
                method.invoke(nativeInterceptor, filePath, Logger.enabled);
                gotSignalMethod = nativeInterceptorClass.getMethod("ndkCrashed");
                setJavaCodeFinishedMethod = nativeInterceptorClass.getMethod("setJavaCodeFinishedRecording");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            // The warning goes to the app's own log tag as well as the library logger, so it shows
            // even when library logging is off.
            Log.w(appLogTag, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
            Logger.logWarning(logTag, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
        }
    }
}
