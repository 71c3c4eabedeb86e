package com.mapbox.mapboxsdk.views.b;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * Holds the projection of the current map view.
 */
public final class b {
    // Tile size in pixels, used to map x and y coordinates to screen coordinates
    protected static int i = 256;
    private MapView j = null;
    public final Matrix h = new Matrix();

    public int a; // half the measured width, in px
    public int b_3; // half the measured height, in px
    public final float d;
    public int c;

    private final int k;
    private final int l;
    private final int m;
    private final int n;
    public final Rect f;
    public final Rect e;

    private final RectF p;
    private BoundingBox o;
    public final float g;

    // ===========================================================
    // Constructors
    // ===========================================================

    public b(MapView mapView) {
        this.j = mapView;
        // a and b_3 are the view centre, the pivot for the rotation matrix h and the target point
        // in a(PointF, PointF).
        a = this.j.getMeasuredWidth() >> 1; // >> 1 means divided by 2
        b_3 = this.j.getMeasuredHeight() >> 1;
        this.d = this.j.getZoomLevel(false);

        // c is half of a(d), so k and l put the map's origin at its centre.
        this.c = a(this.d) >> 1;
        this.k = -this.c;
        this.l = -this.c;
        this.m = mapView.getScrollX();
        this.n = mapView.getScrollY();
        // visible rect centered on the current scroll position
        final Rect rect = new Rect();
        final int halfWidth = this.j.getMeasuredWidth() >> 1;
        final int halfHeight = this.j.getMeasuredHeight() >> 1;
        final int currentScrollX = this.j.getScrollX();
        final int currentScrollY = this.j.getScrollY();
        // f is the visible area in map pixels, centred on the scroll position and captured once,
        // so later scrolling does not move it.
        rect.set(currentScrollX - halfWidth, currentScrollY - halfHeight, halfWidth + currentScrollX,
                currentScrollY + halfHeight);
        f = rect;
        g = this.j.getMapOrientation();

        // Only a rotation that is not a multiple of 180 degrees gets a recomputed rect; at 0 or
        // 180 degrees e is the same object as f.
        if (this.j.getMapOrientation() % 180.0F != 0.0F) {
            PointF scroll = this.j.getScrollPoint();
            e = com.mapbox.mapboxsdk.util.GeometryMath.getBoundingBoxForRotatedRectangle(f, scroll.x, scroll.y, g, null);
        } else {
            e = f;
        }

        p = new RectF(e);
        this.j.getInversedTransformMatrix().mapRect(p);
        // h undoes the map rotation, pivoting on the view centre.
        h.setRotate(-g, a, b_3);
    }

    // Wraps value into [min, max] by stepping it by interval
    private static double a(double value, final double min, final double max, final double interval) {
        if (min > max) {
            throw new IllegalArgumentException("minValue must be smaller than maxValue: " + min + ">" + max);
        }
        // The interval may be at most the range plus one. Latitude (-90..90, interval 180) passes,
        // with a limit of 181.
        if (interval > max - min + 1) {
            throw new IllegalArgumentException(
                "interval must be equal or smaller than maxValue-minValue: min: " + min + " max:" + max + " int:" + interval);
        }
        // An interval of zero or below is not checked here. For latitude, 100 becomes -80.
        while (value < min) {
            value += interval;
        }
        while (value > max) {
            value -= interval;
        }
        return value;
    }

    private static double a(final double value, final double min, final double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double a(double latitude, final float zoom) {
        // Wrapped first, then clamped to the Web Mercator limit of about ±85.0511 degrees.
        latitude = a(a(latitude, -90, 90, 180), -85.05112878, 85.05112878);
        // Metres per pixel: 2π·6378137 ≈ 40,075,017 m at the equator, times cos(latitude), divided
        // by a(zoom). For 256 that gives about 156,543 m.
        return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137.0 / a(zoom);
    }

    public static int a(final float zoom) {
        return (int) com.mapbox.mapboxsdk.util.GeometryMath.leftShift(i, zoom);
    }

    public static Point a(final int x, final int y, Point reuse) {
        if (reuse == null) {
            reuse = new Point();
        }
        reuse.x = x / i;
        reuse.y = y / i;
        return reuse;
    }

    public static PointF a(final double lat, final double lng, final float zoom, final PointF reuse) {
        final PointF retPoint = com.mapbox.mapboxsdk.util.GeometryMath.reusable(reuse);
        final int tileSizeAt = a(zoom);
        b(lat, lng, zoom, retPoint);
        // Shifts the origin from the top-left corner to the centre of the map.
        final float offset = tileSizeAt >> 1;
        retPoint.offset(-offset, -offset);
        return retPoint;
    }

    public static RectF a(final BoundingBox boundingBox, final float zoom, RectF reuse) {
        if (reuse == null) {
            reuse = new RectF();
        }
        final int delta = a(zoom) >> 1;
        final PointF topLeft = b(boundingBox.getLatNorth(), boundingBox.getLonWest(), zoom, null);
        final PointF bottomRight = b(boundingBox.getLatSouth(), boundingBox.getLonEast(), zoom, null);
        reuse.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        reuse.offset(-delta, -delta);
        return reuse;
    }

    public static PointF b(final double latitude, final double longitude, final float zoom,
                           PointF reuse) {
        double rLatitude = latitude;
        double rLongitude = longitude;
        rLatitude = a(rLatitude, -90, 90, 180);
        rLongitude = a(rLongitude, -180, 180, 360);

        if (reuse == null) {
            reuse = new PointF();
        }
        final double cLat = a(rLatitude, -85.05112878, 85.05112878);
        final double cLng = a(rLongitude, -180.0, 180.0);

        // Longitude -180 maps to 0, 0 maps to 0.5 and 180 maps to 1.
        final double degX = (cLng + 180.) / 360.;
        final double rad = Math.PI * cLat / 180.;
        final double s = Math.sin(rad);
        // Mercator y: latitude 0 gives 0.5, and northern latitudes give smaller values.
        final double degY = 0.5 - (Math.log((1 + s) / (1 - s)) / (Math.PI * 4));

        final float ts = a(zoom);
        // Clamped to [0, ts-1] so the result is always a pixel on the map.
        reuse.x = (float) a(degX * ts, 0.0, (double) (ts - 1));
        reuse.y = (float) a(degY * ts, 0.0, (double) (ts - 1));
        return reuse;
    }


    /**
     * Inverse of b(). x and y are wrapped by ts, then clamped. For x = ts/2, lng is 0; for y =
     * ts/2, yDeg is 0, atan(1) is π/4 and lat is 0.
     */
    public static LatLng a(final double x, final double y, final float zoom) {
        final double ts = a(zoom);
        final double worldSize = ts - 1;
        double wx = a(x, 0, worldSize, ts);
        double wy = a(y, 0, worldSize, ts);
        final double clampedX = a(wx, 0, worldSize);
        final double sz = clampedX / ts;
        final double lng = sz - 0.5;

        final double clampedY = a(wy, 0, worldSize);
        double yDeg = 0.5 - clampedY / ts;
        final double v = Math.exp(-yDeg * 2 * Math.PI);
        final double arc = Math.atan(v);
        final double lat = 90 - arc * 360 / Math.PI;

        return new LatLng(lat, lng * 360);
    }

    public static void a(final int tileSizePixels) {
        i = tileSizePixels;
    }

     public static int b() {
        return i;
    }

    public final PointF a(final PointF src, final PointF reuse) {
        final PointF out = com.mapbox.mapboxsdk.util.GeometryMath.reusable(reuse);
        out.set(src);
        out.offset(a - f.exactCenterX(), b_3 - f.exactCenterY());
        return out;
    }

    public final PointF a(final com.mapbox.mapboxsdk.api.ILatLng location, final PointF reuse) {
        return a(location.getLatitude(), location.getLongitude(), this.d, reuse);
    }

    public final com.mapbox.mapboxsdk.api.ILatLng a(final float x, final float y) {
        // Truncates x and y to int and adds c to undo the centring, so the values fall in the
        // range a(double, double, float) expects.
        return a(f.left + (int) x + c, f.top + (int) y + c, this.d);
    }

    public final BoundingBox a() {
        // Cached on the first call and never refreshed for this instance.
        if (o == null) {
            o = j.getBoundingBoxInternal();
        }
        return o;
    }
}
