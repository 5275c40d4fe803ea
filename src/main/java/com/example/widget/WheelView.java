package com.example.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.pelberix.cex.telenor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel: shows the adapter's items around the current one, which sits in the
 * highlighted middle row. Dragging moves one item per item height; a fling moves further.
 */
public class WheelView extends View {
    // Rows shown: the current one and two on each side.
    private static final int VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
    // Fling speed (px/s) per extra item.
    private static final int FLING_PX_PER_ITEM = 1500;

    private NumericWheelAdapter adapter;
    private int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    private Drawable centerDrawable;
    // Reused to draw every item.
    private View itemView;

    // Drag state: the finger's last y and the part of a row dragged so far.
    private float lastY;
    private float dragOffset;
    private VelocityTracker velocityTracker;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        centerDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        // The current index is kept as it is; callers clamp it after a swap.
        adapter = viewAdapter;
        itemView = null;
        dragOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Sets the current item and tells the changing listeners, only if the index changes.
     * The change is shown at once; animated is accepted for callers that ask for it.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count > 0) {
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        dragOffset = 0;
        invalidate();
        notifyChangingListeners(old, currentItem);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int getItemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (h > 0) {
            return Math.max(1, h / VISIBLE_ITEMS);
        }
        return defaultItemHeight();
    }

    private int defaultItemHeight() {
        return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight()
                + 4 * defaultItemHeight(), widthMeasureSpec);
        int height = resolveSize(VISIBLE_ITEMS * defaultItemHeight() + getPaddingTop()
                + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int width = right - left;
        int centerTop = getPaddingTop() + (VISIBLE_ITEMS / 2) * itemHeight;

        if (centerDrawable != null) {
            centerDrawable.setBounds(left, centerTop, right, centerTop + itemHeight);
            centerDrawable.draw(canvas);
        }

        int count = getItemsCount();
        if (count == 0 || width <= 0) {
            return;
        }
        int current = Math.max(0, Math.min(count - 1, currentItem));
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = current - half; i <= current + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            int top = centerTop + (i - current) * itemHeight + (int) dragOffset;
            if (top + itemHeight < 0 || top > getHeight()) {
                continue;
            }
            itemView = adapter.getItem(i, itemView, null);
            itemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            itemView.layout(0, 0, width, itemHeight);

            // Items away from the middle fade out.
            int distance = Math.abs(i - current);
            int alpha = distance == 0 ? 255 : Math.max(60, 255 - distance * 80);
            int save = canvas.saveLayerAlpha(left, top, right, top + itemHeight, alpha);
            canvas.translate(left, top);
            itemView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int itemHeight = getItemHeight();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            lastY = event.getY();
            dragOffset = 0;
            return true;

        case MotionEvent.ACTION_MOVE:
            dragOffset += event.getY() - lastY;
            lastY = event.getY();
            // Each full row dragged down shows the previous item, each row up the next one.
            while (dragOffset >= itemHeight && currentItem > 0) {
                dragOffset -= itemHeight;
                moveBy(-1);
            }
            while (dragOffset <= -itemHeight && currentItem < getItemsCount() - 1) {
                dragOffset += itemHeight;
                moveBy(1);
            }
            // No dragging past the first or last item.
            if (currentItem == 0 && dragOffset > 0
                    || currentItem == getItemsCount() - 1 && dragOffset < 0) {
                dragOffset = 0;
            }
            invalidate();
            return true;

        case MotionEvent.ACTION_UP:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getYVelocity();
            // A half row or more snaps to the next item; a fling adds items by its speed.
            int steps = Math.round(-dragOffset / itemHeight);
            steps -= (int) (velocity / FLING_PX_PER_ITEM);
            dragOffset = 0;
            if (steps != 0) {
                moveBy(steps);
            }
            releaseTracker();
            invalidate();
            return true;

        case MotionEvent.ACTION_CANCEL:
            dragOffset = 0;
            releaseTracker();
            invalidate();
            return true;
        }
        return true;
    }

    private void moveBy(int steps) {
        float offset = dragOffset;
        setCurrentItem(currentItem + steps);
        // setCurrentItem resets the offset; a drag keeps its remainder.
        dragOffset = offset;
    }

    private void releaseTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
