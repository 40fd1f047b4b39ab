/*
 * Freehand drawing view. Touches come from the view itself, or from a container ViewGroup's
 * listener when one is set. Down starts a stroke, moves past a tolerance add smoothed segments,
 * and up commits the stroke to an offscreen bitmap and to the list of ColoredPath. mCurrentPath,
 * used for display, and mCurrentPathData, used for storage, are built in step. draw() paints the
 * bitmap and then the stroke in progress. Each size change makes a new bitmap and redraws every
 * stored path into it.
 */
package com.jalvibex.library.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.gui.PaintState;
import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    public DrawingView(Context context) {
        super(context);

        initPaints();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    @TargetApi(21)
    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPaints();
    }

    public interface OnPathChangedListener {
        public void onPathChanged();
    }

    /**
     * 6 dips, e.g. 12 px at density 2.
     */
    public static int getDefaultStrokeWidth(Context context) {
        return ViewUtils.dipsToPixels(context, STROKE_WIDTH_DIPS);
    }

    public static Paint createPaint(Context context) {
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        // Opaque red until setPaintColor changes it.
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getDefaultStrokeWidth(context));

        return paint;
    }

    /**
     * Called from every constructor, so each instance has its paints, an empty stroke and a pixel
     * tolerance.
     */
    private void initPaints() {
        strokePaint = createPaint(getContext());

        mCurrentPathData = new PathData();
        mCurrentPath = new Path();

        bitmapPaint = new Paint();
        bitmapPaint.setColor(0xFF00FF00);

        // 2 dips, e.g. 6 px at density 3; smaller moves do not extend a stroke.
        tolerance = ViewUtils.dipsToPixels(getContext(), TOUCH_TOLERANCE_DIPS);
    }

    /**
     * While a container is set, touches come from its listener and onTouchEvent defers to View.
     * The old container's listener is removed first. The offset is computed now if the view is
     * already laid out, and otherwise in onSizeChanged.
     */
    public void setTouchContainer(ViewGroup touchContainer) {
        if (touchContainer == mTouchContainer) {
            return;
        }

        if (mTouchContainer != null) {
            mTouchContainer.setOnTouchListener(null);
        }

        mTouchContainer = touchContainer;

        if (mTouchContainer == null) {
            return;
        }

        mTouchContainer.setOnTouchListener(touchListener);

        if (ViewUtils.isLaidOutSafe(this, true))
        {
            computeOffset();
        }
    }

    public void setPaintColor(int color) {
        strokePaint.setColor(color);
    }
    public void setListener(OnPathChangedListener listener) { this.listener = listener; }

    /**
     * Returns the list itself, so changes made by callers affect what clear and redraws use.
     */
    public ArrayList<ColoredPath> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<ColoredPath> paths) {
        // Null becomes an empty list. Without a bitmap yet, redrawing waits until onSizeChanged
        // creates one.
        this.paths = paths != null ? paths : new ArrayList<ColoredPath>();

        if (bitmapCanvas != null && strokePaint != null) {
            redrawPaths(this.paths);
        } else {
            pendingRedraw = true;
        }
    }

    /**
     * Empties the stroke list and erases the bitmap; the listener is not called.
     */
    public void clear() {
        paths.clear();

        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
            Logger.logWarning(logTag, "clear(): mCanvas is null");
        }

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The bitmap holds committed strokes; the stroke in progress is drawn over it on each
        // frame.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        ViewUtils.drawPath(mCurrentPath, mCurrentPathData.points, canvas, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a container attached, drawing input arrives through touchListener instead.
        if (mTouchContainer != null) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();

        dispatchAction(event.getActionMasked(), x, y);

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // createBitmap rejects a zero dimension. Each size change allocates a fresh, empty bitmap,
        // and the strokes are redrawn into it.
        if (w > 0 && h > 0)
        {
            // Refreshes the container offset for a container that was set before layout.
            computeOffset();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

            redrawPaths(paths);
            pendingRedraw = false;
        }
    }


    private void dispatchAction(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                break;

            // A cancel discards the stroke in progress without committing it.
            case MotionEvent.ACTION_CANCEL:
                mCurrentPath.reset();
                mCurrentPathData = new PathData();
                invalidate();
                break;

            default:
                break;
        }
    }

    /**
     * Sums the left and top of this view and of each ancestor below the container, giving this
     * view's origin in container coordinates. For example, left 10 inside a parent at left 30
     * inside the container gives x = 40. The walk stops early if a parent is not a View.
     */
    private void computeOffset() {
        if (mTouchContainer == null) {
            return;
        }

        mOrigin.set(0, 0);

        View view = this;
        while(view != mTouchContainer) {
            mOrigin.x += view.getLeft();
            mOrigin.y += view.getTop();

            if (view.getParent() instanceof View) {
                view = (View) view.getParent();
            } else {
                break;
            }
        }
    }

    private void startStroke(float x, float y) {
        mCurrentPath.moveTo(x, y);
        mCurrentPathData.points.add(new PointF(x, y));
        // The view size is stored with the points so PathData can rescale the stroke later.
        mCurrentPathData.setSize(getWidth(), getHeight());

        mX = x;
        mY = y;
    }

    /**
     * Moves smaller than the tolerance on both axes are ignored and keep the old anchor. Larger
     * moves curve toward the midpoint and store that midpoint. With tolerance 6, going from
     * (100,100) to (110,104) adds quadTo(100,100,105,102) and stores (105,102), and the anchor
     * becomes (110,104).
     */
    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= tolerance || dy >= tolerance) {
            float midX = (mX + x) / 2.0f;
            float midY = (mY + y) / 2.0f;

            mCurrentPath.quadTo(mX, mY, midX, midY);
            mCurrentPathData.points.add(new PointF(midX, midY));
            mX = x;
            mY = y;
        }
    }

    /**
     * Ends the path at the last raw point and stores it unless it equals the last stored point. A
     * tap therefore keeps one point and is drawn as a dot.
     */
    private void finishStroke() {
        mCurrentPath.lineTo(mX, mY);
        if (mCurrentPathData.points.size() == 0) {
            mCurrentPathData.points.add(new PointF(mX, mY));
        } else {
            PointF lastPoint = mCurrentPathData.points.get(mCurrentPathData.points.size() - 1);
            if (lastPoint.x != mX || lastPoint.y != mY) {
                mCurrentPathData.points.add(new PointF(mX, mY));
            }
        }

        // commit the path to our offscreen
        ViewUtils.drawPath(mCurrentPath, mCurrentPathData.points, bitmapCanvas, strokePaint);

        // The color is captured at commit, so a later setPaintColor does not recolor this stroke.
        final int pathColor = strokePaint.getColor();
        ColoredPath path = new ColoredPath(mCurrentPathData, pathColor);
        paths.add(path);
        if (listener != null) {
            listener.onPathChanged();
        }

        // kill this so we don't double draw
        mCurrentPath.reset();
        // A new PathData is made rather than clearing the old one, because the committed
        // ColoredPath still refers to it.
        mCurrentPathData = new PathData();
    }

    /**
     * Container coordinates are checked against the view's bounds and then shifted into view
     * coordinates. touchStarted records whether a stroke is in progress across events.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float currentX = event.getX();
            float currentY = event.getY();

            int action = event.getActionMasked();
            boolean move = action == MotionEvent.ACTION_MOVE;

            // Leaving the view area, or lifting or cancelling outside it, ends the stroke.
            if (!isInsideContainer(currentX, currentY)) {
                // A move, up or cancel outside the bounds commits any stroke in progress; a down
                // outside is ignored.
                handleTouchUp(move || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_CANCEL);

                return true;
            }

            currentX -= mOrigin.x;
            currentY -= mOrigin.y;

            // A finger that goes down outside and drags in starts a stroke at its first inside
            // move.
            if (!touchStarted && move) {
                startStroke(currentX, currentY);
                invalidate();
            } else if (touchStarted || action == MotionEvent.ACTION_DOWN) {
                dispatchAction(action, currentX, currentY);
            }

            // Cleared by up or cancel and set by any other action inside the bounds.
            touchStarted = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
            return true;
        }
    };

    private boolean isInsideContainer(float x, float y) {
        // Bounds are half-open, so x = mOrigin.x + getWidth() is outside.
        return x >= mOrigin.x &&
                x < mOrigin.x + getWidth() &&
                y >= mOrigin.y &&
                y < mOrigin.y + getHeight();
    }

    private void handleTouchUp(boolean move) {
        boolean hadPressEvent = move;

        if (hadPressEvent) {
            // A stroke is committed only if one is in progress and its path has segments.
            if (touchStarted && !mCurrentPath.isEmpty()) {
                finishStroke();
                invalidate();
            }

            touchStarted = false;
        }
    }

    private void redrawPaths(List<ColoredPath> paths) {
        // Per-path colors overwrite strokePaint, so its state is saved here and restored
        // afterward.
        PaintState oldPaintState = new PaintState(strokePaint);

        bitmapCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        for (ColoredPath path : paths) {
            strokePaint.setColor(path.color);
            // Paths are drawn at their stored coordinates through toPath, with no scaling to the
            // current size.
            ViewUtils.drawPath(path.pathData.toPath(), path.pathData.points, bitmapCanvas, strokePaint);
        }

        oldPaintState.restore();
    }

    private float tolerance;

    private final Point mOrigin = new Point();

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint strokePaint;

    private PathData mCurrentPathData;
    private Path mCurrentPath;

    private float mX, mY;

    private Paint bitmapPaint;
    private ViewGroup mTouchContainer;
    private boolean touchStarted;
    private boolean pendingRedraw;

    private ArrayList<ColoredPath> paths = new ArrayList<ColoredPath>();
    private OnPathChangedListener listener;

    private final static float STROKE_WIDTH_DIPS = 6.0f;
    private final static float TOUCH_TOLERANCE_DIPS = 2.0f;

    private final static String logTag = DrawingView.class.getSimpleName();
}
