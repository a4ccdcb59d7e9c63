/*
 * Stand-in for the Android support library's ActivityCompat, which Dexter 5.0.0 was built against
 * and no registry here serves (an Android build rewrites it to androidx with Jetifier). It hands
 * the static calls on to androidx.core's ActivityCompat, which it extends.
 */
package android.support.v4.app;

public class ActivityCompat extends androidx.core.app.ActivityCompat {
    protected ActivityCompat() {
    }

    public interface OnRequestPermissionsResultCallback
            extends androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    }
}
