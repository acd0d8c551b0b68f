// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory: either a new target and/or zoom, or bounds to fit.
 */
public final class CameraUpdate
{
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final LatLng target;        // null keeps the current target
    private final float zoom;           // NaN keeps the current zoom
    private final LatLngBounds bounds;  // when set, the target and zoom that fit these bounds
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding)
    {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera)
    {
        LatLng newTarget = (target != null) ? target : camera.target;
        double newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;

        if(bounds != null)
        {
            // Centre on the bounds, at the largest zoom whose degrees per pixel fit them inside
            // the view less the padding on each side.
            newTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            double degrees = Math.max((bounds.northeast.latitude - bounds.southwest.latitude) / (height - 2 * padding),
                    (bounds.northeast.longitude - bounds.southwest.longitude) / (width - 2 * padding));
            newZoom = Math.log(360.0 / (256 * degrees)) / Math.log(2);
        }

        return new CameraPosition(newTarget, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom)));
    }
}
