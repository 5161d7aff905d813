/*
 * Checks whether the device has a connected network.
 */
package com.gallatec.transittracker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

  //  true while a network connection is up (needs ACCESS_NETWORK_STATE)
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service and no active network both count as offline.
    NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
    return info != null && info.isConnected();
  }
}
