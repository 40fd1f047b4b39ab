/*
 * A WebView that takes part in nested scrolling as a child. On each touch gesture it first offers
 * the vertical drag to a nested-scrolling parent and then passes it the leftover. It then feeds
 * the WebView a copied event shifted by how far the parent moved this view. The
 * NestedScrollingChildHelper holds the link to the parent and does the dispatching, and every
 * NestedScrollingChild method here forwards to it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

  private int lastTouchY;
  /**
   * Output arrays that are reused and filled by the helper on each dispatch; index 1 holds the
   * vertical value.
   */
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];
  /**
   * Total vertical shift applied to this view during the current gesture; it is reset on
   * ACTION_DOWN and added to each copied event's location.
   */
  private int nestedOffsetY;
  private NestedScrollingChildHelper nestedScrollHelper;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The helper must exist before the next call, since that override delegates to it.
    this.nestedScrollHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Works on a copy so the caller's event keeps its coordinates; the copy is recycled after the
    // WebView has handled it.
    MotionEvent trackedEvent = MotionEvent.obtain(event);

    int action = event.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      nestedOffsetY = 0;
    }

    int eventY = (int) trackedEvent.getY();
    trackedEvent.offsetLocation(0, nestedOffsetY);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastTouchY = eventY;
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up. For a move from y 500 to 480, deltaY is 20; if the
        // parent consumes 8 of it in pre-scroll, 12 is left to report as unconsumed.
        int deltaY = lastTouchY - eventY;

        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          deltaY -= scrollConsumed[1];
          trackedEvent.offsetLocation(0, -scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }

        lastTouchY = eventY - scrollOffset[1];

        if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
          lastTouchY -= scrollOffset[1];
          trackedEvent.offsetLocation(0, scrollOffset[1]);
          nestedOffsetY += scrollOffset[1];
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        stopNestedScroll();
        break;
    }

    boolean result = super.onTouchEvent(trackedEvent);
    trackedEvent.recycle();

    return result;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return nestedScrollHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return nestedScrollHelper.startNestedScroll(axes);
  }

  @Override
  public void stopNestedScroll() {
    nestedScrollHelper.stopNestedScroll();
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return nestedScrollHelper.hasNestedScrollingParent();
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
      int dyUnconsumed,
      int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
        offsetInWindow);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
      int[] offsetInWindow) {
    return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
  }
}
