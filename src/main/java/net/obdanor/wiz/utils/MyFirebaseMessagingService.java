/*
 * Turns each incoming push message into a system notification that reopens the splash screen. The
 * title falls back to the app name and the body comes from the notification payload. An optional
 * url comes from the data map, and all three travel on the launch intent as extras. A message
 * yields nothing only when it has no notification part and no url. On Android O and later the
 * channel is created before posting, under the same id the builder uses.
 */
package net.obdanor.wiz.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import net.obdanor.wiz.R;
import net.obdanor.wiz.activities.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private final static String TAG = "MyFirebaseMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		if (remoteMessage != null){

			String title = "";
			String body = "";
			String url = "";
			RemoteMessage.Notification notification = remoteMessage.getNotification();
			if (notification != null) {

				// An empty or missing title is replaced by the app name, so any message with a
				// notification part passes the check further down.
				if (remoteMessage.getNotification().getTitle() != null && remoteMessage.getNotification().getTitle().length() > 0) {
					title = remoteMessage.getNotification().getTitle();
				}else {
					title = getString(R.string.app_name);
				}

				if (remoteMessage.getNotification().getBody() != null && remoteMessage.getNotification().getBody().length() > 0) {
					body = remoteMessage.getNotification().getBody();
				}

			}

			if (remoteMessage.getData() != null && remoteMessage.getData().get("url") != null && remoteMessage.getData().get("url").length() > 0) {
				url = remoteMessage.getData().get("url");
			}

			if ((title != null && title.length() > 0) || (body != null && body.length() > 0) || (url != null && url.length() > 0)) {
				// The random id, from 0 to 9999, serves as both the notification id and the
				// pending intent's request code, so separate messages rarely replace each other or
				// share one intent; a repeated id overwrites the earlier notification.
				int notificationID = (new Random()).nextInt(10000);

				Intent intent = new Intent(this, SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("body", body);
				intent.putExtra("title", title);
				intent.putExtra("url", url);

				// FLAG_ONE_SHOT lets the intent fire only once, and FLAG_IMMUTABLE keeps the
				// extras exactly as they are set here.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
						.setSmallIcon(R.drawable.ic_stat_ic_notification)
						.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPink))
						.setContentTitle(title)
						.setContentText(body)
						.setAutoCancel(true)
						.setChannelId(getString(R.string.default_notification_channel_id))
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
						.setContentIntent(pendingIntent);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
					channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

					if (notificationManager != null) {
						// Creating a channel whose id already exists does not reset importance a
						// user has changed, so repeating this for every message is harmless.
						notificationManager.createNotificationChannel(channel);
					}
				}

				if (notificationManager != null) {
					notificationManager.notify(notificationID, notificationBuilder.build());
				}

			}

		}
	}


}
