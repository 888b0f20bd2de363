/*
 * Posts two kinds of alert, a danger warning and a charge-complete message, and a tap on either
 * opens MainActivity. On API 26 and later each alert first registers its own notification channel
 * and is built with that channel id. Older versions use the channel-less builder with the default
 * sound. Danger alerts always use id 1006. A completion alert uses a time-based id on 26+ and 1004
 * below.
 */
package galtetia.batterychargealertmanagement.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import galtetia.batterychargealertmanagement.MainActivity;
import galtetia.batterychargealertmanagement.R;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationHelper {

	/**
	 * Health values 3, 5 and 7 select the message. Any other value gives an empty second line on API
	 * 26+ and no content text below 26. Both paths use id 1006, so a new danger alert replaces the
	 * previous one.
	 */
	public static void showDangerNotification(Context context, int health) {
		
		if (Build.VERSION.SDK_INT >= 26) {
			// A value from 0 to 9999 taken from the clock; it only travels as an intent extra,
			// since the notification itself is posted as 1006.
			final int nID = (int) (System.currentTimeMillis() % 10000);
			PendingIntent pi;
			
			String sChannel = "y-ch-danger-alert";
			String sChannelName = context.getResources().getString(R.string.cont_44);
			
			Intent noti = new Intent(context, MainActivity.class);
			noti.putExtra("NOTIFICATION_ID", nID);
			// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task
			// instead of stacking a new one, and NEW_TASK lets the launch work from a context that
			// is not an Activity.
			noti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			noti.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
			// there.
			if (Build.VERSION.SDK_INT >= 31) {
				// Request code 0 together with FLAG_UPDATE_CURRENT means a later call updates the
				// same pending intent, so its NOTIFICATION_ID extra is replaced by the newest
				// value.
				pi = PendingIntent.getActivity(context	// Activity context
						, 0
						, noti 						// Intent to launch
						, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT	// Flags
				);
			} else {
				pi = PendingIntent.getActivity(context	// Activity context
						, 0
						, noti 						// Intent to launch
						, PendingIntent.FLAG_UPDATE_CURRENT	// Flags
				);
			}
			
			// High importance lets the alert appear as a heads-up, and private lock-screen
			// visibility hides its content while the device is locked.
			NotificationChannel channel = new NotificationChannel(sChannel, sChannelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			
			final String msg;
			if (health == 3) {
				msg = context.getResources().getString(R.string.content_txt_64);
				
			} else if (health == 5) {
				msg = context.getResources().getString(R.string.content_txt_65);
				
			} else if (health == 7) {
				msg = context.getResources().getString(R.string.content_txt_66);
				
			} else {
				msg = "";
			}

			// For health 5 the text is content_txt_67, a newline, then content_txt_65; for any
			// other value the text ends with the newline.
			final String text = context.getResources().getString(R.string.content_txt_67) + "\n" + msg;
			Notification notification;
			
			notification = new NotificationCompat.Builder(context, sChannel)
					.setContentText(text)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(Notification.CATEGORY_REMINDER)
					.setSmallIcon(R.drawable.push_icon)
					.setFullScreenIntent(pi, true)
					.build();
			
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);

			// Posting waits 5000 ms on the timer's background thread, and the task cancels its
			// timer so that thread ends after the single run.
			Timer timer = new Timer();
			
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					manager.notify(1006, notification);
				}
			};
			
			timer.schedule(task, 5000);
			
			return;
		}
		
		// Without channels, health 3, 5 and 7 set both the ticker and the content text, and any
		// other value leaves only the title.
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent pintent;
		
		if (Build.VERSION.SDK_INT >= 31) {
			pintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setSmallIcon(getNotificationIcon());
		 
		if (health == 3) {
			builder.setTicker(context.getResources().getString(R.string.content_txt_64));
			builder.setContentText(context.getResources().getString(R.string.content_txt_64));
			
		} else if (health == 5) {
			builder.setTicker(context.getResources().getString(R.string.content_txt_65));
			builder.setContentText(context.getResources().getString(R.string.content_txt_65));
			
		} else if (health == 7) {
			builder.setTicker(context.getResources().getString(R.string.content_txt_66));
			builder.setContentText(context.getResources().getString(R.string.content_txt_66));
			
		}
		
		builder.setWhen(System.currentTimeMillis());
		builder.setNumber(0);
		builder.setContentTitle(context.getResources().getString(R.string.content_txt_67));
		 
		builder.setDefaults(Notification.DEFAULT_SOUND);

		builder.setContentIntent(pintent);
		builder.setAutoCancel(true);

		// The same id as the API 26+ branch, so each danger alert replaces the one before it.
		manager.notify(1006, builder.build());
		 
	}
	
	public static void showCompleteNotification(Context context) {
		
		if (Build.VERSION.SDK_INT >= 26) {
			// A clock time ending in 12345 ms gives id 2345, so completion alerts on 26+ usually
			// stack instead of replacing each other.
			final int nID = (int) (System.currentTimeMillis() % 10000);
			PendingIntent pi;
			
			String sChannel = "y-ch-complete";
			String sChannelName = context.getResources().getString(R.string.cont_44);
			
			if (Build.VERSION.SDK_INT >= 31) {
				pi = PendingIntent.getActivity(context	// Activity context
						, 0
						, new Intent(context, MainActivity.class)						// Intent to launch
						, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT	// Flags
				);
			} else {
				pi = PendingIntent.getActivity(context	// Activity context
						, 0
						, new Intent(context, MainActivity.class)						// Intent to launch
						, PendingIntent.FLAG_UPDATE_CURRENT	// Flags
				);
			}
			
			NotificationChannel channel = new NotificationChannel(sChannel, sChannelName, NotificationManager.IMPORTANCE_HIGH);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			
			// This branch shows content_txt_39 with no title, while the older branch uses
			// info_contents_txt_5 as its title and info_contents_txt_4 as its text.
			final String text = context.getResources().getString(R.string.content_txt_39);
			Notification notification;

			notification = new NotificationCompat.Builder(context, sChannel)
					.setContentText(text)
					.setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setSmallIcon(R.drawable.push_icon)
					.setContentIntent(pi)
					.build();
			
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			manager.notify(nID, notification);
			
			return;
			
		}
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pintent;
		
		if (Build.VERSION.SDK_INT >= 31) {
			pintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pintent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setSmallIcon(getNotificationIcon());
		builder.setTicker(context.getResources().getString(R.string.info_contents_txt_5));
		builder.setWhen(System.currentTimeMillis());
		builder.setNumber(0);
		builder.setContentTitle(context.getResources().getString(R.string.info_contents_txt_5));
		builder.setContentText(context.getResources().getString(R.string.info_contents_txt_4));
		 
		builder.setDefaults(Notification.DEFAULT_SOUND);

		builder.setContentIntent(pintent);
		builder.setAutoCancel(true);

		// A fixed id, so below API 26 a new completion alert replaces the previous one.
		manager.notify(1004, builder.build());
	}
	
	/**
	 * Used only on the pre-26 paths: LOLLIPOP is API 21, so API 21 to 25 gets push_icon and
	 * earlier versions get the launcher icon.
	 */
	private static int getNotificationIcon() {
        boolean whiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return whiteIcon ? R.drawable.push_icon : R.mipmap.ic_luancher;
	} 
}
