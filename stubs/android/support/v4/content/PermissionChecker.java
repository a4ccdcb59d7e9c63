/*
 * Stand-in for the Android support library's PermissionChecker, which Dexter 5.0.0 was built
 * against and no registry here serves (an Android build rewrites it to androidx with Jetifier). It
 * hands the call on to androidx.core's PermissionChecker.
 */
package android.support.v4.content;

import android.content.Context;

public final class PermissionChecker {
    private PermissionChecker() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return androidx.core.content.PermissionChecker.checkSelfPermission(context, permission);
    }
}
