/*
 * Stands in for a platform HTTP connection, forwarding every overridden method to the wrapped one.
 * Calls that read response data are bracketed by the monitor: start before the call, end after it
 * returns, and error with the exception before it is rethrown. The caller therefore sees the same
 * results and failures as without the wrapper. Request setup, timeouts and cache settings pass
 * straight through without monitoring. One monitor, built from the delegate, receives every
 * monitored call.
 */
package com.jalvibex.library.network;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

class HttpConnectionWrapper extends HttpURLConnection {

    /**
     * Target of every forwarded call; the overridden methods never use the wrapper's own base
     * state.
     */
    private HttpURLConnection delegate;

    private static final String LOG_TAG = "c";

    private final ConnectionMonitor monitor;

    HttpConnectionWrapper(HttpURLConnection delegate) {
        // The base class gets no URL; getURL is overridden to report the delegate's.
        super(null);
        this.delegate = delegate;
        monitor = new ConnectionMonitor(delegate, false, LOG_TAG);
    }

    @Override
    public void disconnect() {
        // Forwarded without any monitor call.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // The start is recorded here, and error if connecting fails; end comes from later
        // response calls.
        onCallStart();
        try {
            delegate.connect();
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }
    }

    @Override
    public InputStream getErrorStream() {
        onCallStart();
        InputStream in;

        // Only unchecked exceptions can arise here, so rethrowing the caught Exception needs no
        // throws clause.
        try {
            in = delegate.getErrorStream();
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        // End is recorded only after the delegate returned, so a throw reports error and never
        // end.
        onCallEnd();

        return in;
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        onCallStart();
        int code;

        try {
            code = delegate.getResponseCode();
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return code;
    }

    @Override
    public String getResponseMessage() throws IOException {
        onCallStart();
        String msg;

        try {
            msg = delegate.getResponseMessage();
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return msg;
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public String getContentEncoding() {
        onCallStart();
        String encoding;

        try {
            encoding = delegate.getContentEncoding();
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return encoding;
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * Monitored like the other header reads.
     */
    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        onCallStart();
        long value;

        try {
            value = delegate.getHeaderFieldDate(field, defaultValue);
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return value;
    }

    /**
     * The long overload exists only from KitKat on, and the annotation marks it for that level.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        onCallStart();
        Object content;

        try {
            content = delegate.getContent();
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return content;
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        onCallStart();
        Object content;

        try {
            content = delegate.getContent(types);
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return content;
    }

    @Override
    public int getContentLength() {
        onCallStart();
        int length;

        try {
            length = delegate.getContentLength();
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return length;
    }

    @Override
    public String getContentType() {
        onCallStart();
        String type;

        try {
            type = delegate.getContentType();
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return type;
    }

    /**
     * getDate, getExpiration and getLastModified also read response headers but are forwarded
     * without monitor calls.
     */
    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    /**
     * Index-based and name-based header lookups are both monitored; each call makes its own
     * start/end pair.
     */
    @Override
    public String getHeaderField(int pos) {
        onCallStart();
        String field;

        try {
            field = delegate.getHeaderField(pos);
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return field;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        onCallStart();
        Map<String, List<String>> fields;

        try {
            fields = delegate.getHeaderFields();
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return fields;
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        onCallStart();
        String field;

        try {
            field = delegate.getHeaderField(key);
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return field;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        onCallStart();
        int value;

        try {
            value = delegate.getHeaderFieldInt(field, defaultValue);
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return value;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        onCallStart();
        String value;

        try {
            value = delegate.getHeaderFieldKey(posn);
        } catch (Exception ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return value;
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        onCallStart();

        InputStream stream;

        try {
            // The monitor gets the stream from the delegate and returns it wrapped. Body reads
            // therefore pass through the monitor, and end here marks only that the stream was
            // obtained.
            stream = monitor.wrapInputStream(delegate);
        } catch (IOException ex) {
            onCallError(ex);
            throw ex;
        }

        onCallEnd();

        return stream;
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        onCallStart();

        // Only the start is recorded; an exception from wrapping reaches the caller without an
        // error call.
        return monitor.wrapOutputStream(delegate);
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    /**
     * These three helpers are the only places that talk to the monitor.
     */
    private void onCallStart() {
        monitor.start();
    }

    private void onCallEnd() {
        monitor.end();
    }

    private void onCallError(Exception ex) {
        monitor.error(ex);
    }
}
