/*
 * Keeps capture files in numbered generation folders under one of two roots, an app-data "capture"
 * folder on external storage or one under the app's internal files directory, and builds every
 * path the recorder and the sender use. Video fragments are named videoFragment_<nanoTime>.<ext>,
 * and each sidecar file for a fragment is named with a prefix plus that fragment's trailing
 * timestamp. The generation counter is seeded from AppSettings and written back to it whenever it
 * advances. Background tasks on the primary executor remove old generation folders, fragments
 * beyond the recording duration limit and fragments up to a given timestamp. Log files whose names
 * start with log_ carry skip counts in the data store, and a file is deleted once its count
 * reaches 2.
 */
package com.jalvibex.library.resourcestore;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.CharClasses;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ObjectUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A per-event temporary folder where temporary files (logs, video, events etc.) stored while logger is running.
 */
public class FileResourceStore {
    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = "b";
    /**
     * Orders fragment files by the number after the last underscore in the name, as parsed by
     * getFragmentTimestamp. Names without a parsable number give -1, so they sort first when
     * ascending and last when descending. Passing false swaps the arguments to reverse the order,
     * so index 0 holds the newest fragment.
     */
    class FragmentComparator implements Comparator
    {
        private boolean ascending;

        @Override
        public int compare(Object o1, Object o2) {
            return compareFragments((File)o1, (File)o2);
        }

        FragmentComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareFragments(File o1, File o2) {
            long timestamp1 = getFragmentTimestamp(o1.getName());
            long timestamp2 = getFragmentTimestamp(o2.getName());
            if (this.ascending) {
                return CharClasses.compareLongs(timestamp1, timestamp2);
            } else {
                return CharClasses.compareLongs(timestamp2, timestamp1);
            }
        }
    }

    /**
     * Shared by deleteGeneration and removeFragment, so a generation folder is not deleted while a
     * single fragment and its sidecars are being deleted from it.
     */
    private final Object removeLock = new Object();
    /**
     * File names gathered by addPendingFileNames. pruneStaleFileCounts reads them and then clears
     * the set; being a set, a name is counted once per pass however often it was added.
     */
    private final Set<String> pendingSkippedFiles = new HashSet<>();
    /**
     * Serializes the read-modify-save of the file count map in trackFileName and
     * pruneStaleFileCounts.
     */
    private final Object countsLock = new Object();
    /**
     * Both roots end with "/", which buildGenerationPath and resolveFilePath rely on, because
     * their "{0}{1}/{2}" pattern adds no separator between the root and the generation number.
     */
    private String externalDirectory;
    private String internalDirectory;
    private AppSettings baseStore;
    /**
     * Current generation, seeded in the constructor from the last stored value.
     */
    private AtomicInteger generation;
    /**
     * Held so that a new cleanup is not scheduled while the previous one is still pending.
     */
    private ScheduledFuture generationCleanupTask;
    private ScheduledFuture videoCleanupTask;
    /**
     * Volatile so another thread reading it through getFragmentRemovalTask sees the task most
     * recently set by scheduleFragmentRemoval.
     */
    private volatile ScheduledFuture<?> fragmentRemovalTask;

    public ScheduledFuture<?> getFragmentRemovalTask() {
        return fragmentRemovalTask;
    }

    public StorageType getStorageType() {
        // Mirrors the root that getGenerationRoot picks. The result can change at runtime if the
        // config changes or the external media is unmounted.
        return useExternalStorage() ? StorageType.External : StorageType.Internal;
    }

    /*
     * Initializes a resource store using the context and base store to get resource directory.
     */
    public FileResourceStore(Context context, AppSettings baseStore) {
        // The directories are set and the generation is read before cleanup is scheduled, because
        // the delayed cleanup reads both. The singleton's primary executor must already exist at
        // construction time.
        externalDirectory = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/capture/";
        internalDirectory = context.getFilesDir().getPath() + "/capture/";
        this.baseStore = baseStore;
        generation = new AtomicInteger(baseStore.getLastGeneration());
        scheduleGenerationCleanup();
    }

    /*
     * Increases file storage generation.
     */
    public void advanceGeneration() {
        // Wraps to 0 instead of overflowing. For example, MAX_VALUE becomes 0 and 41 becomes 42.
        // The new value is persisted right away so it survives a restart.
        if (generation.get() == Integer.MAX_VALUE) {
            generation.set(0);
        } else {
            generation.getAndIncrement();
        }

        baseStore.setLastGeneration(generation.get());
        Logger.logInfo(logTag, "Increase Bundle Generation to " + generation, true);
    }

    /*
     * Gets current generation of temporary file storage.
     */
    public int getGeneration() {
        return generation.get();
    }

    public String getJalvibexDirectory() {
        // Points into the library's own package folder on external storage, not the host app's
        // folder, and returns null when the media is not mounted.
        if (!isExternalStorageMounted()){
            return null;
        }
        final String sdcard = Environment.getExternalStorageDirectory().toString();
        final String packageName = "com.jalvibex.library";
        final String secondaryFolder = ".jalvibex";

        return sdcard + "/Android/data/" + packageName + "/" + secondaryFolder;
    }

    /**
     * The app info file in the shared library directory; null when external storage is not
     * mounted.
     */
    public String getAppInfoFilePath() {
        String directory = getJalvibexDirectory();
        return directory == null ? null : directory + "/appInfo.json";
    }

    public String getLogcatPath(){
        String fileName = "logcat.txt";
        // Kept inside the current generation folder, so it goes away when that generation is
        // deleted.
        return buildGenerationPath(fileName, generation.get());
    }

    public void saveBundleInfo(int generation, SendBundleInfo bundleInfo) throws IOException {
        // Writes under the current root. loadBundleInfo takes an explicit storage type, so callers
        // must pass the type that getStorageType reported when the bundle was saved, or the read
        // points at the other root.
        String path = buildGenerationPath(getBundleInfoFileName(), generation);
        String json = JsonUtils.serialize(bundleInfo.toJsonObject());
        FileUtils.write(new File(path), json);
    }

    public SendBundleInfo loadBundleInfo(int generation, StorageType storageType) throws IOException {
        String path = resolveFilePath(getBundleInfoFileName(), generation, storageType);
        String json = FileUtils.readFileToString(new File(path));
        return SendBundleInfo.fromJsonString(json);
    }

    public void saveCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest request) throws IOException {
        String path = resolveFilePath(getCreateIssueRequestFileName(), generation, storageType);
        String json = JsonUtils.serialize(request.toJsonObject());
        // Passing false for append replaces any request already saved for this generation.
        FileUtils.write(new File(path), json, false);
    }

    public CreateIssueRequest loadCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        final String path = resolveFilePath(getCreateIssueRequestFileName(), generation, storageType);
        final String json = FileUtils.readFileToString(new File(path));
        return CreateIssueRequest.fromJsonString(json);
    }

    public String getSystemTracesPath(String fragmentPath) {
        // Each sidecar getter joins the directory part that FilenameUtils.getPath returns with the
        // matching name builder. For example, a fragment ".../4/videoFragment_987.mp4" gives the
        // name "systemTraces_987", with no extension.
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildSystemTracesName(fragmentPath));
    }

    public String buildSystemTracesName(String fragmentPath) {
        // An unparsable fragment name gives "systemTraces_-1". The same holds for every other
        // sidecar prefix.
        return "systemTraces_" + getFragmentTimestamp(fragmentPath);
    }

    public String getUserTracesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildUserTracesName(fragmentPath));
    }

    public String buildUserTracesName(String fragmentPath) {
        return "userTraces_" + getFragmentTimestamp(fragmentPath);
    }

    public String getUserGeneralEventsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildUserGeneralEventsName(fragmentPath));
    }

    public String buildUserGeneralEventsName(String fragmentPath) {
        return "userGeneralEvents_" + getFragmentTimestamp(fragmentPath);
    }

    public String getLogsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildLogsName(fragmentPath));
    }

    public String buildLogsName(String fragmentPath) {
        return "logs_" + getFragmentTimestamp(fragmentPath);
    }

    public String getSkippedFramesPath(String fragmentPath){
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildSkippedFramesName(fragmentPath));
    }

    public String buildSkippedFramesName(String fragmentPath) {
        return "skipped_frames_" + getFragmentTimestamp(fragmentPath);
    }

    public String getNetworkEventsSupplementsPath(String fragmentPath){
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildNetworkEventsSupplementsName(fragmentPath));
    }

    public String buildNetworkEventsSupplementsName(String fragmentPath) {
        return "network_events_supplements_" + getFragmentTimestamp(fragmentPath);
    }

    public String getNetworkEventsPath(String fragmentPath){
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildNetworkEventsName(fragmentPath));
    }

    public String buildNetworkEventsName(String fragmentPath) {
        return "network_events_" + getFragmentTimestamp(fragmentPath);
    }

    public String getInternalLogsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildInternalLogsName(fragmentPath));
    }

    public String buildInternalLogsName(String fragmentPath) {
        return "internal_logs_" + getFragmentTimestamp(fragmentPath);
    }

    /*
     * Gets path of log file. Log file store logs that is independent of generation.
     */
    public String getLogFilePath(String fileName) {
        // The log_ prefix is what listLogFiles filters on. Passing a null generation puts the file
        // directly under the root, so generation cleanup leaves it in place and only
        // clearResourceDirectories removes it.
        return buildGenerationPath("log_" + fileName, null);
    }

    /*
     * Gets log files from the current storage root.
     */
    public File[] listVideoFragments(boolean sortAsc) {
        // Returns the log_ files at the current root, not files from any generation folder, sorted
        // by their trailing number.
        return listLogFiles(getGenerationRoot(), sortAsc);
    }

    /**
     * Only the bare file name is kept, because the count map is keyed by name. Files the event
     * recorder still reports as in use are not marked.
     */
    public void addPendingFileNames(List<String> resourceNamesFromSendBundle) {
        for(String resourceName : resourceNamesFromSendBundle) {
            String fileName = FilenameUtils.getName(resourceName);
            if (!com.jalvibex.library.JalvibexManager.getInstance().getEventRecorder().isFileInUse(fileName)) {
                pendingSkippedFiles.add(fileName);
            }
        }
    }

    /**
     * Registers a file at count 0 only if it is absent, so an existing count is never reset. The
     * map is saved only when a name is added, and a null map from the data store is replaced by an
     * empty one.
     */
    public void trackFileName(String fileName) {
        synchronized (countsLock) {
            Map<String, Integer> counts = JalvibexManager.getInstance().getDataStore().getFileCounts();
            if (counts == null) {
                counts = new HashMap<>();
            }

            if (counts.containsKey(fileName)) {
                return;
            }

            counts.put(fileName, 0);
            JalvibexManager.getInstance().getDataStore().saveFileCounts(counts);
        }
    }

    /**
     * Brings the count map in line with the log_ files at the given root. It drops entries whose
     * file is gone, adds new files at 0, adds one for each pending skipped name, then deletes
     * files that reach 2. For example, "log_a" at count 1 that is marked again goes to 2, so it is
     * deleted and its entry removed. A pending name with no file on disk enters the map at 1.
     */
    public void pruneStaleFileCounts(StorageType storageType) {
        synchronized (countsLock) {
            Map<String, Integer> counts = JalvibexManager.getInstance().getDataStore().getFileCounts();
            if (counts == null) {
                counts = new HashMap<>();
            }

            final File[] files = listLogFiles(storageType == StorageType.External ? externalDirectory : internalDirectory, true);
            List<String> fileNames = new ArrayList<>(files.length);
            for (File f : files) {
                fileNames.add(f.getName());
            }

            Iterator<String> iter = counts.keySet().iterator();
            while(iter.hasNext()) {
                if (!fileNames.contains(iter.next())) {
                    iter.remove();
                }
            }

            for(String fileName : fileNames) {
                if (!counts.containsKey(fileName)) {
                    counts.put(fileName, 0);
                }
            }

            for (String fileName : pendingSkippedFiles) {
                Integer currentCount = counts.get(fileName);
                counts.put(fileName, currentCount == null ? 1 : currentCount + 1);
            }
            // Clearing here means each pending mark raises a count only once.
            pendingSkippedFiles.clear();

            Iterator<Map.Entry<String, Integer>> it = counts.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Integer> pair = it.next();
                if (pair.getValue() >= 2) {
                    it.remove();
                    File skippedFile = findFileByName(files, pair.getKey());
                    FileSystemUtils.deleteFile(skippedFile);
                }
            }

            JalvibexManager.getInstance().getDataStore().saveFileCounts(counts);
        }
    }

    /**
     * Returns null when no listed file has that name, which happens for pending names that are not
     * on disk.
     */
    private static File findFileByName(File[] files, String fileName) {
        for(File f : files) {
            if (ObjectUtils.equals(f.getName(), fileName)) {
                return f;
            }
        }

        return null;
    }

    public String getSystemGeneralEventsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildSystemGeneralEventsName(fragmentPath));
    }

    public String buildSystemGeneralEventsName(String fragmentPath) {
        return "systemGeneralEvents_" + getFragmentTimestamp(fragmentPath);
    }

    public String getTouchesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getPath(fragmentPath), buildTouchesName(fragmentPath));
    }

    public String buildTouchesName(String fragmentPath) {
        return "touches_" + getFragmentTimestamp(fragmentPath);
    }

    /**
     * The bundle zip and the manifest are generation files at an explicitly chosen root. A null
     * storage type is not passed here, so the writable-external fallback in resolveFilePath does
     * not apply.
     */
    public String getBundleZipFile(int generation, StorageType storageType) {
        return resolveFilePath("bundle.zip", generation, storageType);
    }

    public String getManifestFile(int generation, StorageType storageType) {
        return resolveFilePath("manifest.json", generation, storageType);
    }

    public String getFeedbackMessagesPath() {
        return buildGenerationPath("feedbackMessages", null);
    }

    public String getPlaceholderPath(String extension, int placeholderOrder) {
        // Written at the root, outside any generation folder. For example, order 2 and extension
        // "png" give "placeholder_2.png".
        return buildGenerationPath(MessageFormat.format("placeholder_{0}.{1}", placeholderOrder, extension), null);
    }

    /**
     * The external copy is touched only when external storage is mounted and writable, while the
     * internal copy is always processed.
     */
    public void removeVideoFragments(int generation, String fragmentExtension) {
        if (canWriteExternalStorage()) {
            removeAllFragments(externalDirectory + generation, fragmentExtension);
        }
        removeAllFragments(internalDirectory + generation, fragmentExtension);
    }

    /**
     * Returns true even when neither folder existed. An IOException on the external folder exits
     * before the internal folder is tried, and the method returns false.
     */
    public boolean deleteGeneration(int generation) {
        try {
            synchronized (removeLock) {
                if (canWriteExternalStorage()) {
                    File externalFile = new File(externalDirectory + generation);
                    if (externalFile.exists() && externalFile.isDirectory()) {
                        FileUtils.deleteDirectory(externalFile);
                    }
                }

                File internalFile = new File(internalDirectory + generation);
                if (internalFile.exists() && internalFile.isDirectory()) {
                    FileUtils.deleteDirectory(internalFile);
                }

                return true;
            }
        } catch (IOException ex) {
            Logger.logError(logTag, "Failed to remove directory for generation " + generation, ex);
            return false;
        }
    }

    /**
     * Both roots are listed newest first, and the root whose newest fragment is more recent wins.
     * Ties and two empty roots go to internal, because an empty list scores -1. The newest
     * fragments within the duration limit are taken, then reversed so the result runs oldest to
     * newest.
     */
    public String[] getVideoFragmentPaths(int generation, String extension) {
        File[] internalFiles = listSortedVideoFragments(internalDirectory + generation, extension, false);
        File[] externalFiles = listSortedVideoFragments(externalDirectory + generation, extension, false);

        String parentFolder;
        File[] files;
        if (getLatestFileTime(internalFiles) >= getLatestFileTime(externalFiles)) {
            parentFolder = internalDirectory;
            files = internalFiles;
        } else {
            parentFolder = externalDirectory;
            files = externalFiles;
        }

        final int countWithinLimit = countFragmentsWithinLimit(parentFolder, files);

        String[] paths = toPaths(files, countWithinLimit);
        ArrayUtils.reverse(paths);
        return paths;
    }

    public Bitmap getInitialScreenshot() {
        String path = getInitialScreenshotPathFor(generation.get());
        File f = new File(path);
        // A missing or zero-length file gives null rather than a decode attempt.
        if (!f.exists() || f.length() == 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests a mutable bitmap, so the caller can draw on the decoded screenshot.
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Errors are logged and swallowed, so callers get no signal that the write failed.
     */
    public void saveInitialScreenshot(Bitmap bitmap) {
        String path = getInitialScreenshotPathFor(generation.get());

        try {
            IoUtils.writeBitmapToFile(bitmap, path);
        } catch(Exception ex) {
            Logger.logError(logTag, "setInitialScreenshot() failed", ex);
        }
    }

    /**
     * Unlike the other two screenshot writers, this one reports success or failure through its
     * return value.
     */
    public boolean saveScreenshot(Bitmap screenshot) {
        try {
            IoUtils.writeBitmapToFile(screenshot, getScreenshotPathFor(generation.get()));
            return true;
        } catch(Exception ex) {
            Logger.logError(logTag, "Failed to save screenshot", ex);
            return false;
        }
    }

    public void saveAnnotatedScreenshot(Bitmap bitmap) {
        // Writes to the same path as saveScreenshot, so an annotated image replaces the plain
        // screenshot of the current generation.
        String path = getScreenshotPathFor(generation.get());

        try {
            IoUtils.writeBitmapToFile(bitmap, path);
        } catch(Exception ex) {
            Logger.logError(logTag, "setAnnotatedScreenshot() failed", ex);
        }
    }

    public boolean hasScreenshot(int generation, StorageType storageType) {
        String screenshotPath = getScreenshotPath(generation, storageType);
        File f = new File(screenshotPath);
        // A zero-length file counts as no screenshot.
        return f.exists() && f.length() > 0;
    }

    /**
     * Synchronized so the check-then-schedule in scheduleVideoFragmentCleanup is not interleaved
     * by concurrent callers. For example, nanoTime 987 and "mp4" in generation 4 give
     * "<root>4/videoFragment_987.mp4".
     */
    public synchronized String getFragmentPath(long nanoTime, String extension, boolean scheduleCleanup) {
        if (scheduleCleanup) {
            scheduleVideoFragmentCleanup(extension);
        }

        return buildGenerationPath(buildFragmentFileName(nanoTime, extension), generation.get());
    }

    public String getFinalVideoPath(int generation, StorageType storageType) {
        // The file name's extension comes from the current video settings, so a change of
        // extension after recording gives a different path.
        return resolveFilePath(getFinalVideoFileName(JalvibexManager.getInstance().getVideoSettings().getVideoExtension()), generation, storageType);
    }

    /*
     * Method builds path for initial screenshot file.
     */
    private String getInitialScreenshotPathFor(int generation) {
        return buildGenerationPath(getInitialScreenshotFileName(), generation);
    }

    private String getScreenshotPathFor(int generation) {
        return buildGenerationPath(getScreenshotFileName(), generation);
    }

    public String getScreenshotPath(int generation, StorageType storageType) {
        return resolveFilePath(getScreenshotFileName(), generation, storageType);
    }

    public String getTouchesFile(int generation, StorageType storageType) {
        return resolveFilePath(getTouchesFileName(), generation, storageType);
    }

    public String getSystemTracesFile(int generation, StorageType storageType) {
        return resolveFilePath(getSystemTracesFileName(), generation, storageType);
    }

    public String getUserTracesFile(int generation, StorageType storageType) {
        return resolveFilePath(getUserTracesFileName(), generation, storageType);
    }

    public String getUserEventsFile(int generation, StorageType storageType) {
        return resolveFilePath(getUserEventsFileName(), generation, storageType);
    }

    public String getSystemEventsFile(int generation, StorageType storageType) {
        return resolveFilePath(getSystemEventsFileName(), generation, storageType);
    }

    public String getLogsFile(int generation, StorageType storageType) {
        return resolveFilePath(getLogsFileName(), generation, storageType);
    }

    public String getInternalLogsFile(int generation, StorageType storageType) {
        return resolveFilePath(getInternalLogsFileName(), generation, storageType);
    }

    public String getNetworkEventsFile(int generation, StorageType storageType) {
        return resolveFilePath(getNetworkEventsFileName(), generation, storageType);
    }

    public String getCrashFile(int generation, StorageType storageType) {
        return resolveFilePath(getCrashFileName(), generation, storageType);
    }

    public String getAttachmentsDirectory(int generation, StorageType storageType) {
        return resolveFilePath(getAttachmentsDirectoryName(), generation, storageType);
    }

    public synchronized void clearResourceDirectories() {
        // Empties each root, including all generation folders and root-level log_ and placeholder
        // files. A failure on one root is logged and does not stop the other.
        final File externalDir = new File(externalDirectory);
        if (externalDir.exists()) {
            try {
                FileUtils.cleanDirectory(externalDir);
            } catch (IOException e) {
                Logger.logError(logTag, "Failed to clean resource storage directory on external storage.", e);
            }
        }
        final File internalDir = new File(internalDirectory);
        if (internalDir.exists()) {
            try {
                FileUtils.cleanDirectory(internalDir);
            } catch (IOException e) {
                Logger.logError(logTag, "Failed to clean resource storage directory on internal storage.", e);
            }
        }
    }

    public String getNdkPath() {
        // Always under the internal root and outside any generation.
        return resolveFilePath("ndk", null, StorageType.Internal);
    }

    private String buildGenerationPath(String fileName, Integer gen) {
        String rootFolder = getGenerationRoot();

        // The generation is passed as text so that it is not formatted with digit grouping.
        return gen == null
                ? FilenameUtils.concat(rootFolder, fileName)
                : MessageFormat.format("{0}{1}/{2}", rootFolder, String.valueOf(gen), fileName);
    }

    private String resolveFilePath(String fileName, Integer gen, StorageType storageType) {
        // An explicit storage type picks its root directly. A null type falls back to external
        // only when external storage is mounted and write permission is granted, otherwise
        // internal.
        String rootFolder = storageType == null
                ? (canWriteExternalStorage() ? externalDirectory : internalDirectory)
                : storageType == StorageType.External
                ? externalDirectory
                : internalDirectory;

        return gen == null
                ? FilenameUtils.concat(rootFolder, fileName)
                : MessageFormat.format("{0}{1}/{2}", rootFolder, String.valueOf(gen), fileName);
    }

    /**
     * Unlike resolveFilePath's fallback, this ignores write permission and checks only the config
     * flag and whether the media is mounted.
     */
    private String getGenerationRoot() {
        return useExternalStorage()
                ? externalDirectory
                : internalDirectory;
    }

    private boolean useExternalStorage() {
        return JalvibexManager.getInstance().getConfig().isExternalStorageEnabled() && isExternalStorageMounted();
    }

    /**
     * Copies the first countWithinLimit entries, which are the newest ones when the array is
     * sorted descending.
     */
    private String[] toPaths(File[] files, int countWithinLimit) {
        String[] paths = new String[countWithinLimit];
        for(int i = 0; i < countWithinLimit; i++) {
            paths[i] = files[i].getPath();
        }

        return paths;
    }

    /**
     * Assumes a newest-first array, so index 0 is the latest. An empty or null array gives -1, so
     * any real file time beats it.
     */
    private long getLatestFileTime(File[] files) {
        if (CollectionUtils.isEmpty(files)) {
            return -1;
        }

        return files[0].lastModified();
    }

    /**
     * Skipped while an earlier cleanup is still pending. The generation is read when the task
     * runs, not when it is scheduled. Exceptions and OutOfMemoryError are logged so the executor
     * thread is not taken down.
     */
    private void scheduleVideoFragmentCleanup(final String videoExtension) {
        if (videoCleanupTask != null && !videoCleanupTask.isDone()) {
            return;
        }

        videoCleanupTask = JalvibexManager.getInstance().getPrimaryExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    pruneVideoFragments(generation.get(), videoExtension);
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.logError(logTag, "Failed to remove old video fragments.", ex);
                }
            }
        }, 5, TimeUnit.SECONDS);
    }

    private void scheduleGenerationCleanup() {
        if (generationCleanupTask != null && !generationCleanupTask.isDone()) {
            return;
        }

        // Runs once, 10 seconds after construction.
        generationCleanupTask = JalvibexManager.getInstance().getPrimaryExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeOldGenerations();
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.logError(logTag, "Failed to remove old generations.", ex);
                }
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Keeps the last 10 generations below whichever is lower, the current generation or the oldest
     * generation a pending send bundle still needs. For example, current 25 and bundle minimum 18
     * give 8, so folders "0" to "8" are deleted from both roots. A result below 0 removes nothing.
     */
    private void removeOldGenerations() {
        Integer minBundleGen = SendBundleManager.getInstance().getMinGeneration();
        int maxRemovableGeneration = generation.get();
        if (minBundleGen != null) {
            maxRemovableGeneration = Math.min(maxRemovableGeneration, minBundleGen);
        }

        maxRemovableGeneration -= 10;

        if (maxRemovableGeneration < 0) {
            return;
        }

        ArrayList<File> fragmentDirectories = new ArrayList<>();
        if (canWriteExternalStorage()) {
            fragmentDirectories.addAll(Arrays.asList(listFragmentDirectories(externalDirectory)));
        }

        fragmentDirectories.addAll(Arrays.asList(listFragmentDirectories(internalDirectory)));

        for(File file : fragmentDirectories) {
            if (!NumberUtils.isDigits(file.getName())) {
                continue;
            }

            // Integer.valueOf throws NumberFormatException for a digit run beyond the int range.
            // The scheduled task's catch logs it and ends this pass.
            int generation = Integer.valueOf(file.getName());
            if (generation > maxRemovableGeneration) {
                continue;
            }

            deleteGeneration(generation);
            Logger.printInfo(logTag, "From removeOldGenerations() method removed old generation " + generation);
        }
    }

    /*
     * If video settings retention period is more than passed period removes the oldest fragments.
     */
    private void pruneVideoFragments(int generation, String videoExtension) {
        if (canWriteExternalStorage()) {
            pruneOldestFragments(externalDirectory + generation, videoExtension);
        }
        pruneOldestFragments(internalDirectory + generation, videoExtension);
    }

    /**
     * The list is newest first, so every index from the limit onward is an older fragment. Those
     * are deleted with their sidecars.
     */
    private void pruneOldestFragments(String fragmentDirectory, String fragmentExtension) {
        File[] files = listSortedVideoFragments(fragmentDirectory, fragmentExtension, false);
        int countWithinLimit = countFragmentsWithinLimit(fragmentDirectory, files);

        for (int i = countWithinLimit; i < files.length; i++) {
            removeFragment(files[i], fragmentDirectory, false);
        }
    }

    /**
     * Walks newest first, summing DurationMs, and stops at the first fragment reached after the
     * sum meets the limit. The limit is getMaxRecordingDuration scaled by 1000. Example with a 10
     * s limit and 4000 ms fragments: the sums before indexes 0, 1 and 2 are 0, 4000 and 8000, all
     * under 10000, so each is counted. Before index 3 the sum is 12000, so 3 is returned.
     * Fragments without stored info add nothing but are still counted.
     */
    private int countFragmentsWithinLimit(String fragmentDirectory, File[] files) {
        long durationLeft = 0;
        for(int i = 0; i < files.length; i++) {
            if (durationLeft >= JalvibexManager.getInstance().getVideoSettings().getMaxRecordingDuration() * 1000L) {
                return i;
            }

            // The key is directory plus file name, the same key removeFragment uses to drop the
            // entry.
            VideoInfoItem fragmentInfo = JalvibexManager.getInstance().getCompositeVideoInfo().get(joinPath(fragmentDirectory, files[i]));
            if (fragmentInfo == null) {
                continue;
            }

            if (fragmentInfo.DurationMs != null) {
                durationLeft += fragmentInfo.DurationMs;
            }
        }

        return files.length;
    }

    /**
     * Each call replaces the stored task reference, and the task runs on the executor with no
     * delay.
     */
    public void scheduleFragmentRemoval(final String fragmentExtension,
                                        final long nanoTime,
                                        final boolean saveSidecars) {
        fragmentRemovalTask = JalvibexManager.getInstance().getPrimaryExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    removeFragmentsOlderThan(fragmentExtension, nanoTime, saveSidecars);
                } catch (Exception | OutOfMemoryError ex) {
                    Logger.logError(logTag, "Failed to remove old video fragments.", ex);
                }
          }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * The AtomicInteger is concatenated through its toString, so the generation read at run time
     * chooses the folder.
     */
    private void removeFragmentsOlderThan(String fragmentExtension, long nanoTime, boolean saveSidecars) {
        if (canWriteExternalStorage()) {
            removeFragmentsBeforeTimestamp(externalDirectory + generation, fragmentExtension, nanoTime, saveSidecars);
        }

        removeFragmentsBeforeTimestamp(internalDirectory + generation, fragmentExtension, nanoTime, saveSidecars);
    }

    /**
     * Ascending order allows the loop to stop at the first fragment newer than nanoTime. Every
     * fragment with a timestamp at or before nanoTime is removed, including those that parse to -1
     * when nanoTime is not negative.
     */
    private void removeFragmentsBeforeTimestamp(String fragmentDirectory, String fragmentExtension, long nanoTime, boolean saveSidecars) {
        File[] files = listSortedVideoFragments(fragmentDirectory, fragmentExtension, true);

        for(int i = 0; i < files.length; i++) {
            if (getFragmentTimestamp(files[i].getName()) > nanoTime) {
                break;
            }

            removeFragment(files[i], fragmentDirectory, saveSidecars);
        }
    }

    private void removeAllFragments(String fragmentDirectory, String fragmentExtension) {
        File[] files = listSortedVideoFragments(fragmentDirectory, fragmentExtension, true);

        for (int i = 0; i < files.length; i++) {
            removeFragment(files[i], fragmentDirectory, false);
        }
    }

    /**
     * When preserveSidecars is false, it also deletes the sidecars named after the fragment's
     * timestamp. In every case it drops the fragment's video info entry, so duration sums no
     * longer count it.
     */
    private void removeFragment(File fragmentFile, String fragmentDirectory, boolean preserveSidecars) {
        synchronized (removeLock) {
            Logger.printInfo(logTag, "Remove fragment with path [" + fragmentFile.getPath() + "]");

            // Remove video file.
            FileSystemUtils.deleteFile(fragmentFile);

            if (!preserveSidecars) {
                // Remove touches file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildTouchesName(fragmentFile.getName())));
                // Remove system traces file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildSystemTracesName(fragmentFile.getName())));
                // Remove user traces file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildUserTracesName(fragmentFile.getName())));
                // Remove system general events file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildSystemGeneralEventsName(fragmentFile.getName())));
                // Remove user general events file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildUserGeneralEventsName(fragmentFile.getName())));
                // Remove logs file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildLogsName(fragmentFile.getName())));
                // Remove Internal logs file.
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getPath(fragmentFile.getPath()), buildInternalLogsName(fragmentFile.getName())));
            }

            JalvibexManager.getInstance().getCompositeVideoInfo().remove(joinPath(fragmentDirectory, fragmentFile));
        }
    }

    private String joinPath(String dirName, File fileName) {
        return FilenameUtils.concat(dirName, fileName.getName());
    }


    private File[] listLogFiles(String generationDirectory, final boolean sortAsc) {
        File folder = new File(generationDirectory);
        // A null listing, as for a missing directory, becomes an empty array, so callers can
        // iterate without a null check.
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith("log_");
            }
        });

        if (files != null) {
            Arrays.sort(files, new FragmentComparator(sortAsc));
        } else {
            files = new File[0];
        }
        return files;
    }

    private File[] listFragmentDirectories(String resourceStorageDirectory) {
        try {
            File folder = new File(resourceStorageDirectory);
            // Only directories whose names are all digits count as generation folders, and any
            // failure yields an empty array.
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && NumberUtils.isDigits(pathname.getName());
                }
            });

            if (files == null) {
                files = new File[0];
            }

            return files;
        } catch (Exception ex) {
            Logger.logError(logTag, "getSortedVideoFragmentFiles() failed", ex);
            return new File[0];
        }
    }

    private File[] listSortedVideoFragments(String generationDirectory, final String extension, final boolean sortAsc) {
        try {
            File folder = new File(generationDirectory);
            File[] files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The extension must match through CharClasses.stringsEqual and the name must
                    // start with videoFragment_, so sidecars and other files in the folder are
                    // excluded.
                    return CharClasses.stringsEqual(FilenameUtils.getExtension(pathname.getName()), extension)
                            && pathname.getName().startsWith("videoFragment_");
                }
            });

            if (files != null) {
                Arrays.sort(files, new FragmentComparator(sortAsc));
            } else {
                files = new File[0];
            }
            return files;
        } catch (Exception ex) {
            Logger.logError(logTag, "getSortedVideoFragmentFiles() failed", ex);
            return new File[0];
        }
    }

    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private boolean canWriteExternalStorage() {
        // Both conditions are checked before any external path is written or deleted in the
        // cleanup paths.
        return isExternalStorageMounted()
                && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String buildFragmentFileName(long nanoTime, String extension) {
        // Long.toString keeps MessageFormat from adding digit grouping to the timestamp.
        return MessageFormat.format("{0}{1}.{2}", "videoFragment_", Long.toString(nanoTime), extension);
    }

    /**
     * Takes the base name without its extension and parses the part after the last underscore. For
     * example, "a/4/videoFragment_12345.mp4" gives 12345, while "touches" or "x_12a" give -1. A
     * digit run too large for a long makes Long.parseLong throw NumberFormatException.
     */
    public static long getFragmentTimestamp(String videoFragmentPath) {
        String baseName = FilenameUtils.getBaseName(videoFragmentPath);
        int pos = baseName.lastIndexOf("_");
        if (pos < 0) {
            return -1;
        }

        String fragmentNumberString = baseName.substring(pos + 1);
        if (fragmentNumberString.length() == 0 || !NumberUtils.isDigits(fragmentNumberString)) {
            return -1;
        }
        return Long.parseLong(fragmentNumberString);
    }

    public static String getFinalVideoFileName(String videoExtension) {
        return MessageFormat.format("finalVideo.{0}", videoExtension);
    }

    public static String getInitialScreenshotFileName() {
        return "initial.screenshot.png";
    }

    public static String getScreenshotFileName() {
        return "screenshot.png";
    }

    public static String getLogsFileName() {
        return "logs.json";
    }

    public static String getInternalLogsFileName() {
        return "internal.logs.json";
    }

    public static String getSystemEventsFileName() {
        return "events.system.json";
    }

    public static String getUserEventsFileName() {
        return "events.user.json";
    }

    public static String getTouchesFileName() {
        return "touches.json";
    }

    public static String getSystemTracesFileName() {
        return "traces.system.json";
    }

    public static String getUserTracesFileName() {
        return "traces.user.json";
    }

    public static String getCreateIssueRequestFileName() {
        return "createIssueRequest.json";
    }

    public static String getCrashFileName() {
        return "crash.json";
    }

    public static String getBundleInfoFileName() {
        return "bundleInfo.json";
    }

    public static String getNetworkEventsFileName() {
        return "events.network.json";
    }

    public static String getAttachmentsDirectoryName() {
        return "attachments";
    }
}
