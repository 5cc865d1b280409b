/*
 * Relays a broadcast's "accessToken" string extra to the Unity object "Numbers" through
 * setAccessToken, and ignores broadcasts that lack it.
 */
package com.mivozo.numberslogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NumbersReceiver extends BroadcastReceiver {
    private static NumbersReceiver instance = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        String accessToken = intent.getStringExtra("accessToken");
        if (accessToken != null) {
            UnityPlayer.UnitySendMessage("Numbers", "setAccessToken", accessToken);
        }

    }


    /**
     * Creates the single static instance only once. This does not register it for broadcasts.
     */
    public static void createInstance() {
        if (instance == null) {
            instance = new NumbersReceiver();
        }
    }

}
