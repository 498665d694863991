/*
 * Schedules and shows one-off local notifications. A broadcast without ACTION_ALARM is a request.
 * It arms an AlarmManager alarm that later sends this receiver an ACTION_ALARM broadcast carrying
 * the same id and msg. That broadcast then posts a notification that opens FishingMainActivity
 * when tapped. The id keys both pending intents and the notification, so one id holds at most one
 * pending alarm and one visible notification.
 */
package kr.co.ellevia.StoryOfSea;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

// setAlarm 이 보낸 id, time(초), msg 로 알람을 걸고, 알람이 오면 msg 로 알림을 띄운다
public class AlarmBroadCastReceiver extends BroadcastReceiver {
	static final String LOG_TAG = "UnityAndroid";
	static final String ACTION_ALARM = "kr.co.ellevia.StoryOfSea.ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id becomes 0, so every request without an id shares one alarm slot and one
		// notification slot.
		int id = intent.getIntExtra("id", 0);
		String msg = intent.getStringExtra("msg");

		if (ACTION_ALARM.equals(intent.getAction())) {
			Log.d(LOG_TAG, "alarm id[" + id + "] msg[" + msg + "]");
			// 런처와 같은 인텐트: 게임이 떠 있으면 그 태스크를 앞으로, 아니면 새로 시작
			Intent open = new Intent(context, FishingMainActivity.class);
			open.setAction(Intent.ACTION_MAIN);
			open.addCategory(Intent.CATEGORY_LAUNCHER);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code id keeps each id's PendingIntent separate, and FLAG_UPDATE_CURRENT
			// swaps in this intent if one already exists.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setTicker(msg)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, notification);
		} else {
			int time = intent.getIntExtra("time", 0);
			Log.d(LOG_TAG, "set alarm id[" + id + "] after " + time + "s msg[" + msg + "]");
			Intent alarm = new Intent(context, AlarmBroadCastReceiver.class);
			alarm.setAction(ACTION_ALARM);
			alarm.putExtra("id", id);
			alarm.putExtra("msg", msg);
			// The same request code and action are used with FLAG_UPDATE_CURRENT. Setting an id
			// again therefore yields an equal PendingIntent, and AlarmManager.set replaces the
			// earlier alarm instead of adding a second one.
			PendingIntent pi = PendingIntent.getBroadcast(context, id, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Elapsed realtime counts time while the device sleeps and ignores wall-clock changes.
			// For example, time 30 fires 30000 ms later; the 1000L keeps the product in long.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time * 1000L, pi);
		}
	}
}
