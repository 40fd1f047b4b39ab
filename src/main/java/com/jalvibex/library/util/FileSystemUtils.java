/*
 * Creates and removes files and directories, judging each outcome by checking existence afterwards
 * rather than by the return values of File operations. prepareFile and createFile are built from
 * createDirectory and deleteFile.
 */
package com.jalvibex.library.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileSystemUtils {
    public enum CreateResult {
        Success,
        FileExists,
        CouldNotCreate
    }

    private static final String TAG = "d";

    /**
     * Ensures the parent directory of the given file, not the file itself.
     */
    public static CreateResult createDirectory(File file, boolean replaceExisting) {
        return createDirectory(file.getParent(), replaceExisting);
    }

    public static CreateResult createDirectory(String directoryPath, boolean replaceExisting) {
        File directoryFile = new File(directoryPath);
        if (directoryFile.exists() && directoryFile.isDirectory()) {
            return CreateResult.Success;
        }

        // A non-directory at the path is removed only when replaceExisting is set; if it is still
        // there, FileExists is returned.
        if (replaceExisting && directoryFile.exists()) {
            directoryFile.delete();
        }

        if (directoryFile.exists()) {
            return CreateResult.FileExists;
        }

        directoryFile.mkdirs();
        return directoryFile.exists() ? CreateResult.Success : CreateResult.CouldNotCreate;
    }

    public static boolean deleteFile(String filePath) {
        return deleteFile(new File(filePath));
    }

    /**
     * A null or already absent file counts as deleted.
     */
    public static boolean deleteFile(File deleteFile) {
        if (deleteFile == null || !deleteFile.exists()) {
            return true;
        }

        deleteFile.delete();
        return !deleteFile.exists();
    }

    /**
     * Leaves the parent directory in place and no file at filePath, so a writer starts fresh;
     * throws IOException if either step fails.
     */
    public static void prepareFile(String filePath) throws IOException {
        CreateResult result = createDirectory(new File(filePath), true);
        if (result != CreateResult.Success) {
            throw new IOException("Couldn't create folder for file [" + filePath + "]");
        }

        if (!deleteFile(filePath)) {
            throw new IOException("Couldn't delete file [" + filePath + "]");
        }
    }

    public static boolean createFile(File file, boolean deleteExisting) {
        // An existing file is deleted first whatever deleteExisting says; that flag only decides
        // whether the parent directory is ensured.
        if (file.exists() && !deleteFile(file.getPath())) {
            return false;
        }

        try {
            if (deleteExisting && (createDirectory(file, true) != CreateResult.Success)) {
                return false;
            }

            file.createNewFile();
        } catch (IOException e) {
            Logger.logError(TAG, "createNewFile failed for path [" + file.getPath() + "]", e);
            return false;
        }

        return file.exists();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do
        }
    }

    private FileSystemUtils() {}
}
