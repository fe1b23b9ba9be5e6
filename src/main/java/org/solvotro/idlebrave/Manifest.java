/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.solvotro.idlebrave;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="org.solvotro.idlebrave.permission.C2D_MESSAGE";
    }
}
