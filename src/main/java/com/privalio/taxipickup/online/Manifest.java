/*
 * Holds the map-receive permission name as a constant that code can refer to.
 */
package com.privalio.taxipickup.online;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.privalio.taxipickup.permission.MAPS_RECEIVE";
    }
}
