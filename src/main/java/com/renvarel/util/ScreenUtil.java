package com.renvarel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Screenshots for sharing.
 */
public class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * The activity's window as a bitmap, without the status bar.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            // Not laid out yet: lay it out at the screen size
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            width = view.getWidth();
            height = view.getHeight();
        }
        width = Math.max(width, 1);
        height = Math.max(height, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        // Cut the status bar off the top
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        if (statusBarHeight > 0 && statusBarHeight < height) {
            Bitmap cut = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width,
                    height - statusBarHeight);
            if (cut != bitmap) {
                bitmap.recycle();
            }
            return cut;
        }
        return bitmap;
    }

    /**
     * Draws overlay (the map snapshot) onto a copy of the screenshot at y = top, centred
     * horizontally, since the map's surface comes out black in a view screenshot.
     */
    public static Bitmap toConformBitmap(Activity activity, Bitmap screen, Bitmap overlay, float top) {
        if (screen == null) {
            return overlay;
        }
        if (overlay == null) {
            return screen;
        }
        Bitmap result = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(screen, 0, 0, null);
        float left = (screen.getWidth() - overlay.getWidth()) / 2f;
        canvas.drawBitmap(overlay, left, top, null);
        return result;
    }
}
