/*
 * Custom permission name strings exposed as constants.
 */
package kz.alnenia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kz.alnenia.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="kz.alnenia.permission.MAPS_RECEIVE";
    }
}
