/*
 * Keeps a cast session visible as a foreground-service notification. It shows the device name, the
 * current item's title and a Disconnect action. The service registers a listener with CastActivity
 * when it is created. Player status updates redraw the notification, and a receiver disconnect
 * stops the service. The Disconnect action comes back to this same service as an intent with
 * ACTION_DISCONNECT, which tears the cast down through CastActivity.destroyCast. onDestroy
 * unregisters the listener and removes the notification.
 */
package com.bravazo.flickfolio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bravazo.flickfolio.operations.Bravazo;

/**
 * Keeps an ongoing notification while a cast session runs: the device's name, the item on the TV and a
 * disconnect action. CastActivity starts it when the
 * session connects and stops it in destroyCast.
 */
public class CastNotificationService extends Service
{
	/** Told by CastActivity of the remote player's state and of the receiver going away. */
	public interface Listener
	{
		/** activity is the gallery that is casting, or null. */
		void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity);
		void onApplicationDisconnected(int errorCode);
	}

	/**
	 * startForeground and the later notify calls share this ID, so each update replaces the one
	 * notification rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 7345;
	/**
	 * The action of the intent that the notification's Disconnect button sends back to
	 * onStartCommand.
	 */
	private static final String ACTION_DISCONNECT = "com.bravazo.flickfolio.CastNotificationService.DISCONNECT";

	@Override
	public void onCreate()
	{
		super.onCreate();
		CastActivity.addCastListener(mListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system may start the service again with a null intent; that case falls through to
		// showing the notification.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_DISCONNECT.equals(action))
		{
			// destroyCast stops this service too.
			CastActivity.destroyCast(this);
			return START_NOT_STICKY;
		}
		// Every start except a disconnect puts the service in the foreground with a fresh
		// notification.
		showNotification(true);
		// START_NOT_STICKY: if the process is killed, the service is not recreated without a new
		// start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		CastActivity.removeCastListener();
		// Passing true also removes the notification that startForeground posted.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Status updates only refresh the text of the existing notification, so they use notify rather
	 * than startForeground.
	 */
	private final Listener mListener = new Listener()
	{
		@Override
		public void onRemoteMediaPlayerStatusUpdated(GalleryActivity activity)
		{
			showNotification(false);
		}

		@Override
		public void onApplicationDisconnected(int errorCode)
		{
			stopSelf();
		}
	};

	private PendingIntent serviceIntent(String action)
	{
		Intent intent = new Intent(this, CastNotificationService.class).setAction(action);
		// Using the action's hash as the request code keeps PendingIntents for different actions
		// apart, so one cannot overwrite another's extras.
		return PendingIntent.getService(this, action.hashCode(), intent, SDKHelper.getImmutable());
	}

	/**
	 * Builds the notification from CastActivity's current state. If foreground is true, it
	 * promotes the service with startForeground; otherwise it posts an update under the same ID.
	 * Any failure is logged rather than thrown, so a notification error never crashes the service.
	 */
	private void showNotification(boolean foreground)
	{
		try
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// This is null if the package has no launcher activity; the notification then has no
			// tap action.
			Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getClass().getName())
				.setSmallIcon(R.drawable.casticon)
				.setContentTitle(getString(R.string.casting_to_device, CastActivity.getDeviceName()))
				.setOngoing(true)
				.setOnlyAlertOnce(true);
			if (open != null)
				builder.setContentIntent(PendingIntent.getActivity(this, 0, open, SDKHelper.getImmutable()));
			// The item's title is shown only while CastActivity holds an active image.
			if (CastActivity.mActiveCastImage != null)
				builder.setContentText((String) CastActivity.mActiveCastImage.get("title"));
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(com.bravazo.sharedlibrary.R.string.disconnect_title), serviceIntent(ACTION_DISCONNECT));
			// From API 26 a notification needs a channel. The channel ID matches the builder's,
			// and creating an existing channel again does not duplicate it.
			if (Build.VERSION.SDK_INT >= 26)
			{
				// IMPORTANCE_LOW with vibration off keeps the ongoing notification quiet.
				NotificationChannel channel = new NotificationChannel(getClass().getName(), getString(R.string.chromecast), NotificationManager.IMPORTANCE_LOW);
				channel.enableVibration(false);
				manager.createNotificationChannel(channel);
			}
			Notification notification = builder.build();
			if (foreground)
				startForeground(NOTIFICATION_ID, notification);
			else
				manager.notify(NOTIFICATION_ID, notification);
		} catch (Throwable t)
		{
			Bravazo.log("CastNotificationService - notification", t);
		}
	}
}
