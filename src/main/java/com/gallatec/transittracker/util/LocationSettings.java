/*
 * Reports whether the secure settings list any allowed location provider.
 */
package com.gallatec.transittracker.util;

import android.content.Context;
import android.provider.Settings;

public class LocationSettings {

  //  any location provider
  public static boolean isLocationEnabled(Context context) {
    String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    // A null or empty provider list means no provider is allowed.
    return locationProviders != null && locationProviders.length() > 0;
  }
}
