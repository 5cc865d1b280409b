/*
 * Runs the plugins end to end as a Unity game would and prints what happens rather than asserting
 * it. The game's activity signs in through NumbersAuth, and the Numbers app's reply and broadcast
 * are simulated. Services is then started with every title and both timers. The loop replays the
 * alarm's restart intent once a second and clears UnityPlayer.currentActivity from the third
 * second on, so the countdown ends while the game is closed.
 */
package com.talvedor.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.mivozo.numberslogin.NumbersAuth;
import com.mivozo.numberslogin.NumbersReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** The start: plays the Unity game's part (and the Numbers app's answers) under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() {
        // the game's activity opens, and its scripts sign in
        NumbersAuth game = Robolectric.buildActivity(NumbersAuth.class).setup().get();
        NumbersAuth.Init("example-client", "example-secret", "example://signed-in", "profile",
                new NumbersAuth.NumbersAuthCallback() {
                    public void onAuthenticated(String accessToken) { System.out.println("signed in: " + accessToken); }
                    public void onFailure() { System.out.println("sign-in failed"); }
                });
        // Init comes first, as in the tests, so authenticate sends these settings.
        NumbersAuth.authenticate(game);

        // the Numbers app answers the request, then broadcasts the token
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        // A reply carrying a token makes the callback print "signed in: token-123".
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("accessToken", "token-123"));
        game.sendBroadcast(new Intent(game, NumbersReceiver.class).putExtra("accessToken", "token-123"));
        // Running the main looper delivers the broadcast to NumbersReceiver.
        ShadowLooper.idleMainLooper();

        // the game starts the timer service
        Intent start = new Intent(game, Services.class).putExtra("packageName", game.getPackageName())
                .putExtra("localTimeNotifiTitle", "Your chest is ready").putExtra("localNotifiContextTitle", "Come and open it")
                .putExtra("globalTimeNotifiTitle", "Daily reward").putExtra("globalNotifiContextTitle", "A new day has begun")
                .putExtra("forgroundNotificationTitle", "seconds left").putExtra("startLocal", 1).putExtra("localTime", 3)
                .putExtra("startGlobal", 1).putExtra("globalTime", 60).putExtra("forgroundNotifi", 1);
        // The first start uses startId 1, and the loop goes on with 2 to 4.
        ServiceController<Services> service = Robolectric.buildService(Services.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        AlarmManager alarmManager = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // The alarm's saved intent is read once and replayed on every pass, as the repeating alarm
        // would deliver it.
        Intent restart = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm().operation).getSavedIntent();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));
        for (int second = 2; second <= 4; second++) { // one restart a second: the countdown ends at 3
            // The countdown of 3 reads 2 after start and 1 at second 2, then ends at second 3, so
            // its end is handled as with the game closed.
            if (second == 3) {
                System.out.println("-- the game closes");
                UnityPlayer.currentActivity = null;
            }
            service.withIntent(restart).startCommand(0, second);
            ShadowLooper.idleMainLooper();
            Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
            // A pass may leave the service with no foreground notification, hence the null check.
            if (foreground != null)
                System.out.println("foreground: " + foreground.extras.getString(Notification.EXTRA_TITLE));
        }
        // Prints the title and text of every notification the service posted.
        for (Notification posted : notifications.getAllNotifications())
            System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
