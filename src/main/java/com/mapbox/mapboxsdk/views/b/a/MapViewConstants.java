package com.mapbox.mapboxsdk.views.b.a;

import android.graphics.PointF;

/**
 * Interface fields are implicitly public static final. The PointF instance is shared, and its
 * fields can still be changed.
 */
public interface MapViewConstants {
    /**
     * Anchor at the horizontal centre of the bottom edge.
     */
    PointF DEFAULT_PIN_ANCHOR = new PointF(0.5f, 1.0f);
}
