package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Finger drawing on a bitmap: over an image set with setImage (mark-up), or on a white sheet the
 * size of the view (signature). Strokes are drawn into the bitmap in its own pixels, so
 * getBitmap returns the image with the marks at the image's size.
 */
public class DrawingView extends View {

    private static final float STROKE_DP = 4f;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();

    private Bitmap original;
    private Bitmap content;
    private Canvas contentCanvas;
    private boolean drawn;
    private float lastX, lastY;

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    /**
     * The image to mark up; it is copied, so the given bitmap stays as it was.
     */
    public void setImage(Bitmap image) {
        original = image;
        reset();
    }

    /**
     * Drops every stroke: back to the image, or to a blank white sheet.
     */
    public void clear() {
        reset();
        invalidate();
    }

    public boolean hasDrawing() {
        return drawn;
    }

    public Bitmap getBitmap() {
        return content;
    }

    private void reset() {
        drawn = false;
        path.reset();
        if (original != null) {
            content = original.copy(Bitmap.Config.ARGB_8888, true);
        } else if (getWidth() > 0 && getHeight() > 0) {
            content = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            content.eraseColor(Color.WHITE);
        } else {
            content = null;
        }
        contentCanvas = content != null ? new Canvas(content) : null;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (original == null && !drawn) {
            reset();
        } else {
            updateMatrix();
        }
    }

    /**
     * Fits the bitmap in the view, centred, and scales the stroke so it looks the same width on
     * screen whatever the bitmap's size.
     */
    private void updateMatrix() {
        matrix.reset();
        if (content != null && getWidth() > 0 && getHeight() > 0) {
            matrix.setRectToRect(new RectF(0, 0, content.getWidth(), content.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.invert(inverse);
        float scale = inverse.mapRadius(1f);
        strokePaint.setStrokeWidth(STROKE_DP * getResources().getDisplayMetrics().density * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (content == null) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(content, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentCanvas == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        float x = point[0];
        float y = point[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                contentCanvas.drawPath(path, strokePaint);
                path.reset();
                drawn = true;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
