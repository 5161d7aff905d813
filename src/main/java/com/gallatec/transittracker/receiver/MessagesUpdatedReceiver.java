package com.gallatec.transittracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import j.a.a.c;

public class MessagesUpdatedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Carries no data; subscribers only learn that the messages changed.
		c.b().a(new MessagesUpdatedEvent());
	}

	// used to signal other components that a MessagesUpdatedReceiver event occurred
	public class MessagesUpdatedEvent {

	}
}
