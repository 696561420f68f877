/*
 * Plain stand-in written for this project for Google Play services (maps), which is a host program
 * on the phone that this build does not have. Only the members the app uses.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A map placed straight in a layout: holds the plain map view (MapCanvas) while created, between
 * onCreate and onDestroy. The plain view keeps nothing to resume or free, so onResume and
 * onLowMemory have no work.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (getChildCount() == 0) {
            MapCanvas canvas = new MapCanvas(getContext(), map);
            addView(canvas, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            map.attach(canvas);
        }
    }

    public void onResume() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        map.attach(null);
        removeAllViews();
    }

    /** callback.onMapReady runs on the main thread after this call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
