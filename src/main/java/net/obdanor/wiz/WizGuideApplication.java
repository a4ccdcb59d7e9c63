package net.obdanor.wiz;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

/**
 * Extends MultiDexApplication so the app can load more than one dex file on older platform
 * versions.
 */
public class WizGuideApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Robolectric does not start the manifest's FirebaseInitProvider, which would do this.
        FirebaseApp.initializeApp(this);
    }
}
