// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

public final class CameraPosition
{
    /** The point at the centre of the map view. */
    public final LatLng target;
    /** 256 pixels span the world at zoom 0; each zoom level doubles that. */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom)
    {
        this.target = target;
        this.zoom = zoom;
    }
}
