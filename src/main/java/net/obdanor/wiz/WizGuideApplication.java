package net.obdanor.wiz;

import androidx.multidex.MultiDexApplication;

/**
 * Extends MultiDexApplication so the app can load more than one dex file on older platform
 * versions.
 */
public class WizGuideApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
