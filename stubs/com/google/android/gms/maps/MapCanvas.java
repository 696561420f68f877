/*
 * Plain stand-in written for this project for Google Play services (maps), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The plain view of a map: a blank background with each marker drawn as a dot and its title,
 * placed by a Mercator projection around the camera centre (at zoom z the world is 256 * 2^z dp
 * wide). A tap is turned back into a point through the same projection.
 */
@SuppressLint("ViewConstructor")
final class MapCanvas extends View {
    private static final double TILE_DP = 256;

    private final GoogleMap map;
    private final float density;
    private final int touchSlop;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xE0));
        markerPaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        textPaint.setTextSize(14 * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[] centre = project(map.getCameraTarget());
        for (MarkerOptions marker : map.getMarkers()) {
            if (marker.getPosition() == null) {
                continue;
            }
            double[] point = project(marker.getPosition());
            float x = (float) (getWidth() / 2.0 + point[0] - centre[0]);
            float y = (float) (getHeight() / 2.0 + point[1] - centre[1]);
            canvas.drawCircle(x, y, 6 * density, markerPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x + 9 * density, y + 5 * density, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    performClick();
                    map.onTap(pointAt(event.getX(), event.getY()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The point under view coordinates (x, y). */
    LatLng pointAt(float x, float y) {
        double[] centre = project(map.getCameraTarget());
        double worldX = centre[0] + x - getWidth() / 2.0;
        double worldY = centre[1] + y - getHeight() / 2.0;
        double size = worldSize();
        double longitude = worldX / size * 360.0 - 180.0;
        double mercator = Math.PI * (1 - 2 * worldY / size);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(mercator)));
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        return new LatLng(latitude, longitude);
    }

    /** World pixel coordinates of a point at the current zoom. */
    private double[] project(LatLng point) {
        double size = worldSize();
        double latitude = Math.max(-85.05, Math.min(85.05, point.latitude));
        double sin = Math.sin(Math.toRadians(latitude));
        double x = (point.longitude + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private double worldSize() {
        return TILE_DP * density * Math.pow(2, map.getCameraZoom());
    }
}
