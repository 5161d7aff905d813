/*
 * Builds the sound and vibration choice for alerts from the default shared preferences, resolved
 * once when load runs; callers then read the ringtone URI and a Notification defaults bitmask from
 * the result.
 */
package com.gallatec.transittracker.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class AlertSettings {

  private int vibrateMode;
  private Uri ringtone;

  public AlertSettings(int vibrateMode, Uri ringtone) {

    this.vibrateMode = vibrateMode;
    this.ringtone = ringtone;
  }
  
  public static AlertSettings load(Context context) {
    
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    
    String ringtoneUriString = pref.getString("alerts_ringtone", null);
    Uri ringtoneUri = ringtoneUriString != null ? Uri.parse(ringtoneUriString) : null;
    
    // An unset ringtone preference falls back to the system's default notification sound.
    if (ringtoneUri == null) {
      ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
    }
    
    //  determine vibrate
    String vibratePref = pref.getString("alerts_vibration", "Always");
    int vibrateMode;
    AudioManager m = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    
    // A missing preference counts as "Always", which vibrates regardless; "Only in vibrate mode"
    // vibrates only if the ringer is in vibrate mode at this moment; any other stored value gives
    // lights only, and lights are set in every case.
    if (vibratePref.equals("Always") || (vibratePref.equals("Only in vibrate mode") && m.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
      vibrateMode = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
    } else {
      vibrateMode = Notification.DEFAULT_LIGHTS;
    }

    return new AlertSettings(vibrateMode, ringtoneUri);
  }

  public int getVibrateMode() {
    return vibrateMode;
  }

  public Uri getRingtone() {
    return ringtone;
  }
}
