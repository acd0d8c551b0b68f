// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.maps.model;

/**
 * A marker image. The stand-in draws no markers, so it holds nothing.
 */
public final class BitmapDescriptor
{
    BitmapDescriptor()
    {
    }
}
