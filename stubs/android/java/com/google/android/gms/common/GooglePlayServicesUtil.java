// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
    /**
     * The stand-in is always there, so Play services always counts as available.
     */
    public static int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
