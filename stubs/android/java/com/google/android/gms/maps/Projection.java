// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps screen points to coordinates for one camera position. The stand-in's map view is a fixed
 * WIDTH by HEIGHT pixels with the camera target at its centre, and the mapping is linear: at zoom z
 * each pixel spans 360 / (256 * 2^z) degrees of latitude or longitude. Screen y grows southward.
 */
public final class Projection
{
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    private final CameraPosition camera;

    Projection(CameraPosition camera)
    {
        this.camera = camera;
    }

    static double degreesPerPixel(double zoom)
    {
        return 360.0 / (256 * Math.pow(2, zoom));
    }

    public Point toScreenLocation(LatLng location)
    {
        double degrees = degreesPerPixel(camera.zoom);
        return new Point((int) Math.round(WIDTH / 2 + (location.longitude - camera.target.longitude) / degrees),
                (int) Math.round(HEIGHT / 2 - (location.latitude - camera.target.latitude) / degrees));
    }

    public LatLng fromScreenLocation(Point point)
    {
        double degrees = degreesPerPixel(camera.zoom);
        return new LatLng(camera.target.latitude - (point.y - HEIGHT / 2) * degrees,
                camera.target.longitude + (point.x - WIDTH / 2) * degrees);
    }

    public VisibleRegion getVisibleRegion()
    {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, HEIGHT)), fromScreenLocation(new Point(WIDTH, 0))));
    }
}
