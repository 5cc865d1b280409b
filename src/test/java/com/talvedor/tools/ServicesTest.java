/*
 * Robolectric tests for the Services timer service, driven as the system would drive it. start
 * builds a fresh service from an intent, and tick replays the intent of the repeating alarm that a
 * start schedules; a countdown started at 5 reads 4 after start and 3 after one tick. Settings and
 * timer values persist in the pref2 shared preferences, so they carry over when start builds a new
 * service. Results are read from those preferences, the app's broadcasts, posted notifications and
 * UnityPlayer.messages. Tests that build a NumbersAuth activity play the game being on screen, and
 * the rest leave UnityPlayer.currentActivity null.
 */
package com.talvedor.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mivozo.numberslogin.NumbersAuth;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Services> controller;
    private int startId;

    @Before
    public void reset() {
        // These statics are reset so no test inherits a running instance, a showing game, a
        // pending countdown notification or earlier messages.
        Services.calculateCountdownNotification = false;
        Services.instance = null;
        UnityPlayer.currentActivity = null;
        UnityPlayer.messages.clear();
    }

    private Services start(Intent intent) {
        // startId grows across start and tick so every delivery has its own id, and the main
        // looper then runs what the command posted before the test checks.
        controller = Robolectric.buildService(Services.class, intent).create().startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm's one-second restart: the service is started again with the alarm's intent. */
    private void tick() {
        // Needs an earlier start, since that schedules the alarm. The replayed intent goes to the
        // same controller, so the same service instance receives it.
        Intent restart = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        controller.withIntent(restart).startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs() {
        // Services keeps its settings and timer values in the private preferences file pref2.
        return app.getSharedPreferences("pref2", Context.MODE_PRIVATE);
    }

    private List<Integer> broadcastValues(String name) {
        List<Integer> values = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            values.add(sent.getIntExtra(name, -1));
        return values;
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void startKeepsTheSettingsAndSetsTheRepeatingAlarm() {
        start(new Intent(app, Services.class).putExtra("packageName", "com.game")
                .putExtra("localTimeNotifiTitle", "Local"));
        assertEquals("com.game", prefs().getString("packageName", null));
        // The title extra is stored under a different key, localNotificationTitle.
        assertEquals("Local", prefs().getString("localNotificationTitle", null));
        // With no global title given, the test expects the app's package name as the title.
        assertEquals("com.talvedor.tools", controller.get().globalNotificationTitle);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm repeats every 1000 ms and targets Services itself, which is what tick replays.
        assertEquals(1000, alarm.interval);
        assertEquals(Services.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void localCountdownCountsATickAndEndsWithTheLocalNotification() {
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 2)
                .putExtra("localTimeNotifiTitle", "Local"));
        tick();
        // After start and one tick the two-second countdown has not ended, so nothing is posted;
        // the second tick ends it.
        assertEquals(0, notifications().size());
        tick();
        // each tick broadcasts once for the countdown and once for the global timer
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), broadcastValues("value"));
        assertEquals("Local", title(notifications().getAllNotifications().get(0)));
        assertTrue(UnityPlayer.messages.isEmpty()); // the game doesn't show

        // A new service still finds the stored settings, and startLocal -1 then stops the
        // countdown, zeroing the stored value and the notification flag.
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 5));
        start(new Intent(app, Services.class).putExtra("startLocal", -1));
        assertEquals(0, prefs().getInt("currentTimerValue", -1));
        assertFalse(prefs().getBoolean("calculateCountdownNotification", true));
    }

    @Test
    public void globalTimerEndsWithItsNotificationAndStartsOver() {
        start(new Intent(app, Services.class).putExtra("startGlobal", 1).putExtra("globalTime", 1)
                .putExtra("globalTimeNotifiTitle", "Global"));
        tick();
        assertEquals("Global", title(notifications().getNotification(1000)));
        tick();
        assertEquals(Arrays.asList(0, 0), broadcastValues("value1"));
        // After ending, the global timer is set back to its globalTime, here 1, and counts again.
        assertEquals(1, prefs().getInt("currentGlobalTimerValue", -1));
    }

    @Test
    public void foregroundNotificationShowsTheTimeLeft() {
        Services service = start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 3)
                .putExtra("forgroundNotifi", 1).putExtra("forgroundNotificationTitle", "Left"));
        // localTime 3 reads 2 after start. The title joins the seconds left, two spaces and the
        // configured title.
        assertEquals("2  Left", title(shadowOf(service).getLastForegroundNotification()));
        tick();
        assertEquals("1  Left", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals(1, notifications().size()); // one notification, not one a restart
    }

    @Test
    public void theSystemsRestartWithoutAnIntentGoesOnCounting() {
        Services service = start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 5));
        // The system may restart a service with a null intent, and the test expects the stored
        // countdown to keep falling below its starting 5.
        service.onStartCommand(null, 0, ++startId);
        assertEquals(2, prefs().getInt("currentTimerValue", -1));
    }

    @Test
    public void whileTheGameShowsEachTickClearsTheNotifications() {
        // Setting up the game's activity stands for the game being on screen.
        Robolectric.buildActivity(NumbersAuth.class).setup();
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 0)
                .putExtra("startGlobal", 1).putExtra("globalTime", 0));
        // With times of 0 both timers end at start, yet nothing stays posted because the game
        // shows.
        assertEquals(0, notifications().size());
    }

    @Test
    public void whileTheGameShowsReciverPassesTheValuesToUnity() {
        Robolectric.buildActivity(NumbersAuth.class).setup();
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 5)
                .putExtra("startGlobal", 1).putExtra("globalTime", 7));
        // Each delivery subtracts a second: local 5 gives 4 after start and 3 after the tick, and
        // global 7 gives 6 and then 5.
        assertEquals("NativeBridge.LocalTimerCallback 4", UnityPlayer.messages.get(0));
        tick(); // the one Reciver from the manifest takes the next tick's values
        assertEquals(Arrays.asList("NativeBridge.LocalTimerCallback 3", "NativeBridge.GlobalTimerCallback 5"),
                UnityPlayer.messages.subList(UnityPlayer.messages.size() - 2, UnityPlayer.messages.size()));
    }

    @Test
    public void timersStartedThroughInstanceTickToUnityAndEndWithTheirNotification() {
        Robolectric.buildActivity(NumbersAuth.class).setup();
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 9)
                .putExtra("localTimeNotifiTitle", "Local").putExtra("globalTimeNotifiTitle", "Global"));
        // Drops the messages from start so only the ticks of the two instance timers are compared.
        UnityPlayer.messages.clear();
        Services.instance().StartLocalTimer(2000, 1000);
        // Runs the main looper three seconds ahead so the timer started above can run out before
        // its notification is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Local", title(notifications().getAllNotifications().get(0)));
        Services.instance().StartGlobalTimer(2000, 1000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Global", title(notifications().getNotification(1000)));
        // each tick broadcasts 9 less the local timer's seconds left and 10 less the global one's
        assertEquals(Arrays.asList("NativeBridge.LocalTimerCallback 7", "NativeBridge.GlobalTimerCallback 9",
                "NativeBridge.LocalTimerCallback 8", "NativeBridge.GlobalTimerCallback 9",
                "NativeBridge.LocalTimerCallback 8", "NativeBridge.GlobalTimerCallback 8",
                "NativeBridge.LocalTimerCallback 8", "NativeBridge.GlobalTimerCallback 9"), UnityPlayer.messages);
    }

    @Test
    public void runningServiceClearsNotificationsAndOpensTheGame() {
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 0));
        // A localTime of 0 ends the countdown at start, and with no game showing its notification
        // stays posted.
        assertEquals(1, notifications().size());
        Services.instance().cancelNotification(app);
        assertEquals(0, notifications().size());
        Services.instance().CallApplication();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getAdbLogCatReturnsTheLinesTheCommandPrinted() {
        // The command is swapped for one that prints two lines, so the result is that output split
        // into lines.
        Services.adbLogCatCommand = "printf one\\ntwo\\n";
        assertEquals(Arrays.asList("one", "two"), Arrays.asList(Services.getAdbLogCat()));
        Services.adbLogCatCommand = "/no/such/logcat";
        // A command that cannot be run gives an empty array.
        assertEquals(0, Services.getAdbLogCat().length);
    }

    @Test
    public void stoppingShowsTheToastAndCancelsTheAlarm() {
        start(new Intent(app, Services.class));
        // Destroying the service is expected to show this toast and remove the repeating alarm.
        controller.destroy();
        assertEquals("سرویس بازی غیر فعال شد.ممکن است مشکلاتی در بازی پیش آید !", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void unityCallsThroughInstance() {
        start(new Intent(app, Services.class).putExtra("startLocal", 1).putExtra("localTime", 3));
        Services.instance().GetLocalTimerValue();
        Services.instance().CallBack();
        Services.CallBack("Game", "Say", "hi");
        // These calls reach Unity with no game activity set, unlike the timer ticks. The static
        // CallBack forwards its three arguments unchanged as one message.
        assertEquals(Arrays.asList("NativeBridge.Callback 1", "NativeBridge.Callback maxTimerValue 3  allowToSendBroadcast false",
                "Game.Say hi"), UnityPlayer.messages);
    }
}
