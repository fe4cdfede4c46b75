package com.bribevan.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bribevan.android.activities.MenuActivity;

/**
 * Receives push messages and hands them on as the live action broadcast the menu screens listen
 * for (MenuActivity), with the message's extras ("type", "thread_id", "duid", "username",
 * "mutual_match").
 */
public class GCMMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent liveAction = new Intent(MenuActivity.LIVE_ACTION);
		// Limiting the broadcast to this package keeps other apps from receiving the message's
		// extras.
		liveAction.setPackage(context.getPackageName());
		// Every extra of the push intent is copied, so new keys pass through without changes here.
		liveAction.putExtras(intent);
		context.sendBroadcast(liveAction);
	}
}
