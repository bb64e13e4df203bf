package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the swipe library's {@code SwipeLayout} (com.daimajia.swipe, not served here),
 * with the members the repo's own com.daimajia.swipe code and ReceiptListFragment call; the
 * on-layout listeners ({@code mOnLayoutListeners}) are a public field, which the item manager
 * fills itself.
 * A FrameLayout whose last child is the surface and whose other children are bottom views.
 * {@code addDrag(DragEdge, View)} makes a child the bottom view of the left or right edge; it lies
 * at that edge under the surface. Dragging the surface sideways (or {@code open}) slides it
 * off that edge by the bottom view's width and shows the bottom view; released past half way it
 * opens, else it closes. The swipe listeners hear start-open, open and close. After each layout
 * the on-layout listeners are called (the item manager restores each row's state there). Inside
 * an AdapterView a tap or long press on a closed row is passed on as the list's item click or
 * item long click, as the library does.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left, Right
    }

    public enum Status {
        Middle, Open, Close
    }

    /** Told after each layout of the swipe layout. */
    public interface OnLayout {
        void onLayout(SwipeLayout layout);
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final long ANIMATION_DURATION = 200;

    /** The on-layout listeners; null until a user makes the list. */
    public List<OnLayout> mOnLayoutListeners;

    private final Map<DragEdge, View> dragEdges = new LinkedHashMap<DragEdge, View>();
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final int touchSlop;

    private DragEdge currentEdge;
    private boolean opened;
    private float offset;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean startOpenSent;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        swipeListeners.remove(listener);
    }

    /** The child becomes the bottom view shown when the surface leaves this edge. */
    public void addDrag(DragEdge edge, View child) {
        if (child.getParent() == null) {
            addView(child, 0);
        }
        dragEdges.put(edge, child);
        requestLayout();
    }

    /** The edges and their bottom views; changes to the map take effect at once. */
    public Map<DragEdge, View> getDragEdgeMap() {
        return dragEdges;
    }

    public Status getOpenStatus() {
        float open = openOffset(currentEdge);
        if (offset == 0 || open == 0) {
            return Status.Close;
        }
        return offset == open ? Status.Open : Status.Middle;
    }

    /** Opens on the current edge, or the first one added. */
    public void open(boolean smooth, boolean notify) {
        if (currentEdge == null || !dragEdges.containsKey(currentEdge)) {
            currentEdge = dragEdges.isEmpty() ? null : dragEdges.keySet().iterator().next();
        }
        if (currentEdge == null) {
            return;
        }
        Status status = getOpenStatus();
        opened = true;
        moveTo(openOffset(currentEdge), smooth);
        if (notify) {
            if (status == Status.Close) {
                for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                    listener.onStartOpen(this);
                }
            }
            if (status != Status.Open) {
                for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                    listener.onOpen(this);
                }
            }
        }
    }

    public void close(boolean smooth, boolean notify) {
        Status status = getOpenStatus();
        opened = false;
        moveTo(0, smooth);
        if (notify && status != Status.Close) {
            for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                listener.onClose(this);
            }
        }
    }

    /** Animated, with notification. */
    public void close() {
        close(true, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        for (Map.Entry<DragEdge, View> entry : dragEdges.entrySet()) {
            View child = entry.getValue();
            if (child == surface || child.getParent() != this) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int childLeft = entry.getKey() == DragEdge.Left ? getPaddingLeft() : getWidth() - getPaddingRight() - width;
            child.layout(childLeft, child.getTop(), childLeft + width, child.getBottom());
        }
        if (!dragging) {
            offset = opened && currentEdge != null ? openOffset(currentEdge) : 0;
            show(offset, false);
        }
        if (mOnLayoutListeners != null) {
            for (OnLayout listener : new ArrayList<OnLayout>(mOnLayoutListeners)) {
                listener.onLayout(this);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof AdapterView && !hasOnClickListeners()) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAdapterViewItemClick();
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return performAdapterViewItemLongClick();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                if (dragging) {
                    release();
                }
                return wasDragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && checkDragStart(event)) {
                    // The touch is a swipe now, not a tap or long press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    drag(event.getX() - downX);
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return dragging || super.onTouchEvent(event);
        }
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffset = offset;
        dragging = false;
        startOpenSent = false;
    }

    /** True once the touch has moved sideways past the slop towards an edge that can open. */
    private boolean checkDragStart(MotionEvent event) {
        if (dragging) {
            return true;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && (startOffset != 0 || dragEdges.containsKey(dx > 0 ? DragEdge.Left : DragEdge.Right))) {
            dragging = true;
            downX = event.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private void drag(float dx) {
        float target = startOffset + dx;
        float min;
        float max;
        if (startOffset > 0) {
            min = 0;
            max = openOffset(DragEdge.Left);
        } else if (startOffset < 0) {
            min = openOffset(DragEdge.Right);
            max = 0;
        } else {
            min = openOffset(DragEdge.Right);
            max = openOffset(DragEdge.Left);
        }
        target = Math.max(min, Math.min(max, target));
        if (target != 0) {
            DragEdge edge = target > 0 ? DragEdge.Left : DragEdge.Right;
            if (offset == 0) {
                currentEdge = edge;
                startOpenSent = true;
                for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                    listener.onStartOpen(this);
                }
            }
        }
        show(target, false);
    }

    /** Opens or closes after a drag, telling the listeners what changed since the touch began. */
    private void release() {
        dragging = false;
        float open = openOffset(currentEdge);
        boolean wasOpen = startOffset != 0 && startOffset == open;
        opened = open != 0 && offset != 0 && Math.abs(offset) >= Math.abs(open) / 2;
        moveTo(opened ? open : 0, true);
        if (opened && !wasOpen) {
            for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                listener.onOpen(this);
            }
        } else if (!opened && (startOffset != 0 || startOpenSent)) {
            for (SwipeListener listener : new ArrayList<SwipeListener>(swipeListeners)) {
                listener.onClose(this);
            }
        }
    }

    private void moveTo(float target, boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            offset = 0;
            return;
        }
        show(target, smooth);
    }

    /** Slides the surface to the offset and shows only the bottom view it uncovers. */
    private void show(float target, boolean smooth) {
        offset = target;
        final View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        final View uncovered = target != 0 && currentEdge != null ? dragEdges.get(currentEdge) : null;
        if (uncovered != null) {
            uncovered.setVisibility(VISIBLE);
        }
        surface.animate().cancel();
        if (smooth && surface.getTranslationX() != target) {
            surface.animate().translationX(target).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    hideBottomViews(surface, uncovered);
                }
            });
        } else {
            surface.setTranslationX(target);
            hideBottomViews(surface, uncovered);
        }
    }

    private void hideBottomViews(View surface, View uncovered) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != surface && child != uncovered && child.getVisibility() == VISIBLE) {
                child.setVisibility(INVISIBLE);
            }
        }
    }

    /** The surface offset at which the edge is fully open: + for Left, - for Right, 0 if none. */
    private float openOffset(DragEdge edge) {
        View child = edge != null ? dragEdges.get(edge) : null;
        if (child == null || child == getSurfaceView()) {
            return 0;
        }
        int width = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
        return edge == DragEdge.Left ? width : -width;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private void performAdapterViewItemClick() {
        if (getOpenStatus() != Status.Close || !(getParent() instanceof AdapterView)) {
            return;
        }
        AdapterView<?> view = (AdapterView<?>) getParent();
        int position = view.getPositionForView(this);
        if (position != AdapterView.INVALID_POSITION) {
            view.performItemClick(this, position, view.getItemIdAtPosition(position));
        }
    }

    private boolean performAdapterViewItemLongClick() {
        if (getOpenStatus() != Status.Close || !(getParent() instanceof AdapterView)) {
            return false;
        }
        AdapterView<?> view = (AdapterView<?>) getParent();
        int position = view.getPositionForView(this);
        AdapterView.OnItemLongClickListener listener = view.getOnItemLongClickListener();
        return position != AdapterView.INVALID_POSITION && listener != null
                && listener.onItemLongClick(view, this, position, view.getItemIdAtPosition(position));
    }
}
