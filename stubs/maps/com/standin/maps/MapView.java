/*
 * Stands in for the map renderer of DeliveryMapActivity, which can't be had here (no maps library
 * or map tiles are served to this build). It draws a plain background, a marker dot at the centre
 * for the point and the point's coordinates as text.
 */
package com.standin.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Locale;

public class MapView extends View {
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private double latitude;
    private double longitude;
    private boolean hasPoint = false;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dp(14));
    }

    /**
     * Marks the point at the centre of the view.
     */
    public void setPoint(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        hasPoint = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));

        if (!hasPoint) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, dp(8), markerPaint);
        canvas.drawText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude), cx, cy + dp(32), textPaint);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
