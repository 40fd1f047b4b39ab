/*
 * Keeps the host's secure regions under the object's lock: screen rectangles, views held weakly,
 * and view ids that are resolved per activity. mask() blacks these regions out in captured frames.
 * Ids become views when addSecureViews or onActivityStarted sees an activity that contains them.
 * Ajax reports from web views are forwarded to the NetworkEventRecorder, and the latest focus and
 * views reports are kept.
 */
package com.jalvibex.library.Checks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.network.ajax.AjaxNetworkEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps what the host marked as secure (screen rectangles, views, web views, views by id), masks
 * them in captured frames, and keeps the latest web view reports.
 */
public class EventTracker {
    private final JalvibexState state;
    /**
     * Holds copies of the caller's rectangles, so a later change to the caller's Rect does not
     * move the mask.
     */
    private final ArrayList<Rect> secureRectangles = new ArrayList<>();
    /**
     * Weak references let a registered view still be collected; cleared entries are pruned by
     * indexOf.
     */
    private final List<WeakReference<View>> secureViews = new ArrayList<>();
    /**
     * Ids with no duplicates; each one is looked up again in every started activity.
     */
    private final List<Integer> secureViewIds = new ArrayList<>();
    /**
     * Only the latest report is kept; each new one replaces the previous.
     */
    private volatile String webViewFocusInfo;
    private volatile String webViewViewsInfo;

    public EventTracker(JalvibexState state) {
        this.state = state;
    }

    public synchronized void addSecureRectangle(Rect rect) {
        secureRectangles.add(new Rect(rect));
    }

    public synchronized void removeSecureRectangle(Rect rect) {
        // Removes by equality, so any Rect with the same edges works, and only the first match is
        // removed.
        secureRectangles.remove(rect);
    }

    public synchronized void removeAllSecureRectangles() {
        secureRectangles.clear();
    }

    public synchronized ArrayList<Rect> getAllSecureRectangles() {
        // Returns a copy so callers can iterate it without holding the lock.
        return new ArrayList<>(secureRectangles);
    }

    public synchronized void addSecureView(View view, boolean isWebView) {
        // Null views and views already registered are ignored, so each view appears at most once.
        if (view != null && indexOf(view) < 0) {
            secureViews.add(new WeakReference<>(view));
        }
    }

    public synchronized void removeSecureView(View view) {
        int index = indexOf(view);
        if (index >= 0) {
            secureViews.remove(index);
        }
    }

    public synchronized void addSecureViews(int id, Activity activity) {
        if (!secureViewIds.contains(id)) {
            secureViewIds.add(id);
        }
        if (activity != null) {
            // Resolves every registered id in this activity right away, not only the new one.
            onActivityStarted(activity);
        }
    }

    public void addSecureWebView(WebView webView) {
        addSecureView(webView, true);
    }

    /**
     * Views registered by id become secure views once their activity is shown.
     */
    public synchronized void onActivityStarted(Activity activity) {
        for (Integer id : secureViewIds) {
            View view = activity.findViewById(id);
            if (view != null) {
                // addSecureView skips views already present, so repeated starts of one activity
                // add nothing.
                addSecureView(view, false);
            }
        }
    }

    /**
     * Paints the secure rectangles and the secure views that root shows black on a frame of root.
     */
    public synchronized void mask(View root, Bitmap frame) {
        ArrayList<Rect> rects = new ArrayList<>(secureRectangles);
        for (WeakReference<View> ref : secureViews) {
            View view = ref.get();
            Rect rect = new Rect();
            // Only views in the same window as root that have some visible part are masked;
            // getGlobalVisibleRect gives their screen rectangle.
            if (view != null && view.getRootView() == root && view.getGlobalVisibleRect(rect)) {
                rects.add(rect);
            }
        }
        for (Rect rect : rects) {
            // Clipping to the frame keeps setPixels inside the bitmap. For example, the rect
            // (-10,20,50,60) on a 100x100 frame masks (0,20,50,60), which is 50x40 pixels.
            Rect area = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            if (area.intersect(rect)) {
                int[] black = new int[area.width() * area.height()];
                Arrays.fill(black, Color.BLACK);
                frame.setPixels(black, 0, area.width(), area.left, area.top, area.width(), area.height());
            }
        }
    }

    public void onAjaxNetworkEvent(String json) {
        // Reports that fromJsonString does not turn into an event are dropped.
        AjaxNetworkEvent event = AjaxNetworkEvent.fromJsonString(json);
        if (event != null) {
            NetworkEventRecorder.getInstance().recordAjaxEvent(event);
        }
    }

    public void onFocusChanged(String webViewCoordinatesInfo) {
        webViewFocusInfo = webViewCoordinatesInfo;
    }

    public void onViewsUpdated(String viewsUpdateInfo) {
        webViewViewsInfo = viewsUpdateInfo;
    }

    private int indexOf(View view) {
        // Collected views are pruned first, so the returned index points into the pruned list and
        // removeSecureView removes the right entry.
        Iterator<WeakReference<View>> it = secureViews.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        for (int i = 0; i < secureViews.size(); i++) {
            if (secureViews.get(i).get() == view) {
                return i;
            }
        }
        return -1;
    }
}
