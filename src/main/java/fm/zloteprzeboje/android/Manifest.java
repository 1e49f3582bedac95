/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package fm.zloteprzeboje.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fm.zloteprzeboje.android.permission.C2D_MESSAGE";
    }
}
