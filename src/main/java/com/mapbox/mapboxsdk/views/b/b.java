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
    protected static int tileSize = 256;
    private MapView mapView = null;
    public final Matrix rotateMatrix = new Matrix();

    public int centerX; // half the measured width, in px
    public int centerY; // half the measured height, in px
    public final float zoomLevel;
    public int halfWorldSize;

    private final int offsetX;
    private final int offsetY;
    private final int scrollX;
    private final int scrollY;
    public final Rect screenRect;
    public final Rect rotatedScreenRect;

    private final RectF transformedScreenRect;
    private BoundingBox boundingBox;
    public final float mapOrientation;

    // ===========================================================
    // Constructors
    // ===========================================================

    public b(MapView mapView) {
        this.mapView = mapView;
        // centerX and centerY are the view centre, the pivot for rotateMatrix and the target point
        // in toPixels(PointF, PointF).
        centerX = this.mapView.getMeasuredWidth() >> 1; // >> 1 means divided by 2
        centerY = this.mapView.getMeasuredHeight() >> 1;
        this.zoomLevel = this.mapView.getZoomLevel(false);

        // halfWorldSize is half of mapSize(zoomLevel), so offsetX and offsetY put the map's origin at
        // its centre.
        this.halfWorldSize = mapSize(this.zoomLevel) >> 1;
        this.offsetX = -this.halfWorldSize;
        this.offsetY = -this.halfWorldSize;
        this.scrollX = mapView.getScrollX();
        this.scrollY = mapView.getScrollY();
        // visible rect centered on the current scroll position
        final Rect rect = new Rect();
        final int halfWidth = this.mapView.getMeasuredWidth() >> 1;
        final int halfHeight = this.mapView.getMeasuredHeight() >> 1;
        final int currentScrollX = this.mapView.getScrollX();
        final int currentScrollY = this.mapView.getScrollY();
        // screenRect is the visible area in map pixels, centred on the scroll position and captured once,
        // so later scrolling does not move it.
        rect.set(currentScrollX - halfWidth, currentScrollY - halfHeight, halfWidth + currentScrollX,
                currentScrollY + halfHeight);
        screenRect = rect;
        mapOrientation = this.mapView.getMapOrientation();

        // Only a rotation that is not a multiple of 180 degrees gets a recomputed rect; at 0 or
        // 180 degrees rotatedScreenRect is the same object as screenRect.
        if (this.mapView.getMapOrientation() % 180.0F != 0.0F) {
            PointF scroll = this.mapView.getScrollPoint();
            rotatedScreenRect = com.mapbox.mapboxsdk.util.GeometryMath.getBoundingBoxForRotatedRectangle(screenRect, scroll.x, scroll.y, mapOrientation, null);
        } else {
            rotatedScreenRect = screenRect;
        }

        transformedScreenRect = new RectF(rotatedScreenRect);
        this.mapView.getInversedTransformMatrix().mapRect(transformedScreenRect);
        // rotateMatrix undoes the map rotation, pivoting on the view centre.
        rotateMatrix.setRotate(-mapOrientation, centerX, centerY);
    }

    // Wraps value into [min, max] by stepping it by interval
    private static double wrap(double value, final double min, final double max, final double interval) {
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

    private static double clip(final double value, final double min, final double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double groundResolution(double latitude, final float zoom) {
        // Wrapped first, then clamped to the Web Mercator limit of about ±85.0511 degrees.
        latitude = clip(wrap(latitude, -90, 90, 180), -85.05112878, 85.05112878);
        // Metres per pixel: 2π·6378137 ≈ 40,075,017 m at the equator, times cos(latitude), divided
        // by mapSize(zoom). For 256 that gives about 156,543 m.
        return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137.0 / mapSize(zoom);
    }

    public static int mapSize(final float zoom) {
        return (int) com.mapbox.mapboxsdk.util.GeometryMath.leftShift(tileSize, zoom);
    }

    public static Point pixelXYToTileXY(final int x, final int y, Point reuse) {
        if (reuse == null) {
            reuse = new Point();
        }
        reuse.x = x / tileSize;
        reuse.y = y / tileSize;
        return reuse;
    }

    public static PointF toMapPixels(final double lat, final double lng, final float zoom, final PointF reuse) {
        final PointF retPoint = com.mapbox.mapboxsdk.util.GeometryMath.reusable(reuse);
        final int tileSizeAt = mapSize(zoom);
        latLongToPixelXY(lat, lng, zoom, retPoint);
        // Shifts the origin from the top-left corner to the centre of the map.
        final float offset = tileSizeAt >> 1;
        retPoint.offset(-offset, -offset);
        return retPoint;
    }

    public static RectF toMapPixels(final BoundingBox boundingBox, final float zoom, RectF reuse) {
        if (reuse == null) {
            reuse = new RectF();
        }
        final int delta = mapSize(zoom) >> 1;
        final PointF topLeft = latLongToPixelXY(boundingBox.getLatNorth(), boundingBox.getLonWest(), zoom, null);
        final PointF bottomRight = latLongToPixelXY(boundingBox.getLatSouth(), boundingBox.getLonEast(), zoom, null);
        reuse.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        reuse.offset(-delta, -delta);
        return reuse;
    }

    public static PointF latLongToPixelXY(final double latitude, final double longitude, final float zoom,
                           PointF reuse) {
        double rLatitude = latitude;
        double rLongitude = longitude;
        rLatitude = wrap(rLatitude, -90, 90, 180);
        rLongitude = wrap(rLongitude, -180, 180, 360);

        if (reuse == null) {
            reuse = new PointF();
        }
        final double cLat = clip(rLatitude, -85.05112878, 85.05112878);
        final double cLng = clip(rLongitude, -180.0, 180.0);

        // Longitude -180 maps to 0, 0 maps to 0.5 and 180 maps to 1.
        final double degX = (cLng + 180.) / 360.;
        final double rad = Math.PI * cLat / 180.;
        final double s = Math.sin(rad);
        // Mercator y: latitude 0 gives 0.5, and northern latitudes give smaller values.
        final double degY = 0.5 - (Math.log((1 + s) / (1 - s)) / (Math.PI * 4));

        final float ts = mapSize(zoom);
        // Clamped to [0, ts-1] so the result is always a pixel on the map.
        reuse.x = (float) clip(degX * ts, 0.0, (double) (ts - 1));
        reuse.y = (float) clip(degY * ts, 0.0, (double) (ts - 1));
        return reuse;
    }


    /**
     * Inverse of latLongToPixelXY(). x and y are wrapped by ts, then clamped. For x = ts/2, lng is 0; for y =
     * ts/2, yDeg is 0, atan(1) is π/4 and lat is 0.
     */
    public static LatLng pixelXYToLatLong(final double x, final double y, final float zoom) {
        final double ts = mapSize(zoom);
        final double worldSize = ts - 1;
        double wx = wrap(x, 0, worldSize, ts);
        double wy = wrap(y, 0, worldSize, ts);
        final double clampedX = clip(wx, 0, worldSize);
        final double sz = clampedX / ts;
        final double lng = sz - 0.5;

        final double clampedY = clip(wy, 0, worldSize);
        double yDeg = 0.5 - clampedY / ts;
        final double v = Math.exp(-yDeg * 2 * Math.PI);
        final double arc = Math.atan(v);
        final double lat = 90 - arc * 360 / Math.PI;

        return new LatLng(lat, lng * 360);
    }

    public static void setTileSize(final int tileSizePixels) {
        tileSize = tileSizePixels;
    }

     public static int getTileSize() {
        return tileSize;
    }

    public final PointF toPixels(final PointF src, final PointF reuse) {
        final PointF out = com.mapbox.mapboxsdk.util.GeometryMath.reusable(reuse);
        out.set(src);
        out.offset(centerX - screenRect.exactCenterX(), centerY - screenRect.exactCenterY());
        return out;
    }

    public final PointF toMapPixels(final com.mapbox.mapboxsdk.api.ILatLng location, final PointF reuse) {
        return toMapPixels(location.getLatitude(), location.getLongitude(), this.zoomLevel, reuse);
    }

    public final com.mapbox.mapboxsdk.api.ILatLng fromPixels(final float x, final float y) {
        // Truncates x and y to int and adds halfWorldSize to undo the centring, so the values fall
        // in the range pixelXYToLatLong expects.
        return pixelXYToLatLong(screenRect.left + (int) x + halfWorldSize, screenRect.top + (int) y + halfWorldSize, this.zoomLevel);
    }

    public final BoundingBox getBoundingBox() {
        // Cached on the first call and never refreshed for this instance.
        if (boundingBox == null) {
            boundingBox = mapView.getBoundingBoxInternal();
        }
        return boundingBox;
    }
}
