/*
 * Receives the broadcasts sent by Services.BroadCatster and passes both remaining counts to
 * Unity's "NativeBridge" as strings, through LocalTimerCallback and GlobalTimerCallback.
 */
package com.talvedor.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class Reciver extends BroadcastReceiver {

	Context ctx;
	Intent mainIntent;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Keeps only the first context and intent seen by this receiver object.
		if (ctx == null)
			ctx = context;
		if (mainIntent == null)
			mainIntent = intent;

		// -1 is reported when a count extra is absent.
		final int defaultValue = -1;
		// Nothing is forwarded unless a Unity activity exists.
		if (UnityPlayer.currentActivity != null) {
			UnityPlayer.UnitySendMessage("NativeBridge", "LocalTimerCallback",
					String.valueOf(intent.getIntExtra("value", defaultValue)));
			UnityPlayer.UnitySendMessage("NativeBridge", "GlobalTimerCallback",
					String.valueOf(intent.getIntExtra("value1", defaultValue)));
		}
	}
}
