// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
    private final GoogleMap map;
    private final List<LatLng> points;

    /**
     * Made by GoogleMap.addPolyline, which also puts it on the map.
     */
    public Polyline(GoogleMap map, PolylineOptions options)
    {
        this.map = map;
        points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<LatLng>(points);
    }

    public void remove()
    {
        map.getPolylines().remove(this);
    }
}
