/*
 * Holds the GCM C2D_MESSAGE permission string as a nested constant.
 */
package com.zensatro;

/* Permission constants for GCM. */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zensatro.sampleclient.permission.C2D_MESSAGE";
    }
}
