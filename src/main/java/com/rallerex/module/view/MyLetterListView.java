/*
 * Draws 27 index letters stacked in equal rows down the view and turns touches into letter picks.
 * A down or move event maps the finger's y to a row through touchAt, which stores the row in
 * choose, redraws, and calls the listener only when the row differs from the last one. onDraw then
 * paints that row bold in the selector's selected colour, and lifting or cancelling clears the
 * choice.
 */
package com.rallerex.module.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelberix.cex.telenor.R;

/**
 * The A-Z (and '#') index bar beside the country list. While it is touched, the letter under the
 * finger is highlighted and the listener is told each time that letter changes.
 */
public class MyLetterListView extends View {

    /** Told the letter under the finger, once per change. */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * Row order: index i is drawn in row i and reported for row i, so reordering the array changes
     * both.
     */
    private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    /**
     * An empty state set makes the selector pick its item that needs no state; the selected set
     * picks its selected item.
     */
    private static final int[] STATE_NORMAL = new int[0];
    private static final int[] STATE_SELECTED = { android.R.attr.state_selected };

    private OnTouchingLetterChangedListener listener;
    // Index of the touched letter, -1 when none.
    private int choose = -1;
    /**
     * Shared by every letter, so colour and typeface are set again for each one in onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorStateList textColors;

    public MyLetterListView(Context context) {
        super(context);
        init(context);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        textColors = context.getResources().getColorStateList(R.color.renvarel_selector_letterbar_text);
        paint.setTextSize(context.getResources().getDimension(R.dimen.alphabet_size));
        paint.setTextAlign(Paint.Align.CENTER);
        if (getBackground() == null) {
            // Pressed and unpressed looks come from the selector.
            setBackgroundResource(R.drawable.renvarel_bg_letterbar);
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
        listener = l;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        float rowHeight = (float) height / LETTERS.length;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres each glyph in its row: ascent is negative and descent positive, so their
        // half-sum is the glyph centre's offset from the baseline. With rowHeight 20, ascent -14
        // and descent 4 the baseline sits at 10 + 5 = 15.
        float baseline = rowHeight / 2 - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < LETTERS.length; i++) {
            boolean chosen = i == choose;
            paint.setColor(textColors.getColorForState(chosen ? STATE_SELECTED : STATE_NORMAL,
                    textColors.getDefaultColor()));
            paint.setTypeface(chosen ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(LETTERS[i], x, getPaddingTop() + i * rowHeight + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            touchAt(event.getY());
            // Returning true on down is what keeps the following move and up events coming to this
            // view.
            return true;
        case MotionEvent.ACTION_MOVE:
            touchAt(event.getY());
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            // Resetting to -1 lets the next touch report its letter even if it is the same one as
            // before.
            choose = -1;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    // Highlights the letter at y and tells the listener if it changed.
    private void touchAt(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0) {
            return;
        }
        // Maps y to a row: with top padding 0 and height 540, y = 110 gives 110 / 540 * 27 = 5.5,
        // cut to 5, letter F. The cast cuts toward zero.
        int index = (int) ((y - getPaddingTop()) / height * LETTERS.length);
        // Moves past the top or bottom edge clamp to A or #, so a drag off the bar keeps the end
        // letter.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (index != choose) {
            choose = index;
            invalidate();
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
    }
}
