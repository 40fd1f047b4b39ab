/*
 * Looks up and caches reflective handles to Okio classes inside one package named at construction,
 * so buffered sources whose Okio classes are known only by that package name at run time can still
 * be read. Each getter resolves its class or member on first call through Class.forName on the
 * package plus a class name, then returns the cached handle. Lookup failures reach the caller as
 * exceptions, except a missing request(long), which is reported as null. readReflectedBody uses
 * that null to switch from the request and Buffer members to the require and OkBuffer members.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class OkioReflector {

  /**
   * Package name prefixed to every class looked up; for example, okio gives okio.Buffer.
   */
  private String packagePrefix;

  private Method requestMethod;
  private Method bufferMethod;
  private Method cloneMethod;
  private Method readStringMethod;
  private Method readBytesMethod;
  private Method requireMethod;
  private Method sizeMethod;
  private Method okBufferCloneMethod;
  private Method okBufferSizeMethod;

  /**
   * Outer-instance field this$0 of the anonymous RealBufferedSource$1, which leads from that
   * object to its RealBufferedSource.
   */
  private Field outerField;

  private Class<?> realBufferedSourceClass;
  private Class<?> bufferClass;
  private Class<?> okBufferClass;

  /**
   * Once set, later calls return null without another lookup.
   */
  private boolean requestUnsupported;

  public OkioReflector(String packagePrefix) {
    this.packagePrefix = packagePrefix;
  }

  public Field getOuterField() throws ClassNotFoundException, NoSuchFieldException {
    if (outerField == null) {
      Class<?> clazz = Class.forName(MessageFormat.format("{0}.RealBufferedSource$1", packagePrefix));
      // Resolved through ReflectionUtils.getField and made accessible once, then reused for every
      // read.
      outerField = ReflectionUtils.getField(clazz, "this$0");
      outerField.setAccessible(true);
    }

    return outerField;
  }

  // Not every version has request(long); a missing method is remembered.
  public Method getRequestMethod() throws ClassNotFoundException {
    if (requestUnsupported) {
      return null;
    }

    try {
      if (requestMethod == null) {
        // getMethod finds only public methods, including inherited ones; a NoSuchMethodException
        // here sets the flag.
        requestMethod = getRealBufferedSourceClass().getMethod("request", long.class);
      }

      return requestMethod;

    } catch (NoSuchMethodException e) {
      requestUnsupported = true;
      return null;

    }
  }

  public Method getBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (bufferMethod == null) {
      bufferMethod = getRealBufferedSourceClass().getMethod("buffer");
    }

    return bufferMethod;
  }

  public Method getRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (requireMethod == null) {
      requireMethod = getRealBufferedSourceClass().getMethod("require", long.class);
    }

    return requireMethod;
  }

  private Class<?> getRealBufferedSourceClass() throws ClassNotFoundException {
    if (realBufferedSourceClass == null) {
      realBufferedSourceClass = Class.forName(MessageFormat.format("{0}.RealBufferedSource", packagePrefix));
    }

    return realBufferedSourceClass;
  }

  private Class<?> getBufferClass() throws ClassNotFoundException {
    if (bufferClass == null) {
      bufferClass = Class.forName(MessageFormat.format("{0}.Buffer", packagePrefix));
    }

    return bufferClass;
  }

  public Method getReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (readStringMethod == null) {
      readStringMethod = getBufferClass().getMethod("readString", Charset.class);
    }

    return readStringMethod;
  }

  public Method getBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (cloneMethod == null) {
      cloneMethod = getBufferClass().getMethod("clone");
    }

    return cloneMethod;
  }

  public Method getBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (sizeMethod == null) {
      sizeMethod = getBufferClass().getMethod("size");
    }

    return sizeMethod;
  }

  public Method getReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (readBytesMethod == null) {
      // Uses getDeclaredMethod plus setAccessible, unlike the other getters, so readBytes is found
      // even when it is not public, but only if OkBuffer itself declares it.
      readBytesMethod = getOkBufferClass().getDeclaredMethod("readBytes", long.class);
      readBytesMethod.setAccessible(true);
    }

    return readBytesMethod;
  }

  public Method getOkBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (okBufferCloneMethod == null) {
      okBufferCloneMethod = getOkBufferClass().getMethod("clone");
    }

    return okBufferCloneMethod;
  }

  public Method getOkBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
    if (okBufferSizeMethod == null) {
      okBufferSizeMethod = getOkBufferClass().getMethod("size");
    }

    return okBufferSizeMethod;
  }

  private Class<?> getOkBufferClass() throws ClassNotFoundException {
    if (okBufferClass == null) {
      okBufferClass = Class.forName(MessageFormat.format("{0}.OkBuffer", packagePrefix));
    }

    return okBufferClass;
  }
}
