package com.jalvibex.library.util;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up fields and methods up the class hierarchy.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Searches cls (or, when null, the target's class) and its superclasses for a declared method;
     * with publicOnly false any visibility counts.
     */
    public static Method findMethod(Object target, Class<?> cls, String name, Class<?>[] paramTypes, boolean anyVisibility) throws NoSuchMethodException {
        Class<?> c = cls != null ? cls : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
            }
            if (!anyVisibility) {
                break;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * The declared field of cls or of the nearest superclass that declares it.
     */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The "mWindow" field of a window's root view (PhoneWindow$DecorView on older systems).
     */
    public static Field getWindowField(View view) throws NoSuchFieldException {
        Field field = getField(view.getClass(), "mWindow");
        field.setAccessible(true);
        return field;
    }

    /**
     * Whether the failure came from the reflection itself (a missing class or member, or no
     * access), so retrying cannot help.
     */
    public static boolean isReflectionFailure(Exception ex) {
        return ex instanceof ReflectiveOperationException || ex instanceof SecurityException;
    }
}
