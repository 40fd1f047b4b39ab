/*
 * Static view helpers: API-level-gated calls, dip conversion, null-tolerant text access, an
 * activity liveness check, and a keyboard-visibility heuristic. hasAppWindowFocus reads the root
 * views held by the window manager through reflection. After the first reflection failure it stops
 * trying. getContext and getDecorViewWinFrame read hidden fields through ViewWindowReflector,
 * which caches the reflected fields. The drawPath overloads draw a one-point stroke as a point
 * rather than through a Path.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.events.window.WindowManagerReflection;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.ReflectionUtils;
import com.jalvibex.library.view.PathData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewUtils {
    public static final int X_LOCATION_INDEX = 0;
    public static final int Y_LOCATION_INDEX = 1;

    private static final String sLogTag = ViewUtils.class.getSimpleName();
    /**
     * Set once a reflection failure is seen; from then on hasAppWindowFocus skips reflection.
     * Volatile so the change is seen by every thread.
     */
    private static volatile boolean mReflectionFailed = false;

    public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) { }
    };

    public static void setImageViewAlpha(ImageView imageView, int alpha) {
        // setImageAlpha exists only from API 16; older releases use ImageView.setAlpha(int).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    public static int dipsToPixels(Context context, float dips) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds half up, e.g. 6 dips at density 2.625 gives 15.75 + 0.5 = 16.25, truncated to 16
        // px.
        return (int)(dips * density + 0.5f);
    }

    public static void setText(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public static String getText(TextView textView) {
        if (textView != null && textView.getText() != null)
        {
            return textView.getText().toString();
        }

        return null;
    }

    public static boolean canBeUsed(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (activity.isFinishing()) {
            return false;
        }

        // isDestroyed exists only from API 17, so older releases rely on the isFinishing check
        // alone.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static boolean isSoftKeyboardShown(final DisplayMetrics metrics, final Rect drawingRect) {
        // The keyboard counts as shown when the visible frame is more than 10% shorter than the
        // screen: 1920 - 1100 = 820 > 192 is true, while 1920 - 1800 = 120 is false.
        return metrics.heightPixels - drawingRect.height() > metrics.heightPixels * 0.1f;
    }

    public static boolean hasAppWindowFocus(Context context) {
        // After reflection has failed once, focus is assumed rather than reported as missing.
        if (mReflectionFailed) {
            return true;
        }

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        try {
            Object globalView = WindowManagerReflection.getGlobalField().get(windowManager);
            if (globalView == null) {
                return false;
            }

            List actualViews = WindowManagerReflection.getViews(globalView);
            if (actualViews == null) {
                return false;
            }

            // Iterating a copy keeps changes the system makes to the live list from disturbing the
            // loop.
            List<?> viewsCopy = new ArrayList<>(actualViews);
            for (int i = 0; i < viewsCopy.size(); ++i) {
                if (viewsCopy.get(i) instanceof View && ((View) viewsCopy.get(i)).hasWindowFocus()) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.logError(sLogTag, "hasAppWindowFocus() method failed", ex);

            // Only reflection failures disable later attempts; other exceptions are logged and
            // give false for this call alone.
            if (ReflectionUtils.isReflectionFailure(ex)) {
                mReflectionFailed = true;
            }
        }

        return false;
    }

    public static void drawPath(Path path, ArrayList<PointF> points, Canvas canvas, Paint paint) {
        // A single recorded point is drawn with drawPoint, so a tap still leaves a mark.
        if (points.size() == 1) {
            canvas.drawPoint(points.get(0).x, points.get(0).y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    public static void drawPath(PathData pathData, int targetWidth, Canvas canvas, Paint paint) {
        // Same point-or-path choice as the overload above, with coordinates scaled by PathData to
        // targetWidth.
        if (pathData.points.size() == 1) {
            PointF point = pathData.pointAt(0, targetWidth);
            canvas.drawPoint(point.x, point.y, paint);
        } else {
            canvas.drawPath(pathData.toPathScaledTo(targetWidth), paint);
        }
    }

    public static boolean isLaidOutSafe(View view, boolean def) {
        // isLaidOut exists only from API 19; before that the caller's default is returned.
        return android.os.Build.VERSION.SDK_INT >= 19 ? view.isLaidOut() : def;
    }

    public static boolean isAttachedToWindowSafe(View view) {
        // Before API 19 the view is assumed attached.
        return android.os.Build.VERSION.SDK_INT >= 19 ? view.isAttachedToWindow() : true;
    }

    /**
     * Only a ColorDrawable can count as solid, and only when its alpha is 255; any other
     * background, including none, returns defaultValue.
     */
    public static boolean hasSolidBackground(final View view, final boolean defaultValue) {
        Drawable background = view.getBackground();
        if (!(background instanceof ColorDrawable)) {
            return defaultValue;
        }

        int alpha = ((ColorDrawable)background).getAlpha();
        return alpha == 255;
    }

    /**
     * Tries the view's context as an Activity, then as a theme wrapper around one, then the
     * context of the Window held in a reflected field. Exceptions are swallowed, and null means
     * none of the three worked.
     */
    public static Context getContext(final View view) {
        if (view.getContext() instanceof Activity) {
            return view.getContext();
        } else if (view.getContext() instanceof ContextThemeWrapper) {
            ContextThemeWrapper themeWrapper = (ContextThemeWrapper)view.getContext();
            if (themeWrapper.getBaseContext() instanceof Activity) {
                return themeWrapper;
            }

        }

        try {
            Field field = ViewWindowReflector.getWindowField(view);
            Object window = field.get(view);
            if (window instanceof Window) {
                return ((Window)window).getContext();
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Reads mWinFrame from a ViewRootImpl parent, which in practice means the view is a window's
     * root. The Rect returned is the object that field holds, not a copy.
     */
    public static Rect getDecorViewWinFrame(final View view) {
        ViewParent parent = view.getParent();
        if (parent == null || !ViewWindowReflector.isViewRootImpl(parent.getClass())) {
            return null;
        }

        try {
            Field field = ViewWindowReflector.getWinFrameField();
            Object winFrame = field.get(parent);
            if (winFrame instanceof Rect) {
                return (Rect)winFrame;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Depth-first, in child order; the root itself is returned if it matches, otherwise the first
     * match found.
     */
    public static <T extends View> T getViewOfType(View rootView, Class<T> viewClass) {
        if (rootView == null) {
            return null;
        }

        if (viewClass.isInstance(rootView)) {
            return (T)rootView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)rootView;
            for (int childIndex = 0; childIndex < viewGroup.getChildCount(); ++childIndex) {
                View child = getViewOfType(viewGroup.getChildAt(childIndex), viewClass);
                if (child != null) {
                    return (T)child;
                }
            }
        }

        return null;
    }

    private ViewUtils() {}

    /**
     * Resolves and caches reflected hidden fields for window lookups. A lookup that throws caches
     * nothing and is retried on the next call.
     */
    public static class ViewWindowReflector {
        static boolean isViewRootImpl(Class<?> viewClass) {
            return "android.view.ViewRootImpl".equals(viewClass.getName());
        }

        public static Field getWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
            String className = view.getClass().getName();
            // The cache is keyed by class name, so each view class is resolved once.
            Field field = fieldCache.get(className);
            if (field != null) {
                return field;
            }

            // DecorView reads its own mWindow field; every other class goes through
            // ReflectionUtils.
            if ("com.android.internal.policy.DecorView".equals(className)) {
                field = getDecorWindowField(view);
            } else {
                field = ReflectionUtils.getWindowField(view);
            }

            fieldCache.put(className, field);
            return field;
        }

        private static Field getDecorWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
            Field field = ReflectionUtils.getField(view.getClass(), "mWindow");
            field.setAccessible(true);
            return field;
        }

        static Class<?> getViewRootImplClass() throws ClassNotFoundException {
            if (viewRootImplClass == null) {
                viewRootImplClass = Class.forName("android.view.ViewRootImpl");
            }

            return viewRootImplClass;
        }

        static Field getWinFrameField() throws ClassNotFoundException, NoSuchFieldException {
            // Resolved on first use and kept for later calls.
            if (winFrameField == null) {
                winFrameField = ReflectionUtils.getField(getViewRootImplClass(), "mWinFrame");
                winFrameField.setAccessible(true);
            }

            return winFrameField;
        }

        private static Class<?> viewRootImplClass;
        private static Field winFrameField;

        private static final HashMap<String, Field> fieldCache = new HashMap<>();
    }
}
