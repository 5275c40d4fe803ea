/*
 * Runs a camera preview on a SurfaceView and pulls frames for QR decoding. The preview starts once
 * both the camera is open (onResume) and the surface exists (surfaceCreated), whichever comes
 * last. Each frame is requested as a one-shot callback, decoded on a background HandlerThread, and
 * its text handed back to the main thread; the next frame is asked for only after the current one
 * is skipped or its result is rejected. A match sets done, which stops further requests, and
 * passes PN and SN to the next screen.
 */
package com.rallerex.zxing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.home.BindDeviceActivity;
import com.rallerex.module.login.InputNumberActivity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans the device's QR code with the camera.
 *
 * QR text: "PN:<pn>;SN:<sn>".
 *
 * On a match it beeps and opens InputNumberActivity (register) or, when started with
 * extra "activity" = "SettingActivity", BindDeviceActivity, with extras "PN" and "SN".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final String EXTRA_PN = "PN";
    public static final String EXTRA_SN = "SN";

    /**
     * The whole trimmed text must match: PN runs up to the first ';' and SN takes everything after
     * "SN:", so "PN:A1;SN:B2;C" yields PN A1 and SN B2;C.
     */
    private static final Pattern CODE = Pattern.compile("PN:([^;]+);SN:(.+)");

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Tracks the surface between surfaceCreated and surfaceDestroyed, so onResume knows whether it
     * can start the preview itself.
     */
    private boolean hasSurface;
    /**
     * True between startPreview and stopCamera; guards against starting twice and tells stopCamera
     * whether stopPreview is due.
     */
    private boolean previewing;
    /**
     * Set once a device code is accepted; frames that arrive afterwards are ignored and no new
     * frame is requested.
     */
    private boolean done;
    private String fromActivity;

    // Frames are decoded off the main thread; results come back on it.
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Created with the activity on the main thread, so its posts run on the main looper.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode);
        // "SettingActivity" here routes a match to BindDeviceActivity; any other value or none
        // routes to InputNumberActivity.
        fromActivity = getIntent().getStringExtra("activity");
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        done = false;
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera is busy or denied; both end the screen.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "No camera available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // If the surface is not ready yet, surfaceCreated starts the preview instead.
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Releasing the camera first stops new frames before the decode thread quits; quit drops
        // decode tasks not yet started.
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        // Drops decode results already queued for the main thread.
        mainHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (!hasSurface) {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            // The screen is portrait; the camera sensor is landscape.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            previewing = true;
            // Starts the frame loop; later frames are requested from the result handling in
            // onPreviewFrame.
            requestFrame();
        } catch (Exception e) {
            Toast.makeText(this, "Camera error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // Clears the one-shot callback before release so no frame is delivered from a camera
            // being torn down.
            camera.setPreviewCallback(null);
            if (previewing) {
                camera.stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    // Asks the camera for the next preview frame.
    private void requestFrame() {
        if (camera != null && previewing && !done) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // A skipped frame still asks for the next one; requestFrame itself does nothing once the
        // camera is stopped or done is set.
        if (data == null || cam == null || decodeHandler == null || done) {
            requestFrame();
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the decode thread; only the text crosses back to the main thread, where
                // handleResult may show toasts and start activities.
                final String text = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (text == null || !handleResult(text)) {
                            requestFrame();
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes a QR code from one preview frame (NV21 or any YUV format whose first
     * width * height bytes are the luminance). Returns its text, or null if none was found.
     */
    public static String decode(byte[] data, int width, int height) {
        // A 640 x 480 frame needs at least 307200 bytes of luminance; anything shorter returns
        // null before decoding.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Uses the whole frame, not just the viewfinder window, in the sensor's own orientation;
        // setDisplayOrientation turns only the on-screen preview.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Reads PN and SN from a QR text: {pn, sn}, or null if the text holds no device code.
     */
    public static String[] parsePnSn(String text) {
        Matcher m = text == null ? null : CODE.matcher(text.trim());
        return m != null && m.matches() ? new String[] { m.group(1), m.group(2) } : null;
    }

    /**
     * Acts on a decoded text: a device code beeps and opens the next screen.
     * Returns false if the text is not a device code (scanning goes on).
     */
    public boolean handleResult(String text) {
        String[] pnSn = parsePnSn(text);
        if (pnSn == null) {
            Toast.makeText(this, "Not a device QR code", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Set before the next screen starts so frames still on their way are dropped.
        done = true;
        playBeep();
        Intent intent = new Intent();
        if ("SettingActivity".equals(fromActivity)) {
            intent.setClass(this, BindDeviceActivity.class);
        } else {
            intent.setClass(this, InputNumberActivity.class);
        }
        intent.putExtra(EXTRA_PN, pnSn[0]);
        intent.putExtra(EXTRA_SN, pnSn[1]);
        startActivity(intent);
        // Finishing removes the scanner from the back stack; onPause then frees the camera.
        finish();
        return true;
    }

    private void playBeep() {
        // create returns null when the sound cannot be prepared; the next screen still opens
        // without a beep.
        MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * The frame over the preview: a dark mask around a square window with a border and a line.
     */
    public static class ViewfinderView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int maskColor;
        private final int frameColor;
        private final int laserColor;

        public ViewfinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            maskColor = context.getResources().getColor(R.color.viewfinder_mask);
            frameColor = context.getResources().getColor(R.color.viewfinder_frame);
            laserColor = context.getResources().getColor(R.color.viewfinder_laser);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // Square window three fifths of the shorter side, centred: on 1080 x 1920, side 648,
            // left 216, top 636, right 864, bottom 1284.
            int side = Math.min(w, h) * 3 / 5;
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            int right = left + side;
            int bottom = top + side;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(maskColor);
            // Four rectangles mask the area around the window: full-width bands above and below
            // it, and strips to its left and right.
            canvas.drawRect(0, 0, w, top, paint);
            canvas.drawRect(0, top, left, bottom, paint);
            canvas.drawRect(right, top, w, bottom, paint);
            canvas.drawRect(0, bottom, w, h, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(frameColor);
            canvas.drawRect(left, top, right, bottom, paint);

            paint.setStrokeWidth(2);
            paint.setColor(laserColor);
            // The line spans the window at its middle height, inset 8 px from each side.
            canvas.drawLine(left + 8, top + side / 2, right - 8, top + side / 2, paint);
        }
    }
}
