/*
 * Static stream helpers: close while ignoring errors, read a UTF-8 stream to a String, write a
 * UTF-8 String, format a stack trace, and save a Bitmap as PNG. All of them route cleanup through
 * closeSilently.
 */
package com.jalvibex.library.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import org.apache.commons.io.output.StringBuilderWriter;

public class IoUtils {

    private static final String ENCODING = "UTF-8";

    /**
     * A null argument is a no-op, and an IOException from close is dropped.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Returns null instead of throwing when the connection cannot provide its input stream.
     */
    public static InputStream getInputStreamSilently(HttpURLConnection connection) {
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
        }
        catch(IOException e) { /* ignore */ }

        return inputStream;
    }

    /**
     * Decodes as UTF-8 in 8096-char chunks until read reports end of stream. available() only
     * sizes the builder's first allocation. Closing the reader also closes the given stream, even
     * on failure.
     */
    public static String fromInputStreamToString(InputStream inputStream)
            throws IOException {
        char[] buffer = new char[8096];
        BufferedReader streamReader = null;
        try {
            streamReader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));

            StringBuilder responseStrBuilder = new StringBuilder(inputStream.available());
            int read;
            while ((read = streamReader.read(buffer)) > 0) {
                responseStrBuilder.append(buffer, 0, read);
            }

            return responseStrBuilder.toString();
        } finally {
            closeSilently(streamReader);
        }
    }

    /**
     * Encodes as UTF-8; when closeStream is true the stream is closed even if the write throws.
     */
    public static void writeToOutputStream(OutputStream outputStream, String data, boolean closeStream)
            throws IOException
    {
        try {
            outputStream.write(data.getBytes(ENCODING));
        }
        finally {
            if (closeStream) {
                closeSilently(outputStream);
            }
        }
    }

    /**
     * Null input gives null; otherwise the full printed stack trace, causes included, is captured
     * in memory.
     */
    public static String fromExceptionToString(Throwable ex) {
        if (ex == null) {
            return null;
        }

        StringBuilderWriter stringBuilderWriter = new StringBuilderWriter();
        PrintWriter printWriter = new PrintWriter(stringBuilderWriter);

        try {
            ex.printStackTrace(printWriter);
        } finally {
            try {
                printWriter.flush();
                printWriter.close();
            } catch (Exception ignore) {
                // ignore
            }
        }

        return stringBuilderWriter.toString();
    }

    /**
     * Writes lossless PNG. When a buffered stream exists, a flush failure is rethrown as
     * FileNotFoundException with the IOException as its cause, and the stream is closed in every
     * case.
     */
    public static void writeBitmapToFile(Bitmap bitmap, String photoPath) throws FileNotFoundException {
        FileOutputStream fileStream = null;
        BufferedOutputStream bos = null;

        try {
            fileStream = new FileOutputStream(photoPath);
            bos = new BufferedOutputStream(fileStream);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        } finally {
            // unconditional flush
            if (bos == null) {
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ex) { }
                }
            } else {
                try {
                    bos.flush();
                } catch (IOException ex) {
                    FileNotFoundException writeError = new FileNotFoundException(photoPath);
                    writeError.initCause(ex);
                    throw writeError;
                } finally {
                    closeSilently(bos);
                }
            }
        }
    }


}
