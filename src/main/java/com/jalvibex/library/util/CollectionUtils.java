/*
 * Null-tolerant emptiness checks and small collection helpers: turning an array into a list,
 * searching a list with a caller-supplied matcher, and building a weak set or a key-set view.
 */
package com.jalvibex.library.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils {
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Elements are held only weakly, so an element with no other strong reference can vanish from
     * the set after garbage collection.
     */
    public static <T> Set<T> newWeakSet() {
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }

    public static <T> List<T> toList(T[] array) {
        List<T> result = new ArrayList<T>();

        for (T o : array) {
            result.add(o);
        }

        return result;
    }

    /**
     * Returns the first index where matcher.matches(element, soughtUser) is true, or -1 when no
     * element matches or the list is empty.
     */
    public static <T> int indexOf(List<? extends T> users, T soughtUser, Matcher<T> matcher) {
        for (int i = 0; i < users.size(); ++i) {
            T user = users.get(i);
            if (matcher.matches(user, soughtUser)) {
                return i;
            }
        }

        return -1;
    }

    public static <T> Set<T> keySetOf(ConcurrentHashMap<T, ?> map) {
        return map == null ? null : map.keySet();
    }
}
