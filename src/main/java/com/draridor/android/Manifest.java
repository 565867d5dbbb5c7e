/*
 * Holds string constants naming the app's two custom Android permissions, nested under a
 * permission class.
 */
package com.draridor.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.draridor.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.draridor.android.permission.MAPS_RECEIVE";
    }
}
