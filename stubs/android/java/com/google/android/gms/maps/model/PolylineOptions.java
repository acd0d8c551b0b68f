// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    final List<LatLng> points = new ArrayList<LatLng>();

    /**
     * The stand-in draws no lines, so the width is not kept.
     */
    public PolylineOptions width(float width)
    {
        return this;
    }

    /**
     * The stand-in draws no lines, so the colour is not kept.
     */
    public PolylineOptions color(int color)
    {
        return this;
    }

    public PolylineOptions add(LatLng point)
    {
        points.add(point);
        return this;
    }
}
