/*
 * Turns OkHttp traffic from both the com.squareup.okhttp and okhttp3 APIs into NetworkEvent
 * records for NetworkEventRecorder, with most methods written once per API. A request yields a
 * Before event with headers and a captured body; a response yields an optional Redirect event and
 * then a Complete or Errors event; a thrown exception yields an Errors event holding the exception
 * text. NetworkConfig.shouldTrack filters request and response URLs, and okhttp3 events with a
 * websocket Upgrade header are dropped. Bodies are read only when supported, unencoded and within
 * the size limit; response bodies are read from a cloned buffer, leaving the original unread.
 */
package com.jalvibex.library.network;

import android.net.Uri;

import com.jalvibex.library.JalvibexManager;
import com.jalvibex.library.NetworkSettings;
import com.jalvibex.library.network.data.BodyInfo;
import com.jalvibex.library.network.data.ContentType;
import com.jalvibex.library.network.data.NetworkEventGeneralCustom;
import com.jalvibex.library.network.data.NetworkEventType;
import com.jalvibex.library.network.data.NoBodyReason;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

class NetworkEventHelper {
  private static final String TAG = "k";

  /**
   * Holds one OkioReflector per runtime package name of a buffered source. getReflector
   * synchronizes on this map for every access, so each package resolves to a single shared
   * instance.
   */
  private static final HashMap<String, OkioReflector> reflectorCache = new HashMap<>();

  /**
   * A null response means proceed threw, so the event is built from the chain's request and the
   * failure, without the shouldTrack filter. Otherwise an untracked URL returns here before any
   * event is built, including the Redirect one.
   */
  void recordResponse(Interceptor.Chain chain, Response response, String requestId, Exception failure) {
    NetworkEvent evt;

    if (response == null) {
      evt = createFailureEvent(chain, requestId, failure);
    } else {
      String url = extractUrl(response.request());
      if (!NetworkConfig.shouldTrack(url)) {
        return;
      }

      recordRedirect(response, requestId);

      // NetworkConfig.isSuccessfulStatus picks Complete or Errors. For Errors, the HTTP reason
      // phrase below becomes the error text, e.g. a 404 whose message is Not Found.
      boolean isComplete = NetworkConfig.isSuccessfulStatus(response.code());
      NetworkEventType eventType = isComplete ? NetworkEventType.Complete : NetworkEventType.Errors;

      evt = new NetworkEvent(requestId, eventType.toString());
      // A missing body counts as 0, and an unknown length comes through as okhttp3's -1 unchanged.
      evt.setSize(response.body() == null ? 0 : response.body().contentLength());
      evt.url = url;
      evt.custom = buildResponseCustom(response);
      evt.status = response.code();
      // A response counts as cached only when it was served wholly from cache; a cached response
      // revalidated over the network has both parts and is treated as network traffic.
      boolean fromCache = response.networkResponse() == null && response.cacheResponse() != null;
      if (fromCache) {
        // Set only when true, so a network response leaves the field at its default.
        evt.is_from_cache = fromCache;
      }

      if (!isComplete) {
        evt.error = response.message();
      }

      if (response.request() != null) {
        evt.method = response.request().method();
      }
    }

    // WebSocket upgrades are not recorded
    if (!hasWebSocketUpgrade(evt)) {
      NetworkEventRecorder.getInstance().addEvent(evt);
    }
  }

  /**
   * Follows the okhttp3 overload's flow, but the size goes through getContentLength because this
   * API's contentLength can throw IOException, and the event is added with no websocket check.
   */
  void recordResponse(com.squareup.okhttp.Interceptor.Chain chain, com.squareup.okhttp.Response response, String requestId, Exception failure) {
    NetworkEvent evt;

    if (response == null) {
      evt = createFailureEvent(chain, requestId, failure);
    } else {
      String url = extractUrl(response.request());
      if (!NetworkConfig.shouldTrack(url)) {
        return;
      }

      recordRedirect(response, requestId);

      boolean isComplete = NetworkConfig.isSuccessfulStatus(response.code());
      NetworkEventType eventType = isComplete ? NetworkEventType.Complete : NetworkEventType.Errors;

      evt = new NetworkEvent(requestId, eventType.toString());
      evt.setSize(getContentLength(response));
      evt.url = url;
      evt.custom = buildResponseCustom(response);
      evt.status = response.code();
      boolean fromCache = response.networkResponse() == null && response.cacheResponse() != null;
      if (fromCache) {
        evt.is_from_cache = fromCache;
      }

      if (!isComplete) {
        evt.error = response.message();
      }

      if (response.request() != null) {
        evt.method = response.request().method();
      }
    }

    NetworkEventRecorder.getInstance().addEvent(evt);
  }

  /**
   * Builds the Before event for a tracked URL. The body is captured by buildRequestCustom, which
   * serializes it into memory with writeTo; the size is 0 when there is no body or contentLength
   * throws.
   */
  void recordRequest(com.squareup.okhttp.Interceptor.Chain chain, String requestId) {

    String url = extractUrl(chain.request());
    if (!NetworkConfig.shouldTrack(url)) {
      return;
    }

    NetworkEvent evt = new NetworkEvent(requestId, NetworkEventType.Before.toString());
    evt.url = url;
    evt.setSize(chain.request().body() == null ? 0 : getContentLength(chain.request()));
    evt.custom = buildRequestCustom(chain);
    evt.method = chain.request().method();

    NetworkEventRecorder.getInstance().addEvent(evt);
  }

  /**
   * okhttp3 variant of the Before event. It is dropped when the request headers carry Upgrade:
   * websocket, the same rule recordResponse applies to okhttp3 responses.
   */
  void recordRequest(Interceptor.Chain chain, String requestId) {

    String url = extractUrl(chain.request());
    if (!NetworkConfig.shouldTrack(url)) {
      return;
    }

    NetworkEvent evt = new NetworkEvent(requestId, NetworkEventType.Before.toString());
    evt.url = url;
    evt.setSize(chain.request().body() == null ? 0 : getContentLength(chain.request()));
    evt.custom = buildRequestCustom(chain);
    evt.method = chain.request().method();

    // WebSocket upgrades are not recorded
    if (!hasWebSocketUpgrade(evt)) {
      NetworkEventRecorder.getInstance().addEvent(evt);
    }
  }

  /**
   * Percent-decodes the URL text with Uri.decode, e.g. /a%20b becomes /a b. A null request or URL
   * gives null, which is then what NetworkConfig.shouldTrack receives.
   */
  private static String extractUrl(Request request) {
    return request == null || request.url() == null ? null : Uri.decode(request.url().toString());
  }

  /**
   * Package-visible twin for okhttp3 requests, with the same decoding and null handling.
   */
  static String extractUrl(okhttp3.Request request) {
    return request == null || request.url() == null ? null : Uri.decode(request.url().toString());
  }

  /**
   * Fills the URL and method from the chain's request, since no response exists when proceed
   * threw.
   */
  private static NetworkEvent createFailureEvent(com.squareup.okhttp.Interceptor.Chain chain,
                                                 String requestId, Exception failure) {
    NetworkEvent evt = createErrorEvent(requestId, failure);
    evt.url = extractUrl(chain.request());
    evt.method = chain.request().method();

    return evt;
  }

  private static NetworkEvent createFailureEvent(Interceptor.Chain chain,
                                                 String requestId, Exception failure) {
    NetworkEvent evt = createErrorEvent(requestId, failure);
    evt.url = extractUrl(chain.request());
    evt.method = chain.request().method();

    return evt;
  }

  /**
   * Builds an Errors event and sets no status or size here. The exception text from
   * IoUtils.fromExceptionToString goes into a fresh custom object rather than into a field of the
   * event.
   */
  private static NetworkEvent createErrorEvent(String requestId, Exception failure) {
    String errorText = IoUtils.fromExceptionToString(failure);

    NetworkEvent evt = new NetworkEvent(requestId, NetworkEventType.Errors.toString());
    evt.custom = new NetworkEventGeneralCustom();
    evt.custom.setError(errorText);
    return evt;
  }

  /**
   * Only the immediate prior response is examined. So if A answers 302 to B and B answers 301 to
   * C, the result is one Redirect event with C's URL and status 301. The event shares the call's
   * requestId and is added before the final Complete or Errors event.
   */
  private static void recordRedirect(Response response, String requestId) {
    if (response == null) {
      return;
    }

    if (response.priorResponse() == null || response.priorResponse().request() == null) {
      return;
    }

    NetworkEvent evt = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
    evt.url = extractUrl(response.request());
    evt.status = response.priorResponse().code();

    if (response.request() != null) {
      evt.method = response.request().method();
    }

    NetworkEventRecorder.getInstance().addEvent(evt);
  }

  /**
   * Applies the same rule to the com.squareup.okhttp response types.
   */
  private static void recordRedirect(com.squareup.okhttp.Response response, String requestId) {
    if (response == null) {
      return;
    }

    if (response.priorResponse() == null || response.priorResponse().request() == null) {
      return;
    }

    NetworkEvent evt = new NetworkEvent(requestId, NetworkEventType.Redirect.toString());
    evt.url = extractUrl(response.request());
    evt.status = response.priorResponse().code();

    if (response.request() != null) {
      evt.method = response.request().method();
    }

    NetworkEventRecorder.getInstance().addEvent(evt);
  }

  /**
   * Flattens headers: a name with one value maps to that String, while a repeated name, such as
   * two Set-Cookie lines, maps to the List of both values. Null headers give an empty map.
   */
  static Map<String, Object> toHeaderMap(Headers headers) {

    Map<String, Object> result = new HashMap<>();

    if (headers == null || headers.names() == null) {
      return result;
    }

    for (String name : headers.names()) {
      List<String> values = headers.values(name);

      Object value = values != null && values.size() == 1
          ? values.get(0)
          : values;

      result.put(name, value);
    }
    return result;
  }

  /**
   * Adds the body's media type under Content-Type only when the map lacks that exact key, so an
   * explicit header always wins; a JSON body with no such header gains its media type string.
   */
  private static Map<String, Object> buildRequestHeaders(okhttp3.Request request) {

    Map<String, Object> result = toHeaderMap(request.headers());
    if (!result.containsKey("Content-Type") && request.body() != null) {

      RequestBody body = request.body();

      if (body.contentType() != null) {
        result.put("Content-Type", body.contentType().toString());
      }
    }

    return result;
  }

  private static Map<String, Object> buildRequestHeaders(Request request) {

    Map<String, Object> result = toHeaderMap(request.headers());
    if (!result.containsKey("Content-Type") && request.body() != null) {

      com.squareup.okhttp.RequestBody body = request.body();
      if (body.contentType() != null) {
        result.put("Content-Type", body.contentType().toString());
      }
    }

    return result;
  }

  /**
   * Applies the same flattening as the okhttp3 version, walking the names with an explicit
   * iterator.
   */
  private static Map<String, Object> toHeaderMap(com.squareup.okhttp.Headers headers) {

    Map<String, Object> result = new HashMap<>();

    if (headers == null || headers.names() == null) {
      return result;
    }

    Iterator<String> iter = headers.names().iterator();

    while (iter.hasNext()) {
      String key = iter.next();
      List<String> values = headers.values(key);

      Object value = values != null && values.size() == 1
          ? values.get(0)
          : values;
      result.put(key, value);
    }

    return result;
  }

  /**
   * Combines the response headers with a body capture. The body reader never lets an IOException
   * reach here; read failures become CantReadData.
   */
  private static NetworkEventGeneralCustom buildResponseCustom(com.squareup.okhttp.Response response) {
    Map<String, Object> headers = toHeaderMap(response.headers());

    NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
    result.setBodyInfo(readResponseBody(response));
    return result;
  }

  private static NetworkEventGeneralCustom buildResponseCustom(Response response) {
    Map<String, Object> headers = toHeaderMap(response.headers());

    NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
    result.setBodyInfo(readResponseBody(response));
    return result;
  }

  /**
   * Package-visible okhttp3 entry that logs an IOException from _readResponseBody and maps it to
   * CantReadData; runtime exceptions still propagate.
   */
  static BodyInfo readResponseBody(Response response) {
    BodyInfo result;
    try {
      result = _readResponseBody(response);
    } catch (IOException e) {
      Logger.logError(TAG, "Failed to read response body", e);

      result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    return result;
  }

  /**
   * Checks run in order: no body or length 0 gives None, an unsupported media type gives
   * UnsupportedContentType, a non-identity Content-Encoding gives EncodedContent, and a declared
   * length above getMaxBodySize gives SizeTooLarge. Only then is the body read. An unknown length
   * of -1 passes the size check and is bounded by readSourceBody instead.
   */
  private static BodyInfo readResponseBody(com.squareup.okhttp.Response response) {
    try {
      if (response.body() == null || response.body().contentLength() == 0) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.None);
      }

      NetworkSettings settings = JalvibexManager.getInstance().getConfig();

      boolean isTextContentTypeSupported = settings.isTextContentTypeSupported();
      com.squareup.okhttp.MediaType contentType = response.body().contentType();
      if (!isSupportedMediaType(contentType, isTextContentTypeSupported)) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
      }

      // we can't read encoded responses
      if (hasEncodedContent(response.headers())) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
      }

      if (response.body().contentLength() > settings.getMaxBodySize()) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
      }

      BodyInfo result;
      // A media type without a charset passes null, and readSourceBody then falls back to the
      // platform default.
      result = readSourceBody(response.body().source(), contentType == null ? null : contentType.charset());

      return result;
    } catch (IOException e) {
      Logger.logError(TAG, "Failed to read response body", e);

      return BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }
  }

  /**
   * Runs the same ordered checks for okhttp3, but the size cap is getBodySizeLimit, the limit
   * readSourceBody also applies. IOException is left for readResponseBody to handle.
   */
  private static BodyInfo _readResponseBody(Response response) throws IOException {
    if (response.body() == null || response.body().contentLength() == 0) {
      return BodyInfo.fromNoBodyReason(NoBodyReason.None);
    }

    boolean isTextContentTypeSupported = JalvibexManager.getInstance().getConfig().isTextContentTypeSupported();
    MediaType contentType = response.body().contentType();
    if (!isSupportedMediaType(contentType, isTextContentTypeSupported)) {
      return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
    }

    // we can't read encoded responses
    if (hasEncodedContent(response.headers())) {
      return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
    }

    if (response.body().contentLength() > JalvibexManager.getInstance().getBodySizeLimit()) {
      return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
    }

    BodyInfo result;
    result = readSourceBody(response.body().source(), contentType == null ? null : contentType.charset());

    return result;
  }

  /**
   * Request bodies have no source to peek, so the body is serialized with writeTo into an
   * in-memory stream and decoded. The charset comes from the media type first, then from the
   * request's Charset header, then from the platform default; a named but unsupported charset
   * gives UnsupportedCharset. Any exception, including runtime ones, ends as CantReadData.
   */
  private static BodyInfo readLegacyRequestBody(okhttp3.Request request, String requestCharset) {
    BodyInfo result;

    try {
      if (request.body() == null || request.body().contentLength() == 0) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.None);
      }

      boolean isTextContentTypeSupported = JalvibexManager.getInstance().getConfig().isTextContentTypeSupported();
      MediaType contentType = request.body().contentType();
      if (!isSupportedMediaType(contentType, isTextContentTypeSupported)) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
      }

      Charset charset = contentType == null ? null : contentType.charset();

      // For example, text/plain with the header Charset: UTF-8 decodes as UTF-8, and with no
      // header it uses Charset.defaultCharset(). An illegal name makes Charset.isSupported throw,
      // which the outer catch turns into CantReadData.
      if (charset == null) {

        if (!StringUtils.isNullOrEmpty(requestCharset) && !Charset.isSupported(requestCharset)) {
          // a charset named in the request may not exist on the device

          Logger.logWarning(TAG, MessageFormat.format("Charset {0} is not supported on Android", requestCharset));

          return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);

        } else {
          // without a "Charset" header the platform default charset is used
          charset = StringUtils.isNullOrEmpty(requestCharset) ? Charset.defaultCharset() : Charset.forName(requestCharset);
        }
      }

      //we can't read encoded requests
      if (hasEncodedContent(request.headers())) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
      }

      if (request.body().contentLength() > JalvibexManager.getInstance().getBodySizeLimit()) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
      }

      // The declared length is only the initial capacity; the stream grows if writeTo produces
      // more bytes.
      ByteArrayOutputStream baos = new ByteArrayOutputStream((int)request.body().contentLength());

      {
        BufferedSink sink = Okio.buffer(Okio.sink(baos));
        try {
          request.body().writeTo(sink);
          // Flushing moves the bytes held in the Okio buffer into the stream; without it,
          // toByteArray could miss the tail of the body.
          sink.flush();

          result = BodyInfo.fromBody(new String(baos.toByteArray(), charset));
        } finally {
          try {
            baos.close();
          } catch (Exception skip) {
            // ignored
          }
        }
      }
    } catch (Exception e) {
      Logger.logError(TAG, "Failed to read response body", e);

      result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    return result;
  }

  /**
   * Applies the same serialization and charset rules to com.squareup.okhttp requests, capped by
   * getMaxBodySize from the settings.
   */
  private static BodyInfo readLegacyRequestBody(Request request, String requestCharset) {
    BodyInfo result;

    try {
      if (request.body() == null || request.body().contentLength() == 0) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.None);
      }

      NetworkSettings settings = JalvibexManager.getInstance().getConfig();

      boolean isTextContentTypeSupported = settings.isTextContentTypeSupported();
      com.squareup.okhttp.MediaType contentType = request.body().contentType();
      if (!isSupportedMediaType(contentType, isTextContentTypeSupported)) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedContentType);
      }

      Charset charset = contentType == null ? null : contentType.charset();

      if (charset == null) {

        if (!StringUtils.isNullOrEmpty(requestCharset) && !Charset.isSupported(requestCharset)) {
          // a charset named in the request may not exist on the device

          Logger.logWarning(TAG, MessageFormat.format("Charset {0} is not supported on Android", requestCharset));

          return BodyInfo.fromNoBodyReason(NoBodyReason.UnsupportedCharset);

        } else {
          // without a "Charset" header the platform default charset is used
          charset = StringUtils.isNullOrEmpty(requestCharset) ? Charset.defaultCharset() : Charset.forName(requestCharset);
        }
      }

      //we can't read encoded requests
      if (hasEncodedContent(request.headers())) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.EncodedContent);
      }

      if (request.body().contentLength() > settings.getMaxBodySize()) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream((int)request.body().contentLength());

      {
        BufferedSink sink = Okio.buffer(Okio.sink(baos));
        try {
          request.body().writeTo(sink);
          sink.flush();

          result = BodyInfo.fromBody(new String(baos.toByteArray(), charset));
        } finally {
          try {
            baos.close();
          } catch (Exception skip) {
            // ignored
          }
        }
      }
    } catch (Exception e) {
      Logger.logError(TAG, "Failed to read response body", e);

      result = BodyInfo.fromNoBodyReason(NoBodyReason.CantReadData);
    }

    return result;
  }

  /**
   * Creates the reflector for a package on first use and returns the cached one afterwards. The
   * lookup and the insert happen under one lock, so two threads cannot build separate instances
   * for the same package.
   */
  private static OkioReflector getReflector(String prefix) {
    OkioReflector result;

    synchronized (reflectorCache) {
      result = reflectorCache.get(prefix);
      if (result == null) {
        result = new OkioReflector(prefix);
        reflectorCache.put(prefix, result);
      }
    }

    return result;
  }

  /**
   * Asks the source to buffer limit + 1 bytes without consuming them; more than limit bytes
   * buffered means the body is too big. With a limit of 1000, a 5000-byte body buffers at least
   * 1001 bytes and gives SizeTooLarge, while a 300-byte body reaches end of stream, buffers 300
   * and is read. The clone is decoded, so the original buffer keeps every byte for the app to
   * read.
   */
  private static BodyInfo readSourceBody(BufferedSource bufferedSource, Charset charset) throws IOException {

    int limit = JalvibexManager.getInstance().getBodySizeLimit();

    bufferedSource.request(limit + 1);

    Buffer buffer = bufferedSource.buffer();

    if (buffer.size() > limit) {
      return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
    }

    if (charset == null) {
      charset = Charset.defaultCharset();
    }

    return BodyInfo.fromBody(buffer.clone().readString(charset));
  }

  /**
   * Reads a body from a buffered source through reflection, using the runtime package of the
   * object's class to find the matching Okio classes. The object is expected to be the anonymous
   * RealBufferedSource$1, whose outer field leads to the RealBufferedSource and its buffer. When
   * request(long) exists, the steps mirror readSourceBody; otherwise require(long) fills the
   * buffer and the OkBuffer members measure, clone and read it as bytes. A class with no package
   * gives null, not a BodyInfo.
   */
  public static BodyInfo readReflectedBody(Object bufferedSource, Charset charset) throws Exception {
    String bufferedSourceRuntimePackage = bufferedSource.getClass().getPackage() == null ? null : bufferedSource.getClass().getPackage().getName();

    if (bufferedSourceRuntimePackage == null) {
      return null;
    }

    OkioReflector reflect = getReflector(bufferedSourceRuntimePackage);

    Object source = reflect.getOuterField().get(bufferedSource);

    Object buffer = reflect.getBufferMethod().invoke(source);

    // request more data
    Method requestMethod = reflect.getRequestMethod();

    int limit = JalvibexManager.getInstance().getBodySizeLimit();

    if (requestMethod != null) {
      requestMethod.invoke(source, limit + 1);

      long size = (Long)reflect.getBufferSizeMethod().invoke(buffer);
      if (size > limit) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
      }

      Object clonedBuffer = reflect.getBufferCloneMethod().invoke(buffer);

      return BodyInfo.fromBody((String)reflect.getReadStringMethod().invoke(clonedBuffer, charset));

    } else {

      Method requireMethod = reflect.getRequireMethod();

      try {
        // require throws EOFException, wrapped by reflection in InvocationTargetException, when
        // fewer than limit + 1 bytes exist. That only means the whole body is now buffered, so
        // only other causes are rethrown.
        requireMethod.invoke(source, limit + 1);
      } catch (InvocationTargetException e) {
        //if reached end of stream.
        if (!(e.getCause() instanceof EOFException)) {
          throw e;
        }
      }

      long size = (Long)reflect.getOkBufferSizeMethod().invoke(buffer);
      if (size > limit) {
        return BodyInfo.fromNoBodyReason(NoBodyReason.SizeTooLarge);
      }

      Object clonedBuffer = reflect.getOkBufferCloneMethod().invoke(buffer);

      // Reads exactly the buffered size from the clone, which holds the whole body once the size
      // check has passed.
      byte[] bytes = (byte[])reflect.getReadBytesMethod().invoke(clonedBuffer, size);
      return BodyInfo.fromBody(new String(bytes, charset));
    }
  }

  /**
   * Returns true only for a non-null object whose class's simple name, as
   * StringUtils.getSimpleClassName returns it, is RealBufferedSource$1, the shape
   * readReflectedBody expects.
   */
  public static boolean isBufferedSourceAnonymous(Object bufferedSource) {
    if (bufferedSource == null) {
      return false;
    }

    String typeName = bufferedSource.getClass().getName();

    String simpleTypeName = StringUtils.getSimpleClassName(typeName);
    return "RealBufferedSource$1".equals(simpleTypeName);
  }

  /**
   * Any Content-Encoding other than identity, compared ignoring case, counts as encoded; gzip
   * returns true, while a missing header or IDENTITY returns false.
   */
  private static boolean hasEncodedContent(Headers headers) {
    String encoding = headers.get("Content-Encoding");
    return encoding != null && !encoding.equalsIgnoreCase("identity");
  }

  private static boolean hasEncodedContent(com.squareup.okhttp.Headers headers) {
    String encoding = headers.get("Content-Encoding");
    return encoding != null && !encoding.equalsIgnoreCase("identity");
  }

  /**
   * With no media type, the isTextContentTypeSupported setting decides. Otherwise only the type
   * and subtype reach NetworkConfig, so a parameter such as charset=utf-8 plays no part.
   */
  private static boolean isSupportedMediaType(com.squareup.okhttp.MediaType ct, boolean isTextContentTypeSupported) {
    if (ct == null) {
      return isTextContentTypeSupported;
    }

    return NetworkConfig.isSupportedContentType(new ContentType(ct.type(), ct.subtype()));
  }

  private static boolean isSupportedMediaType(MediaType ct, boolean isTextContentTypeSupported) {
    if (ct == null) {
      return isTextContentTypeSupported;
    }

    return NetworkConfig.isSupportedContentType(new ContentType(ct.type(), ct.subtype()));
  }

  /**
   * The charset name used for decoding comes from a separate Charset request header, not from
   * Content-Type. It is consulted only when the body's media type names no charset.
   */
  private static NetworkEventGeneralCustom buildRequestCustom(Interceptor.Chain chain) {
    Map<String, Object> headers = buildRequestHeaders(chain.request());

    NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
    Headers requestHeaders = chain.request().headers();
    String charsetName = requestHeaders.get("Charset");

    result.setBodyInfo(readLegacyRequestBody(chain.request(), charsetName));
    return result;
  }

  private static NetworkEventGeneralCustom buildRequestCustom(com.squareup.okhttp.Interceptor.Chain chain) {
    Map<String, Object> headers = buildRequestHeaders(chain.request());

    NetworkEventGeneralCustom result = new NetworkEventGeneralCustom(headers);
    com.squareup.okhttp.Headers requestHeaders = chain.request().headers();
    String charsetName = requestHeaders.get("Charset");
    result.setBodyInfo(readLegacyRequestBody(chain.request(), charsetName));
    return result;
  }

  /**
   * Returns 0 when there is no body or contentLength throws IOException; an unknown length stays
   * -1.
   */
  private static long getContentLength(com.squareup.okhttp.Response response) {
    if (response.body() == null) {
      return 0;
    }

    try {
      return response.body().contentLength();
    } catch (IOException e) {
      return 0;
    }
  }

  private static long getContentLength(okhttp3.Request request) {
    if (request.body() == null) {
      return 0;
    }

    try {
      return request.body().contentLength();
    } catch (IOException e) {
      return 0;
    }
  }

  private static long getContentLength(Request request) {
    if (request.body() == null) {
      return 0;
    }

    try {
      return request.body().contentLength();
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Returns true only when the Upgrade entry is a single String equal to websocket, ignoring case.
   * A repeated Upgrade header is stored as a List by toHeaderMap and gives false, as does an event
   * with no custom headers.
   */
  private static boolean hasWebSocketUpgrade(NetworkEvent networkEvent) {
    if (networkEvent.custom == null || networkEvent.custom.headers == null) {
      return false;
    }
    Object header = networkEvent.custom.headers.get("Upgrade");
    if (header instanceof String && "websocket".equalsIgnoreCase((String)header)) {
      return true;
    } else {
      return false;
    }
  }
}
