/*
 * Sets Robolectric's connectivity state: wifi() marks the default network active and gives the
 * active network Wi-Fi transport capabilities, while offline() only clears the active flag.
 */
package net.obdanor.wiz;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Sets the device's network the way Utils.isConnectionAcceptable reads it.
 */
public final class TestNetwork {
    private TestNetwork() {
    }

    public static void wifi() {
        ConnectivityManager manager = manager();
        shadowOf(manager).setDefaultNetworkActive(true);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Capabilities attached by an earlier wifi() call stay in place; only the active flag changes.
     */
    public static void offline() {
        shadowOf(manager()).setDefaultNetworkActive(false);
    }

    private static ConnectivityManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }
}
