/*
 * Runs two countdowns from a service that a repeating alarm restarts about once a second, so each
 * onStartCommand call is one tick. Counters and titles live in static fields and in the "pref2"
 * SharedPreferences. Each tick reads them, advances them and writes them back, which lets ticks
 * whose intents carry no extras continue the run. The local countdown starts on startLocal 1,
 * stops on startLocal -1, can keep a foreground notification and posts a notification at its end.
 * The global countdown always runs and posts a notification each time it wraps. Every step
 * broadcasts both remaining counts to Reciver for Unity.
 */
package com.talvedor.tools;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Services extends Service {

	public String[] logs;// arrays to fill in logcat values.
	public int flager;
	public AlarmManager alarmManager;
	public Intent i;
	public PendingIntent pi;

	public String localNotificationTitle;
	public String globalNotificationTitle;

	public String localNotifiContextTitle;
	public String globalNotifiContextTitle;
	public String forgroundNotificationTitle;

	public static NotificationManager notificationManager;
	/**
	 * Ticks elapsed in the local countdown. The remaining count is maxCountdownTimerValue minus
	 * this.
	 */
	public static int currentTimerValue;
	public static int maxCountdownTimerValue = 10;
	/**
	 * Ticks elapsed in the global countdown, counted up to maxGlobalTimerValue.
	 */
	public static int currentGlobalTimerValue = 0;
	public static int maxGlobalTimerValue = 10;
	/**
	 * Takes the first startId and is then used as the notification id for both the local and the
	 * foreground notification, so each replaces the other.
	 */
	public int id = 0;
	public static boolean isStarted;
	private Timer timer = new Timer();
	public static int defaultMaxTimerValue = 0;
	public static boolean calculateCountdownNotification = false;
	public boolean allowToSendBroadcast = false;
	public boolean go = true;
	public Handler handler2 = new Handler();
	public static SharedPreferences sharedpreferences;
	public static Services instance = null;
	public static long GTime = 360000;
	public static long Ginterval = 1000;
	public static long LTime = 360000;
	public static long Linterval = 1000;
	public static long localTimerValue = 1500;
	public static GlobalNotificatinTimer globalTimer;
	public static NotificatinTimer localTimer;

	public boolean useForgroundNotifi = false;
	public Intent mainIntent;
	/**
	 * Returns the object set in onCreate. If there is none, it constructs one directly instead of
	 * going through the system.
	 */
	public static Services instance() {

		if (instance == null) {
			instance = new Services();
		}

		return instance;
	}

	public String packageName;

	@Override
	public void onCreate() {
		instance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Arms the repeating alarm whose PendingIntent drives every later onStartCommand tick.
		alarm(true);
		sharedpreferences = getSharedPreferences("pref2", Context.MODE_PRIVATE);

	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String timerValue = String.valueOf(currentTimerValue);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) // the system's restart of the sticky service
			intent = new Intent(this, Services.class);
		if (mainIntent == null)
			mainIntent = intent;

		// Keeps the first id so that notifications replace one another across ticks instead of
		// piling up.
		if (id == 0)
			id = startId;
		SharedPreferences.Editor editor = sharedpreferences.edit();

		// The package name is saved because ticks fired by the alarm carry no extras. Without a
		// saved value it falls back to this app's own package.
		if (intent.getStringExtra("packageName") != null) {
			packageName = intent.getStringExtra("packageName");
			editor.putString("packageName", intent.getStringExtra("packageName"));
			editor.commit();
		}

		else {
			packageName = sharedpreferences.getString("packageName", getApplicationContext().getPackageName());
		}

		if (intent.getStringExtra("localTimeNotifiTitle") != null) {
			editor.putString("localNotificationTitle", intent.getStringExtra("localTimeNotifiTitle"));
			editor.commit();
		}

		if (intent.getStringExtra("globalTimeNotifiTitle") != null) {

			editor.putString("globalNotificationTitle", intent.getStringExtra("globalTimeNotifiTitle"));
			editor.commit();
		}

		if (intent.getStringExtra("globalNotifiContextTitle") != null) {

			editor.putString("globalNotifiContextTitle", intent.getStringExtra("globalNotifiContextTitle"));
			editor.commit();
		}

		if (intent.getStringExtra("localNotifiContextTitle") != null) {
			editor.putString("localNotifiContextTitle", intent.getStringExtra("localNotifiContextTitle"));
			editor.commit();
		}

		if (intent.getStringExtra("forgroundNotificationTitle") != null) {

			editor.putString("forgroundNotificationTitle", intent.getStringExtra("forgroundNotificationTitle"));
			editor.commit();
		}

		// Any title that was never sent defaults to the app's package name.
		this.localNotificationTitle = sharedpreferences.getString("localNotificationTitle",
				getApplicationContext().getPackageName());
		this.globalNotificationTitle = sharedpreferences.getString("globalNotificationTitle",
				getApplicationContext().getPackageName());

		this.localNotifiContextTitle = sharedpreferences.getString("localNotifiContextTitle",
				getApplicationContext().getPackageName());
		this.globalNotifiContextTitle = sharedpreferences.getString("globalNotifiContextTitle",
				getApplicationContext().getPackageName());
		this.forgroundNotificationTitle = sharedpreferences.getString("forgroundNotificationTitle",
				getApplicationContext().getPackageName());

		// A start only resets the count when no local countdown is running. Example: running at 5
		// of 10, a new start with localTime 20 keeps the stored 5, while the block below raises
		// the max to 20, so 15 remain.
		if (intent.getIntExtra("startLocal", 0) == 1 && !calculateCountdownNotification) {
			// reset the timer value
			calculateCountdownNotification = true;
			currentTimerValue = 0;

			editor.putBoolean("calculateCountdownNotification", calculateCountdownNotification);
			editor.commit();

		}

		else {
			currentTimerValue = sharedpreferences.getInt("currentTimerValue", 0);
			calculateCountdownNotification = sharedpreferences.getBoolean("calculateCountdownNotification", false);
		}

		if (intent.getIntExtra("startLocal", 0) == 1) {

			// A missing localTime gives 0. With the count also at 0, the check below finds 0 < 0
			// false and posts the local notification on this same tick.
			maxCountdownTimerValue = intent.getIntExtra("localTime", 0);

		} else {
			// Uses the saved max, or 1000 if none was ever stored.
			maxCountdownTimerValue = sharedpreferences.getInt("maxCountdownTimerValue", 1000);
		}
		// This is the only place the flag is stored, and only ever as true. The value read back
		// below decides whether the foreground notification is shown.
		if (intent.getIntExtra("forgroundNotifi", 0) == 1) {

			useForgroundNotifi = true;

			editor.putBoolean("forgroundNotifi", useForgroundNotifi);

			editor.commit();

		}

		// startLocal -1 reaches this point after the block above has read the saved state, then
		// clears the flag and the count and removes the foreground notification.
		if(intent.getIntExtra("startLocal", 0) == -1)
		{
			calculateCountdownNotification = false;
			currentTimerValue = 0;
			stopForeground(true);
			editor.putBoolean("calculateCountdownNotification", calculateCountdownNotification);
			editor.putInt("currentTimerValue", currentTimerValue);
			editor.commit();
		}

		editor.putInt("maxCountdownTimerValue", maxCountdownTimerValue);
		editor.commit();

		useForgroundNotifi = sharedpreferences.getBoolean("forgroundNotifi", false);
		// Example with max 3: three ticks raise the count to 1, 2 and 3 and broadcast 2, 1 and 0
		// remaining. The fourth tick finds 3 < 3 false, posts the local notification and stops
		// counting.
		if (calculateCountdownNotification) {

			if (currentTimerValue < maxCountdownTimerValue) {

				currentTimerValue++;
				BroadCatster();
				if (useForgroundNotifi)
					ForgroundNotification();

			} else {

				stopForeground(true);
				localNotifacation();
				calculateCountdownNotification = false;
			}

		}

		// Writes the count and the flag back so the next alarm tick resumes from here.
		editor.putInt("currentTimerValue", currentTimerValue);
		editor.putBoolean("calculateCountdownNotification", calculateCountdownNotification);
		editor.commit();

		if (intent.getIntExtra("startGlobal", 0) == 1) {

			maxGlobalTimerValue = intent.getIntExtra("globalTime", 0);

		} else {
			// Defaults to 10 ticks when no global length was ever stored.
			maxGlobalTimerValue = sharedpreferences.getInt("maxGlobalTimerValue", 10);
		}
		editor.putInt("maxGlobalTimerValue", maxGlobalTimerValue);
		editor.commit();
		currentGlobalTimerValue = sharedpreferences.getInt("currentGlobalTimerValue", 0);

		// Example with max 10: the count climbs from 1 to 10 over ten ticks, and the eleventh tick
		// resets it to 0 and posts the global notification, so the cycle repeats every eleven
		// ticks. While the local countdown runs, a tick broadcasts twice.
		if (currentGlobalTimerValue < maxGlobalTimerValue) {

			currentGlobalTimerValue++;
			BroadCatster();

		} else {

			currentGlobalTimerValue = 0;
			globalNotifacation();
		}

		editor.putInt("currentGlobalTimerValue", currentGlobalTimerValue);
		editor.commit();

		// While a Unity activity exists, every notification this app has posted is cancelled at
		// the end of the tick, including one posted moments earlier.
		if (UnityPlayer.currentActivity != null) {
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// remove the notification
			nManager.cancelAll();
		}

		// After the system kills the service, it restarts it with a null intent, which is handled
		// at the top of this method.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Toast.makeText(this, "سرویس بازی غیر فعال شد.ممکن است مشکلاتی در بازی پیش آید !", Toast.LENGTH_LONG).show();
		// Cancels the repeating alarm created in alarm, so no further ticks are fired.
		alarmManager.cancel(pi);
	}

	public void alarm(boolean flag) {

		Intent i = new Intent(this, Services.class);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this again
		// replaces the alarm rather than adding another.
		pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		// restarts this service every second
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, 1000,
				pi);
	}

	public void cancelNotification(Context ctx) {

		notificationManager.cancelAll();
	}

	public int x;

	/**
	 * Sends an explicit broadcast to Reciver with the remaining counts. Example: max 10 with 4
	 * elapsed gives value 6.
	 */
	public void BroadCatster() {

		Intent intent = new Intent(this, Reciver.class);

		intent.setAction("IMEDIA_GETWAY_RECIVER_FILTER");
		intent.putExtra("value", maxCountdownTimerValue - currentTimerValue);
		intent.putExtra("value1", maxGlobalTimerValue - currentGlobalTimerValue);
		this.sendBroadcast(intent);

	}

	public void ForgroundNotification() {

		Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The title starts with the remaining count, e.g. "6  " followed by the foreground title.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(
						(maxCountdownTimerValue - currentTimerValue) + "  " + forgroundNotificationTitle)
				.setContentText(localNotifiContextTitle).setContentIntent(pendingIntent).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id, notification);
		// Uses the same id as the notify call, so each tick updates one notification in place.
		startForeground(id, notification);

	}

	public void localNotifacation() {
		Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
		notificationIntent.setPackage(packageName);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// setAutoCancel removes it when tapped. It shares id with the foreground notification and
		// so replaces it.
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(localNotificationTitle).setContentText(localNotifiContextTitle)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		notificationManager.notify(id, notification);

	}

	public void globalNotifacation() {

		Intent notificationIntent = new Intent(this, UnityPlayerActivity.class);
		notificationIntent.setPackage(packageName);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(globalNotificationTitle).setContentText(globalNotifiContextTitle)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);

		// The fixed id 1000 keeps the global notification separate from the one using id.
		notificationManager.notify(1000, notification);
	}

	/**
	 * The parameters shadow the static GTime and Ginterval fields, so only the passed values are
	 * used.
	 */
	public void StartGlobalTimer(long GTime, long Ginterval) {
		globalTimer = new GlobalNotificatinTimer(GTime, Ginterval);
		globalTimer.start();
	}

	public void StartLocalTimer(long LTime, long Linterval) {
		localTimer = new NotificatinTimer(LTime, Linterval);
		localTimer.start();
	}

	public class GlobalNotificatinTimer extends CountDownTimer {

		public GlobalNotificatinTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			globalNotifacation();

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// The cast applies before the division, so the seconds are truncated. Example: 359500
			// ms gives 359.
			currentGlobalTimerValue = (int) millisUntilFinished / 1000;

			BroadCatster();

		}

	}

	public class NotificatinTimer extends CountDownTimer {

		public NotificatinTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			localNotifacation();

		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Stores whole seconds left, in the same way as the global timer.
			currentTimerValue = (int) millisUntilFinished / 1000;

			BroadCatster();

		}
	}

	/**
	 * Each run advances the local count and refreshes the foreground notification. At the max it
	 * resets to 0 without posting a notification.
	 */
	private class mainTask extends TimerTask {

		@Override
		public void run() {
			if (currentTimerValue < maxCountdownTimerValue) {
				currentTimerValue++;
				BroadCatster();
				ForgroundNotification();
			}

			else {
				currentTimerValue = 0;
			}
		}
	}

	private void startServiceTimer() {
		// Runs mainTask at once and then every 1000 ms on the shared Timer.
		timer.scheduleAtFixedRate(new mainTask(), 0, 1000);
	}

	public static void CallBack(String reciver, String function, String arg) {

		UnityPlayer.UnitySendMessage(reciver, function, arg);
	}

	/**
	 * Sends text such as "maxTimerValue 10  allowToSendBroadcast false".
	 */
	public void CallBack() {
		String callBackMessage = "maxTimerValue " + maxCountdownTimerValue + "  "
				+ "allowToSendBroadcast " + allowToSendBroadcast;

		UnityPlayer.UnitySendMessage("NativeBridge", "Callback", callBackMessage);
	}

	// calling this method in order to get Current timer value.
	public void GetLocalTimerValue() {
		// Sends the elapsed count, not the remaining one.
		String callBackMessage = String.valueOf(currentTimerValue);

		CallBack("NativeBridge", "Callback", callBackMessage);
	}

	public void CallApplication() {
		Intent i = new Intent(this, UnityPlayerActivity.class);

		i.setPackage("com.Company.plugintest");
		startActivity(i);

	}

	public static String adbLogCatCommand = "/path/to/adb shell logcat -d";

	/**
	 * Runs the command and collects each stdout line, echoing it to System.out. Example: three
	 * output lines give a three-element array. On IOException it returns an empty array, and in
	 * every case the process is destroyed.
	 */
	public static String[] getAdbLogCat() {
		Process p = null;
		try {

			p = Runtime.getRuntime().exec(adbLogCatCommand);

			// Read the process's stdout line by line
			BufferedReader inStdOut = new BufferedReader(new InputStreamReader(p.getInputStream()));

			ArrayList<String> listLog = new ArrayList<String>();
			// Each String in the log
			String line;
			// Loop while there is a response from the adb shell
			while ((line = inStdOut.readLine()) != null) {
				// Print each line
				System.out.println(line);
				listLog.add(line);
			}

			return listLog.toArray(new String[] {});

		} catch (IOException e) {
			System.err.println(e);
			e.printStackTrace();

			return new String[] {};
		} finally {
			if (p != null)
				p.destroy();
		}
	}

}
