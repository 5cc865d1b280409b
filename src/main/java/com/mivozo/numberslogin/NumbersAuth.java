/*
 * Bridges a Unity game to an external app for login. Init stores the client settings and a Java
 * callback in static fields, and authenticate sends them as extras of an explicit intent to that
 * app's package. The activity result with request code AUTH_REQ_CODE is then searched for an
 * "accessToken" extra. Every stage reports to the Unity object "Numbers" through setAccessToken,
 * so it receives "Init", then "authenticate", then the token itself. Init has to run before
 * authenticate, or the extras are sent as null.
 */
package com.mivozo.numberslogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NumbersAuth extends UnityPlayerActivity {
    public static final int AUTH_REQ_CODE = 2344;

    private static String clientId;
    private static String clientSecret;
    private static String redirectUrl;
    private static String scope;
    private static String accessToken;
    private static NumbersAuthCallback numbersAuthCallback;


    /**
     * Overwrites all settings on every call, so a later Init replaces the earlier callback.
     */
    public static void Init (String _clientId, String _clientSecret, String _redirectUrl, String _scope, NumbersAuthCallback _numbersAuthCallback) {
        clientId = _clientId;
        clientSecret = _clientSecret;
        redirectUrl = _redirectUrl;
        scope = _scope;
        numbersAuthCallback = _numbersAuthCallback;
        Callback("Init");
    }

    public static void authenticate(Activity act){

        Intent authIntent = new Intent();
        authIntent.setAction("com.imnumbers.numbers.xternal.auth");
        authIntent.setPackage("com.imnumbers.numbers");

        authIntent.putExtra("clientId", clientId);
        authIntent.putExtra("clientSecret", clientSecret);
        authIntent.putExtra("scope", scope);
        authIntent.putExtra("redirectUrl", redirectUrl);


        // The result reaches handleOnActivityResult only through this class's onActivityResult, so
        // act must be a NumbersAuth activity or call handleOnActivityResult itself.
        act.startActivityForResult(authIntent, AUTH_REQ_CODE);
        // Runs as soon as the launch is requested, not once login finishes.
        Callback("authenticate");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        handleOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true for AUTH_REQ_CODE whether login worked or not, and false for any other code so
     * the caller knows the result was not consumed. onFailure fires when the result is not
     * RESULT_OK, the extras are missing, or there is no "accessToken" string.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == AUTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    accessToken = extra.getString("accessToken");
                    if (accessToken != null) {
                        // Unity gets the token before the Java callback does, and through the same
                        // method that received "Init" and "authenticate".
                        Callback(accessToken);
                        if (numbersAuthCallback != null)
                            numbersAuthCallback.onAuthenticated(accessToken);
                        return true;
                    }
                }
            }
            if (numbersAuthCallback != null)
                numbersAuthCallback.onFailure();
            return true;
        }

       return false;
    }

    static public void Callback(String message) {
        UnityPlayer.UnitySendMessage("Numbers", "setAccessToken", message);
    }

    public interface NumbersAuthCallback {
        void onAuthenticated(String accessToken);
        void onFailure();
    }

}
