/*
 * Darkens its whole area with a translucent black layer except for a rectangular window drawn with
 * a faint white outline, and crops screenshots of another view to the inside of that window.
 * onMeasure records the size that onDraw paints, and setMaskRect moves the window. captureView
 * reads the same rectangle as pixel positions within the captured view.
 */
package com.norreno.bnkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CropperView extends View {
    private Paint bitmapPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint clearPaint = new Paint();
    private Paint overlayPaint = new Paint();

    private Canvas canvas;
    private Bitmap bitmap;

    private int viewWidth;
    private int viewHeight;

    /**
     * Default window in pixels, 200 wide and 350 high, with its top-left corner at (200, 50).
     */
    private Rect maskRect = new Rect(200, 50, 400, 400);

    public CropperView(Context context) {
        super(context);
        initPaints();
    }

    public CropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {

        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        overlayPaint.setColor(Color.BLACK);
        overlayPaint.setAlpha(190);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAlpha(70);
    }

    /**
     * The one-pixel inset on each side leaves out the 2 px border stroke; with the default mask
     * (200, 50, 400, 400) the result is 198 by 348 pixels taken from (201, 51).
     * Bitmap.createBitmap throws if that area reaches past the captured view.
     */
    public Bitmap captureView(View view) {
        Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        view.draw(canvas);

        // Keep only the area inside the mask border
        return Bitmap.createBitmap(screenshot, maskRect.left + 1, maskRect.top + 1,
                maskRect.width() - 2, maskRect.height() - 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing into an offscreen bitmap lets the CLEAR mode in clearPaint leave fully
        // transparent pixels in the overlay, which are then composited onto the view canvas so
        // whatever lies behind shows through the window.
        bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);

        // Create the background
        this.canvas.drawRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight(), overlayPaint);
        this.canvas.drawRect(maskRect, clearPaint);

        // Outline the mask
        this.canvas.drawRect(maskRect, borderPaint);

        // Draw content to the screen
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Copies the values into the existing rectangle; the new window appears only on the next draw,
     * since no redraw is requested here.
     */
    public void setMaskRect(Rect rect) {
        maskRect.set(rect);
    }
}
