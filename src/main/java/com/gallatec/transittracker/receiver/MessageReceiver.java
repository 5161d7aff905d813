/*
 * Turns an incoming push broadcast into a notification and an EventBus post. onReceive takes the
 * JSON payload from the com.parse.Data extra and reads its message. Unless the
 * message_notification preference is off, it builds a launch intent for the app and shows a
 * notification: from Jelly Bean onward through showNotification's expanded big-text style, and
 * below that through a compat builder. The MessageEvent is posted whether or not a notification
 * was shown.
 */
package com.gallatec.transittracker.receiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.gallatec.metrotracker.R;
import com.gallatec.transittracker.notification.AlertSettings;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

	/**
	 * Called only from onReceive on Jelly Bean or later, which Notification.BigTextStyle needs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotification(Context context, String message, long when, Intent intent) {
		Notification.Builder builder = new Notification.Builder(context);
		// Notification channels exist only from Android O, hence the version check; the compat
		// path names the same "messages" channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("messages");
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras
		// for each message.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.notification);
		String contentTitle = context.getString(R.string.message_notification_title, context.getString(R.string.app_name));
		builder.setContentTitle(contentTitle);
		builder.setTicker(message);
		builder.setContentText(context.getString(R.string.tap_this_notification_for_details_));
		builder.setWhen(when);
		builder.setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setColor(context.getResources().getColor(R.color.color_primary));
		}
		AlertSettings settings = AlertSettings.load(context);
		builder.setDefaults(settings.getVibrateMode());
		Uri sound = settings.getRingtone();
		// A null or empty ringtone URI leaves the sound unset, so only the defaults from the
		// vibrate mode apply.
		if (sound != null && sound.toString().length() > 0) {
			builder.setSound(sound);
		}
		Notification notification = new Notification.BigTextStyle(builder).bigText(message).build();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 3 makes each new message replace the previous notification instead of
		// adding another; the compat path uses the same id.
		notificationManager.notify(3, notification);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long when = System.currentTimeMillis();
		try {
			// A missing payload returns here; a malformed one, or a missing "message" key, throws
			// JSONException. Then neither a notification nor the event is sent.
			String data = intent.getStringExtra("com.parse.Data");
			if (data == null) return;
			JSONObject json = new JSONObject(data);
			String message = json.getString("message");
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to true, so notifications show until the user turns the preference off.
			if (preferences.getBoolean("message_notification", true)) {
				String packageName = context.getApplicationContext().getPackageName();
				PackageManager packageManager = context.getPackageManager();
				Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				// The extra carries the type "message" to whichever activity the package launches.
				launchIntent.putExtra("com.gallatec.transittracker.ui.TransitTrackerActivity.EXTRA_INTENT_TYPE", "message");
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					showNotification(context, message, when, launchIntent);
				}
				else {
					// The pre-Jelly Bean fallback builds the same notification as showNotification
					// but without the big-text style or the accent color.
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "messages");
					builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setSmallIcon(R.drawable.notification);
					String contentTitle = context.getString(R.string.message_notification_title, context.getString(R.string.app_name));
					builder.setContentTitle(contentTitle);
					builder.setTicker(message);
					builder.setContentText(context.getString(R.string.tap_this_notification_for_details_));
					builder.setWhen(when);
					builder.setAutoCancel(true);
					AlertSettings settings = AlertSettings.load(context);
					builder.setDefaults(settings.getVibrateMode());
					Uri sound = settings.getRingtone();
					if (sound != null && sound.toString().length() > 0) {
						builder.setSound(sound);
					}
					Notification notification = builder.build();
					NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(3, notification);
				}
			}

			// Posted even when notifications are off. MessageEvent's constructor stores nothing,
			// so subscribers learn only that a message arrived.
			EventBus.getDefault().post(new MessageEvent(message));
		}
		catch (JSONException e) {
			// The failure is only logged.
			e.printStackTrace();
		}
	}

	// used to signal other components that a MessageReceiver event occurred
	public class MessageEvent {
		public MessageEvent(String message) {

		}
	}
}
