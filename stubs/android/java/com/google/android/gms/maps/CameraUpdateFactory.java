// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate(latLng, Float.NaN, null, 0, 0, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate(latLng, zoom, null, 0, 0, 0);
    }

    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom, null, 0, 0, 0);
    }

    /**
     * Fits the bounds in the map view (the stand-in's fixed size), padding pixels in from each edge.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return newLatLngBounds(bounds, Projection.WIDTH, Projection.HEIGHT, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
    {
        return new CameraUpdate(null, Float.NaN, bounds, width, height, padding);
    }
}
