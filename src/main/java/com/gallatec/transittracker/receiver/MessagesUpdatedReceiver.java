package com.gallatec.transittracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

public class MessagesUpdatedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Carries no data; subscribers only learn that the messages changed.
		EventBus.getDefault().post(new MessagesUpdatedEvent());
	}

	// used to signal other components that a MessagesUpdatedReceiver event occurred
	public class MessagesUpdatedEvent {

	}
}
