/*
 * Reports whether the device has a Wi-Fi or cellular connection. It picks between the older
 * per-type network lookup and the active-network capability check according to API level.
 */
package net.obdanor.wiz.utils;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

public class Utils {

    @SuppressLint("MissingPermission")
    public static boolean isConnectionAcceptable(@NonNull final ConnectivityManager connectivityManager) {
        // Before API 23 the code reads the per-type NetworkInfo. Either lookup returns null on a
        // device without that radio, which counts as not connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
        } else {

            // Only the active network is checked; with none, the answer is false at once.
            final Network n = connectivityManager.getActiveNetwork();
            if(n == null){
                return false;
            }
            final NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);

            //For WiFi Check
            boolean wifiCheck = false;
            if (nc != null) {
                wifiCheck = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }

            //For Cellular network Check
            boolean mobileCheck = false;
            if (nc != null) {
                mobileCheck = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            // The result reflects transport only: an active ethernet network gives false, and a
            // Wi-Fi network without working internet still gives true, since no internet or
            // validated capability is read.
            return wifiCheck || mobileCheck;
        }
    }
}
