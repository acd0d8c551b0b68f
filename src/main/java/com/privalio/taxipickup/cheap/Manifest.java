/*
 * Holds the maps-receive permission name as a string constant.
 */
package com.privalio.taxipickup.cheap;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.privalio.taxispickup.permission.MAPS_RECEIVE";
    }
}
