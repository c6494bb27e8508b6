// Stand-in for the host map application's sensor field of view (com.galdetix.android.maps.bd):
// a coloured wedge drawn from a marker.
package com.galdetix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.galdetix.map.MapRenderer3;

/**
 * A field of view: a wedge from its marker, centred on the azimuth (degrees from north), fov
 * degrees wide and extent metres long, in an RGBA colour (each 0..1).
 */
public class bd extends am {

    private final ar marker;
    private final boolean visible;
    private float azimuth;
    private float fov;
    private float extent;
    private final float[] rgba;

    public bd(String uid, ar marker, float azimuth, float fov, float extent, float[] rgba, boolean visible) {
        super(uid);
        this.marker = marker;
        this.azimuth = azimuth;
        this.fov = fov;
        this.extent = extent;
        this.rgba = rgba.clone();
        this.visible = visible;
        marker.fov = this;
    }

    /**
     * Sets the azimuth, width and range.
     */
    public void a(float azimuth, float fov, float extent) {
        this.azimuth = azimuth;
        this.fov = fov;
        this.extent = extent;
        changed();
    }

    /**
     * Sets the colour; the alpha stays.
     */
    public void b(float red, float green, float blue) {
        rgba[0] = red;
        rgba[1] = green;
        rgba[2] = blue;
        changed();
    }

    @Override
    void draw(Canvas canvas, MapRenderer3 renderer) {
        if (!visible) {
            return;
        }
        PointF centre = renderer.forward(marker.getPoint());
        float radius = renderer.pixels(extent);
        RectF oval = new RectF(centre.x - radius, centre.y - radius, centre.x + radius, centre.y + radius);
        int colour = Color.argb((int) (rgba[3] * 255), (int) (rgba[0] * 255), (int) (rgba[1] * 255),
                (int) (rgba[2] * 255));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colour);
        // Canvas angles start at east and turn clockwise; azimuths start at north.
        canvas.drawArc(oval, azimuth - 90 - fov / 2, fov, true, paint);
    }
}
