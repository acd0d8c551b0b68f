// Stand-in for Google Play services (not served as a jar; needs the Play services app).
package com.google.android.gms.common;

public class ConnectionResult
{
    public static final int SUCCESS = 0;
}
