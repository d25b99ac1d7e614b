/*
 * Classifies the active network as Wi-Fi, mobile or none, and maps that class to a short status
 * message.
 */
package com.allezo.quotes.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionType {


    public static int NONE = 0, WIFI = 1, MOBILE = 2;

    /**
     * Any other active network type, such as ethernet, also returns NONE, as does having no active
     * network at all.
     */
    public static int getConnectionType(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return MOBILE;

        }
        return NONE;
    }

    public static String getConnectionMessage(Context context) {
        int connectionStatus = ConnectionType.getConnectionType(context);
        if (connectionStatus == ConnectionType.WIFI) {
            return
                    "Wifi enabled";
        } else if (connectionStatus == ConnectionType.MOBILE) {
            return
                    "Mobile data enabled";
        } else if (connectionStatus == ConnectionType.NONE) {
            return
                    "Not connected to Internet";
        }
        return null;
    }

}
