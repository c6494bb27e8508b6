// Stand-in for the host map application's marker (com.galdetix.android.maps.ar): a map item at
// a point.
package com.galdetix.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.galdetix.coremap.maps.coords.GeoPoint;
import com.galdetix.map.MapRenderer3;

/**
 * A marker: a point on the map with a title. A field of view drawn from it (bd) goes off the map
 * with it.
 */
public class ar extends am {

    private volatile GeoPoint point;
    bd fov;

    public ar(String uid, GeoPoint point) {
        super(uid);
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
        changed();
    }

    @Override
    public void removeFromGroup() {
        super.removeFromGroup();
        if (fov != null) {
            fov.removeFromGroup();
        }
    }

    @Override
    void draw(Canvas canvas, MapRenderer3 renderer) {
        PointF p = renderer.forward(point);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        canvas.drawCircle(p.x, p.y, 8, paint);
        if (getTitle() != null) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(24);
            canvas.drawText(getTitle(), p.x + 12, p.y + 8, paint);
        }
    }
}
