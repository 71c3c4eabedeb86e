package com.calretia.rootin.utility;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Background of the guide screens: the whole width x height area is filled with the colour except
 * a clear circle of the given radius around (centreX, centreY), the spotlight on the control the
 * guide explains. A centre on an edge or corner leaves an arc clear.
 */
public class ArcBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ArcBackgroundDrawable(int width, int height, int centreX, int centreY, int radius, int colour) {
        paint.setColor(colour);
        paint.setStyle(Paint.Style.FILL);
        // With the even-odd rule the circle inside the rectangle is left unfilled.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.addCircle(centreX, centreY, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
