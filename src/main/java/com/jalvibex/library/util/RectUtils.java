/*
 * Geometry helpers for android.graphics.Rect: some edit a rectangle in place, others build new
 * ones. The main path is mergeRects, which shrinks a list by joining rectangles that share two
 * edges and overlap along the other axis. It first joins those with equal left and right edges,
 * then those with equal top and bottom edges. The private comparators sort each group, and
 * CharClasses.overlaps decides which neighbours join.
 */
package com.jalvibex.library.util;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RectUtils {
    /**
     * Orders by top edge through CharClasses.compare, to sort each equal-left-and-right group
     * before scanning.
     */
    private final static Comparator<Rect> TOP_COMPARATOR = new Comparator<Rect>() {
        @Override
        public int compare(Rect o1, Rect o2) {
            return compareByTop(o1, o2);
        }

        public int compareByTop(Rect r1, Rect r2) {
            return CharClasses.compare(r1.top, r2.top);
        }
    };

    /**
     * The same ordering by left edge, for the groups in mergeByColumns.
     */
    private final static Comparator<Rect> LEFT_COMPARATOR = new Comparator<Rect>() {
        @Override
        public int compare(Rect o1, Rect o2) {
            return compareByLeft(o1, o2);
        }

        public int compareByLeft(Rect r1, Rect r2) {
            return CharClasses.compare(r1.left, r2.left);
        }
    };

    /**
     * Raises each edge to at least the given value: with 0, the rect (-5, 3, 10, -2) becomes (0,
     * 3, 10, 0).
     */
    public static void clampMin(Rect rect, int minHorizontal) {
        rect.top = Math.max(minHorizontal, rect.top);
        rect.bottom = Math.max(minHorizontal, rect.bottom);
        rect.left = Math.max(minHorizontal, rect.left);
        rect.right = Math.max(minHorizontal, rect.right);
    }

    /**
     * The list must be non-empty. The first rect is copied, so no input is changed: (0, 0, 10, 10)
     * and (5, -2, 20, 8) give (0, -2, 20, 10).
     */
    public static Rect union(List<Rect> rect) {
        Rect union = new Rect(rect.get(0));
        for (int i = 1; i < rect.size(); ++i) {
            Rect r = rect.get(i);
            union.left = Math.min(r.left, union.left);
            union.top = Math.min(r.top, union.top);
            union.right = Math.max(r.right, union.right);
            union.bottom = Math.max(r.bottom, union.bottom);
        }
        return union;
    }

    public static void copyRect(Rect src, Rect dst) {
        dst.left = src.left;
        dst.right = src.right;
        dst.top = src.top;
        dst.bottom = src.bottom;
    }

    public static boolean isDegenerate(Rect boundingRect) {
        return boundingRect.top == boundingRect.bottom || boundingRect.left == boundingRect.right;
    }

    /**
     * True when the rect intersects the display area from 0 up to widthPixels and heightPixels; a
     * rect whose right edge is exactly 0 counts as off screen.
     */
    public static boolean isOnScreen(DisplayMetrics displayMetrics, Rect rect) {
        return rect.right > 0 && rect.bottom > 0 && rect.left < displayMetrics.widthPixels && rect.top < displayMetrics.heightPixels;
    }

    public static boolean isPoint(Rect boundingRect) {
        return boundingRect.left == boundingRect.right &&  boundingRect.top == boundingRect.bottom;
    }

    /**
     * A list of zero or one element is returned as the same list object. If the first pass leaves
     * one rect, the second pass is skipped.
     */
    public static List<Rect> mergeRects(List<Rect> rects) {
        if (rects.size() <= 1) {
            return rects;
        }

        List<Rect> combinedRowsRects = mergeByRows(rects);
        if (combinedRowsRects.size() == 1) {
            return combinedRowsRects;
        }

        List<Rect> combinedColumnsRects = mergeByColumns(combinedRowsRects);
        return combinedColumnsRects;
    }

    /**
     * Groups rects by their (left, right) key and keeps single-member groups as they are. It scans
     * each larger group in top order and joins runs where each rect overlaps the one before it.
     * With spans 0-10, 5-20 and 30-40, if only the first two overlap, the output is one rect
     * spanning 0-20 plus the third unchanged.
     */
    private static List<Rect> mergeByRows(List<Rect> rects) {
        // group rectangles with the same left and right edges
        SparseArray<List<Rect>> verticalArrays = new SparseArray<List<Rect>>();
        List<Rect> horizontalRects = new ArrayList<Rect>();

        for (Rect rect : rects) {
            int key = combineKey(rect.left, rect.right);
            List<Rect> rectList = verticalArrays.get(key);

            if (rectList == null) {
                rectList = new ArrayList<Rect>();
                verticalArrays.put(key, rectList);
            }

            rectList.add(rect);
        }

        // SparseArray iterates in ascending key order, so the output order follows the combined
        // keys, not the input order.
        for (int i = 0; i < verticalArrays.size(); ++i) {
            List<Rect> rectList = verticalArrays.valueAt(i);
            if (rectList.size() == 1) {
                horizontalRects.add(rectList.get(0));
                continue;
            }

            Collections.sort(rectList, TOP_COMPARATOR);

            int mergeBegin = 0;
            int mergeEnd = 0;
            // Running bottom of the current run; the maximum is kept because a rect later in the
            // run may end above one before it.
            int bottom = rectList.get(0).bottom;

            for (int j = 1; j < rectList.size(); ++j) {
                Rect prev = rectList.get(j - 1);
                Rect next = rectList.get(j);

                if (CharClasses.overlaps(next.top, next.bottom, prev.top, prev.bottom)) {
                    bottom = Math.max(bottom, next.bottom);
                    ++mergeEnd;
                } else {
                    // A gap closes the run. Several members become one rect from the run's first
                    // top to the running bottom, and a single member is emitted unchanged.
                    if (mergeBegin != mergeEnd) {
                        Rect merged = new Rect(next.left, rectList.get(mergeBegin).top, next.right, bottom);

                        horizontalRects.add(merged);
                    } else {
                        horizontalRects.add(prev);
                    }

                    bottom = next.bottom;
                    mergeBegin = mergeEnd = j;
                }
            }

            // Flushes the last run, which the loop never closes.
            if (mergeBegin != mergeEnd) {
                Rect merged = new Rect(rectList.get(0).left, rectList.get(mergeBegin).top, rectList.get(0).right, bottom);
                horizontalRects.add(merged);
            } else {
                horizontalRects.add(rectList.get(rectList.size() - 1));
            }
        }

        return horizontalRects;
    }

    /**
     * Mirrors mergeByRows with the axes swapped: it groups by (top, bottom), sorts by left and
     * extends a running right edge.
     */
    private static List<Rect> mergeByColumns(List<Rect> rects) {
        // group rectangles with the same top and bottom edges
        SparseArray<List<Rect>> horizontalArrays = new SparseArray<List<Rect>>();
        List<Rect> verticalRects = new ArrayList<Rect>();

        for (Rect rect : rects) {
            int key = combineKey(rect.top, rect.bottom);
            List<Rect> rectList = horizontalArrays.get(key);

            if (rectList == null) {
                rectList = new ArrayList<Rect>();
                horizontalArrays.put(key, rectList);
            }

            rectList.add(rect);
        }

        for (int i = 0; i < horizontalArrays.size(); ++i) {
            List<Rect> rectList = horizontalArrays.valueAt(i);
            if (rectList.size() == 1) {
                verticalRects.add(rectList.get(0));
                continue;
            }

            Collections.sort(rectList, LEFT_COMPARATOR);

            int mergeBegin = 0;
            int mergeEnd = 0;
            int right = rectList.get(0).right;

            for (int j = 1; j < rectList.size(); ++j) {
                Rect prev = rectList.get(j - 1);
                Rect next = rectList.get(j);

                if (CharClasses.overlaps(next.left, next.right, prev.left, prev.right)) {
                    right = Math.max(right, next.right);
                    ++mergeEnd;
                } else {
                    if (mergeBegin != mergeEnd) {
                        Rect merged = new Rect(rectList.get(mergeBegin).left, next.top, right, next.bottom);

                        verticalRects.add(merged);
                    } else {
                        verticalRects.add(prev);
                    }

                    right = next.right;
                    mergeBegin = mergeEnd = j;
                }
            }

            if (mergeBegin != mergeEnd) {
                Rect merged = new Rect(rectList.get(mergeBegin).left, rectList.get(0).top, right, rectList.get(0).bottom);
                verticalRects.add(merged);
            } else {
                verticalRects.add(rectList.get(rectList.size() - 1));
            }
        }

        return verticalRects;
    }

    /**
     * Packs two edges into one SparseArray key as first + second * 100000: left 10 and right 200
     * give 20000010.
     */
    private static int combineKey(int first, int second) {
        return first + second * 100 * 1000;
    }
}
