// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

/**
 * A latitude and longitude box. The stand-in does not wrap across the 180th meridian.
 */
public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point)
    {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    /**
     * The smallest bounds holding both these bounds and the point.
     */
    public LatLngBounds including(LatLng point)
    {
        return new LatLngBounds(new LatLng(Math.min(southwest.latitude, point.latitude), Math.min(southwest.longitude, point.longitude)),
                new LatLng(Math.max(northeast.latitude, point.latitude), Math.max(northeast.longitude, point.longitude)));
    }

    public static final class Builder
    {
        private LatLngBounds bounds;

        public Builder include(LatLng point)
        {
            bounds = (bounds == null) ? new LatLngBounds(point, point) : bounds.including(point);
            return this;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build()
        {
            if(bounds == null) throw new IllegalStateException("no included points");
            return bounds;
        }
    }
}
