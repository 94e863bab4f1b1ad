// Stand-in for Google Maps' MapView. The real view renders map tiles through Google Play services;
// this stand-in is a plain FrameLayout that draws its GoogleMap's markers as dots on a plain
// background, pans with the finger and reports taps as map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/** A view holding one GoogleMap, made in onCreate and handed out through getMapAsync. */
public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private GoogleMap map;
    private boolean resumed;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Makes the map; callbacks asked for before this get it now. */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    /** The map is drawn only while resumed. */
    public void onResume() {
        resumed = true;
        invalidate();
    }

    /** The map is not drawn while paused. */
    public void onPause() {
        resumed = false;
    }

    /** The view's owner is done with the map; this stand-in holds nothing more to release. */
    public void onDestroy() {
        resumed = false;
    }

    /** Hands the map to the callback in a post on the main looper, once onCreate has run. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && map.getUiSettings().isScrollGesturesEnabled()
                        && Math.hypot(x - downX, y - downY) > touchSlop) {
                    panning = true;
                }
                if (panning) {
                    map.onPan(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    panning = false;
                    map.onPan(x - lastX, y - lastY);
                    map.onPanEnd();
                } else if (Math.hypot(x - downX, y - downY) <= touchSlop) {
                    performClick();
                    map.onTap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    panning = false;
                    map.onPanEnd();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || !resumed) {
            return;
        }
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(236, 232, 220) : Color.rgb(46, 74, 52));
        if (type == GoogleMap.MAP_TYPE_HYBRID) {
            paint.setColor(Color.argb(96, 255, 255, 255));
            for (int i = 1; i < 4; i++) {
                canvas.drawLine(getWidth() * i / 4f, 0, getWidth() * i / 4f, getHeight(), paint);
                canvas.drawLine(0, getHeight() * i / 4f, getWidth(), getHeight() * i / 4f, paint);
            }
        }
        Projection projection = map.getProjection();
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (Marker marker : map.getMarkers()) {
            double[] xy = projection.toScreen(marker.getPosition());
            float hue = (marker.getIconResourceId() & 0x7fffffff) % 360;
            paint.setColor(Color.HSVToColor(new float[]{hue, 0.8f, 0.9f}));
            canvas.drawCircle((float) xy[0], (float) xy[1], radius, paint);
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), (float) xy[0] + radius * 1.5f, (float) xy[1], paint);
            }
        }
    }
}
