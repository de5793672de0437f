/*
 * Holds the permission name used for cloud-to-device push messages.
 */
package com.telnolor.cyberlink;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telnolor.adcombern.permission.permission.C2D_MESSAGE";
    }
}
