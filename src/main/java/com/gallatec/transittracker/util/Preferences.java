/*
 * Reads and writes boolean flags in the default shared preferences, using as the key the string
 * resource whose id is passed.
 */
package com.gallatec.transittracker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

  private static SharedPreferences prefs(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static boolean getFlag(int key, boolean defaultValue, Context context) {
    return prefs(context).getBoolean(context.getString(key), defaultValue);
  }

  private static SharedPreferences.Editor editor(Context context) {
    return prefs(context).edit();
  }

  public static void setFlag(int key, boolean flag, Context context) {
    // Every setFlag call locks the same interned string literal, so their commits run one at a
    // time; commit writes synchronously.
    synchronized ("synchronizer") {
      editor(context)
        .putBoolean(context.getString(key), flag)
        .commit();
    }
  }
}
