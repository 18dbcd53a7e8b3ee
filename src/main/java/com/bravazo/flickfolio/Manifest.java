/*
 * Defines the app's C2D_MESSAGE permission name as a string constant.
 */
package com.bravazo.flickfolio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravazo.flickfolio.permission.C2D_MESSAGE";
    }
}
