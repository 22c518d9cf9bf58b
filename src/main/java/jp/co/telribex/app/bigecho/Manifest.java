/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package jp.co.telribex.app.bigecho;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.telribex.app.bigecho.permission.C2D_MESSAGE";
    }
}
