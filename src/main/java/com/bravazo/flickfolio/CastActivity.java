/*
 * Discovers Cast receivers through MediaRouter, connects to the chosen one with a GoogleApiClient,
 * and plays the app's local photos and videos there by serving them from an embedded HTTP server
 * on the device's network address. Nearly all session state is held in static fields, so it
 * outlives any single activity instance; mActiveActivity is the subclass instance that last ran
 * onResume (or onCreate with Cast available), and it receives the castStarted, castVideoStopped
 * and castImageLoaded hooks. The normal path is route selected, then launchOnCastDevice, then
 * onConnected, then launchApplication, then a RemoteMediaPlayer and the web server are created and
 * castStarted runs; after that castImage and castVideo load media URLs. destroyCast tears
 * everything down, and the route id plus a reconnect flag in default shared preferences let
 * restoreConnection reselect the route from a later onCreate.
 */
package com.bravazo.flickfolio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.bravazo.flickfolio.data.SnapAlbum;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.Analytics;
import com.bravazo.sharedlibrary.NetworkUtils;
import com.bravazo.sharedlibrary.PhotoUtils;
import com.bravazo.sharedlibrary.webserver.SimpleWebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement castStarted; the other cast hooks default to no-ops.
 */
public abstract class CastActivity extends SnapCompatLockActivity
{
	// Cast receiver id
	private static final String CAST_APP_ID = "YOUR_CAST_APP_ID";

	/**
	 * Local mirror of the remote player state, set from RemoteMediaPlayer status updates and reset
	 * to IDLE on each connection and on teardown.
	 */
	public enum PlaybackState
	{
		PLAYING,
		PAUSED,
		BUFFERING,
		IDLE
	}

	private static PlaybackState                      mPlayState             = PlaybackState.IDLE;
	/**
	 * Non-null from launchOnCastDevice until destroyCast; isCasting also requires it to be
	 * connected.
	 */
	private static GoogleApiClient                    mApiClient             = null;
	private static CastDevice                         mSelectedDevice        = null;
	/**
	 * Set by castVideo and dropped on image casts, suspension and finishing; kept on screen with
	 * show(Integer.MAX_VALUE) while the remote player is not idle.
	 */
	protected static MediaController                  mMediaController       = null;
	/**
	 * Image last handed to the receiver; cleared when a video finishes or the cast is destroyed.
	 */
	protected static SnapImage                        mActiveCastImage       = null;
	/**
	 * Per-instance handler, used only to delay the castImageLoaded hook.
	 */
	private Handler                                   mHandler;
	private static RemoteMediaPlayer                  mRemoteMediaPlayer     = null;
	/**
	 * Set on suspension; while true destroyCast keeps the saved route and flag, and the next
	 * onConnected restarts the session instead of launching the app.
	 */
	private static boolean                            mWaitingForReconnect   = false;
	private static MediaRouter                        mMediaRouter           = null;
	private static MediaRouteSelector                 mMediaRouteSelector    = null;
	private static MediaRouter.Callback               mMediaRouterCallback   = null;
	private static CastActivity                       mActiveActivity        = null;
	/**
	 * Stream duration from the last MediaInfo seen in a status update; castVideo resets it to 0.
	 */
	private static long                               mDuration              = 0;
	private static final String PREF_ALLOW_CHROMECAST_BUTTON = "allowChromecastButton";
	/**
	 * The reconnect flag and the route id are both cleared in destroyCast, and restoreConnection
	 * acts only when both are present.
	 */
	private static final String PREF_SHOULD_RECONNECT = "SmugShouldReconnect";
	private static final String PREF_ROUTE_ID = "SmugRouteId";
	
	/**
	 * getURL and getThumbUrl return null, and getVideoURL returns its input uri, while this is
	 * null.
	 */
	public static SimpleWebServer mSimpleWebServer = null;


	/**
	 * Instance callbacks attached to the API client built by this activity; they act on the shared
	 * static state.
	 */
	ConnectionCallbacks            mConnectionCallbacks       = new ConnectionCallbacks();
	ConnectionFailedListener       mConnectionFailedListener  = new ConnectionFailedListener();
	/**
	 * Single listener slot: addCastListener replaces any previous listener, and removeCastListener
	 * clears it whoever registered it.
	 */
	private static CastNotificationService.Listener   mListener  = null;

	public static void addCastListener(CastNotificationService.Listener listener) {
		mListener = listener;
	}
	
	public static void removeCastListener() {
		mListener = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created before the availability check returns, so every instance has a handler.
		mHandler = new Handler();
		
		// When Cast is unavailable the activity does not register as mActiveActivity and does not
		// build the router, leaving mMediaRouter null for the code that checks it.
		if (!isChromecastAvailable()) {
			return;
		}
		
		mActiveActivity = this;
		
		// Router, selector and callback are built once per process and shared by all subclasses;
		// the callback stays bound to the instance that created it, so its launchOnCastDevice and
		// getBaseContext calls run on that instance, while the menu and stop hooks go through
		// mActiveActivity.
		if (mMediaRouter == null) {
			mMediaRouter = MediaRouter.getInstance(getApplicationContext());
			mMediaRouteSelector = new MediaRouteSelector.Builder()
						.addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID)).build();
			mMediaRouterCallback = new MediaRouter.Callback() {
				@Override
				public void onRouteSelected(MediaRouter router, RouteInfo info) {
					// The device must be read before launchOnCastDevice, which builds the Cast
					// options from mSelectedDevice.
					mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
			        Analytics.logEvent("action_cast");
			        Analytics.logTrialAction(CastActivity.this, "cast");
					String routeId = info.getId();
					Bravazo.log("CastActivity - onRouteSelected: " + routeId);
					// Saving the route id lets restoreConnection find the same route later; the
					// reconnect flag is set separately in launchOnCastDevice.
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
					editor.putString(PREF_ROUTE_ID, routeId);
					editor.apply();
		            
		            launchOnCastDevice();
				}

				@Override
				public void onRouteUnselected(MediaRouter router, RouteInfo info) {
					Bravazo.log("CastActivity - onRouteUnselected: " + info.getId());
					// Only a live session on a route that supports the receiver category is torn
					// down; unselecting any other route is ignored.
					if (isCasting()) {
						if (info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
							// The subclass is told first, while the session fields still hold
							// values, and destroyCast then clears them.
							mActiveActivity.castVideoStopped();
				   			destroyCast(getBaseContext());
						}
					}
				}

				@Override
				public void onRouteAdded(MediaRouter router, RouteInfo info) {
					Bravazo.log("CastActivity - onRouteAdded: " + info.getId());
		            // Routes that cannot run the receiver app are skipped; otherwise the options
		            // menu is rebuilt so the cast button visibility is recomputed.
		            if (!info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
		                return;
		            }
		            mActiveActivity.invalidateOptionsMenu();
				}

				@Override
				public void onRouteChanged(MediaRouter router, RouteInfo info) {
		            super.onRouteChanged(router, info);
		            if (!info.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
		                return;
		            }
		            mActiveActivity.invalidateOptionsMenu();
				}
			};
		}
		// Runs on every Cast-capable onCreate, so a remembered session is reselected when a new
		// activity starts.
		restoreConnection();				
	}
   
	protected boolean isChromecastEnabled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults to true, so the button is allowed until the preference is turned off.
		return prefs.getBoolean(PREF_ALLOW_CHROMECAST_BUTTON, true);
	}

	protected boolean isChromecastAvailable() {
		// All five must hold: the preference, not a device flagged in Constants, not a TV, Play
		// Services reporting SUCCESS, and a touch screen.
		return isChromecastEnabled()
		&& !Constants.AMAZON_DEVICE
		&& !SDKHelper.isTV(this) 
		&& GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
		&& SDKHelper.hasTouchScreen(this);
	}

	protected boolean shouldUseCastMenu() {
		// Also excludes the one OS level and device combination matched by
		// hasBrokenMiuiCastMenuDrawable.
		return isChromecastAvailable() && !hasBrokenMiuiCastMenuDrawable();
	}

	private static boolean hasBrokenMiuiCastMenuDrawable() {
		// Matches only API 33 together with one manufacturer and one model string, both compared
		// case-insensitively.
		return Build.VERSION.SDK_INT == 33
			&& "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
			&& "M2105K81AC".equalsIgnoreCase(Build.MODEL);
	}

	public void restoreConnection()
	{
		// Skipped while a session is connected, so a new activity does not open a second
		// connection.
		if (!isCasting()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String routeId = prefs.getString(PREF_ROUTE_ID, null);
			boolean shouldReconnect = prefs.getBoolean(PREF_SHOULD_RECONNECT, false);
			
			if (routeId != null && shouldReconnect) {
				Bravazo.log("CastActivity - try to reconnect route: " + routeId);
				// Only routes the router already knows are searched; if the saved route is absent
				// nothing happens and both preferences stay set for a later attempt.
				List<RouteInfo> routes = mMediaRouter.getRoutes();
				if (routes != null) {
					for (RouteInfo route : routes) {
						if (routeId.equals(route.getId())) {
							if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
								// Reselection calls the route callback directly rather than
								// selecting the route on the router, which saves the id again and
								// starts a new connection through launchOnCastDevice.
								mMediaRouterCallback.onRouteSelected(mMediaRouter, route);
								mWaitingForReconnect = false;
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		// The shared controller and the router callback are released only when the activity is
		// finishing, not on an ordinary pause.
		if (isFinishing()) {
			if (mMediaController != null)
			{
				mMediaController.hide();
				mMediaController = null;
				if (isCasting()) {
					if (mListener != null) {
						// Null is the same value status updates send when the active activity is
						// not a GalleryActivity.
						mListener.onRemoteMediaPlayerStatusUpdated(null);
					}
				}
			}
			// Removing the shared callback stops discovery until an onResume adds it again.
			if (mMediaRouter != null)
				mMediaRouter.removeCallback(mMediaRouterCallback);
		}
		super.onPause();
		// With the lock preference on, the window content is hidden here and made visible again in
		// onResume.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			getWindow().getDecorView().setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set even when onCreate skipped Cast setup, so the resumed activity always receives the
		// cast hooks.
		mActiveActivity = this;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("lock", false))
			getWindow().getDecorView().setVisibility(View.VISIBLE);		
		// A disabled preference removes discovery; when enabled, discovery is requested only on
		// Wi-Fi and only if the router was built.
		if (!isChromecastEnabled()) {
			if (mMediaRouter != null && mMediaRouterCallback != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}
		} else if (mMediaRouter != null && SDKHelper.isWIFI(this)) {
			Bravazo.log("resume " + getClass().getName());
			mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
		}
	}

   /**
    * Needs mSelectedDevice set first, as onRouteSelected does; connect is asynchronous, and the
    * outcome arrives in ConnectionCallbacks or ConnectionFailedListener.
    */
   public void launchOnCastDevice() {
      Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastClientListener);
      mApiClient = new GoogleApiClient.Builder(this)
         .addApi(Cast.API, apiOptionsBuilder.build())
         .addConnectionCallbacks(mConnectionCallbacks)
         .addOnConnectionFailedListener(mConnectionFailedListener)
         .build();
      
      mApiClient.connect();


      // The reconnect flag is stored as soon as a connection is attempted, before it succeeds.
      Editor e = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
      e.putBoolean(PREF_SHOULD_RECONNECT, true);
      e.apply();
      
		Analytics.logEvent("cast_connect");
   }

	/**
	 * Static so callbacks can call it with any context; every step checks for null, so it runs
	 * when some or all session fields are already cleared.
	 */
	public static void destroyCast(Context context)
	{
		Bravazo.log("CastActivity - destroyCast()");
		// While a suspended connection is pending, the saved route and flag are kept so
		// restoreConnection can reselect the route.
		if (!mWaitingForReconnect) {
			Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
			e.putBoolean(PREF_SHOULD_RECONNECT, false);
			e.putString(PREF_ROUTE_ID, null);
			e.apply();
		}

		if (mApiClient != null) {
			// Stopping the receiver app and returning the router to its default route happen only
			// for a connected client; a client that is not connected is only dropped.
			if (mApiClient.isConnected()) {
				Cast.CastApi.stopApplication(mApiClient);
				mApiClient.disconnect();
				if (mMediaRouter != null) {
					mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
				}
			}
	      	mApiClient = null;
		}
		// After this point the server is stopped and every session field returns to its idle
		// value, so isCasting reports false.
		stopWebServer();
		mRemoteMediaPlayer = null;
		mSelectedDevice = null;
		mMediaController = null;
		mActiveCastImage = null;
		mPlayState = PlaybackState.IDLE;
		
		stopNotificationService(context);
	}

   /**
    * Returns true only when startService returns a component; any throwable from startService is
    * logged and gives false.
    */
   private static boolean startNotificationService(Context context)
   {
      Bravazo.log("CastActivity - start notification service");
      Intent startServiceIntent = new Intent(context, CastNotificationService.class);
      // The explicit package limits the intent to this app's own service.
      startServiceIntent.setPackage(context.getPackageName());
      ComponentName componentName;

      try
      {
         componentName = context.startService(startServiceIntent);
      }
      catch (Throwable ex)
      {
    	  Bravazo.log("", ex);
         return false;
      }
      return componentName != null;
   }

   private static void stopNotificationService(Context context)
   {
      Bravazo.log("CastActivity - stop notification service");
      Intent stopServiceIntent = new Intent(context, CastNotificationService.class);
      context.stopService(stopServiceIntent);
   }

   /**
    * Receives connection results for the client built in launchOnCastDevice and either launches
    * the receiver app or restarts a stale session.
    */
   private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle connectionHint)
		{
			// Each connection starts with an idle play state, and the notification service is
			// started before either branch.
			mPlayState = PlaybackState.IDLE;
			startNotificationService(getBaseContext());
			// A connection that follows a suspension is torn down and rebuilt: destroyCast keeps
			// the saved route because the flag is still true, the flag is then cleared, and
			// restoreConnection finds isCasting false and reselects that route with a fresh
			// client.
			if (mWaitingForReconnect) {
				Bravazo.log("CastActivity - mWaitingForReconnect was true");
				destroyCast(mActiveActivity);
				mActiveActivity.castVideoStopped();
				mWaitingForReconnect = false;
				restoreConnection();
				return;
	
			} else
			{
				try
				{
					Bravazo.log("CastActivity - onConnected, launching " + CAST_APP_ID);
					// Passing false for relaunch joins a receiver app that is already running
					// instead of restarting it.
					Cast.CastApi.launchApplication(mApiClient, CAST_APP_ID, false).setResultCallback(
						new ResultCallback<Cast.ApplicationConnectionResult>() {
							@Override
							public void onResult(Cast.ApplicationConnectionResult result)
							{
								Status status = result.getStatus();
								Bravazo.log("CastActivity - ResultCallback.onResult: " + status);
								// On success a new remote player is created; a failed launch tears
								// down the whole session.
								if (status.isSuccess()) {
									mRemoteMediaPlayer = new RemoteMediaPlayer();
									Bravazo.log("CastActivity - creating new remote media player: " + mRemoteMediaPlayer.hashCode());

									mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener()
									{
										@Override
										public void onStatusUpdated()
										{
											// destroyCast nulls the player field, so each update
											// checks it before use.
											if (mRemoteMediaPlayer != null)
											{
												MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
												if (mediaStatus != null)
												{
													// The switch only produces a log label; a state not
													// listed leaves the label empty.
													String msg = "";
													switch (mediaStatus.getPlayerState())
													{
														case MediaStatus.PLAYER_STATE_UNKNOWN:
															msg = "Unknown";
															break;
														case MediaStatus.PLAYER_STATE_PAUSED:
															msg = "Paused";
															break;
														case MediaStatus.PLAYER_STATE_PLAYING:
															msg = "Playing";
															break;
														case MediaStatus.PLAYER_STATE_BUFFERING:
															msg = "Buffering";
															break;
														case MediaStatus.PLAYER_STATE_IDLE:
															msg = "Idle";
															break;
													}
													Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdated: " + msg);
												}
												else
												{
													Bravazo.log("CastActivity - RemoteMediaPlayer.onStatusUpdate has null status!");
												}
												if (mediaStatus != null)
												{
													// BUFFERING, PLAYING and PAUSED are copied directly;
													// an IDLE status changes state only with the
													// finished reason after playing or paused, so any
													// other idle reason leaves the previous state.
													if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)
														mPlayState = PlaybackState.PLAYING;
													else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED)
														mPlayState = PlaybackState.PAUSED;
													else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING)
														mPlayState = PlaybackState.BUFFERING;
													else if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
													{
														// For example, a video that ends moves PLAYING to
														// IDLE, clears the cast image and notifies the
														// subclass; a second finished status while already
														// IDLE does nothing.
														if ((isPlaying() || isPaused()) && mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
														{
															mPlayState = PlaybackState.IDLE;
															mActiveCastImage = null;
															mActiveActivity.castVideoStopped();
														}
													}
												}
												// This is how getDuration learns the length after
												// castVideo reset it to 0.
												MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
												if (mediaInfo != null) {
													mDuration = mediaInfo.getStreamDuration();
												}
												// Keeps the controller visible with no timeout while
												// the player is not idle; failures from show are
												// ignored.
												if (mMediaController != null && mPlayState != PlaybackState.IDLE)
												{
													try
													{
														mMediaController.show(Integer.MAX_VALUE);
													}
													catch (Throwable t)
													{
													}
												}
												if (mListener != null) {
													// The listener receives the active activity only
													// when it is a GalleryActivity, otherwise null.
													if (mActiveActivity instanceof GalleryActivity) {
														mListener.onRemoteMediaPlayerStatusUpdated((GalleryActivity)mActiveActivity);
													} else {
														mListener.onRemoteMediaPlayerStatusUpdated(null);
													}
												}
											}
										}
									});

									try
									{
										Bravazo.log("CastActivity - starting web server");
										// The server has to run before castStarted, because the
										// URLs built afterwards embed its port; registering the
										// namespace routes the receiver's media messages to the
										// player.
										startWebServer();
										Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
										mActiveActivity.castStarted();
									} catch (Throwable t)
									{
										// A throwable from the namespace registration or from
										// castStarted ends the session; startWebServer logs its
										// own start failures.
										Bravazo.log("CastActivity - media channel", t);
										CastActivity.destroyCast(getBaseContext());
									}

								} else {
									CastActivity.destroyCast(getBaseContext());
								}
							}
						});
				} catch (Exception e)
				{
					// An exception while issuing the launch is only logged, and the client stays
					// connected.
					Bravazo.log("CastActivity - Failed to launch application", e);
				}
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Bravazo.log("CastActivity - onConnectionSuspended: " + cause);
			mWaitingForReconnect = true;
			if (mMediaController != null)
			{
				mMediaController.hide();
				mMediaController = null;
			}
		}

   }
   
   private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
	   
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// Notifies the subclass before destroyCast clears the session.
			Bravazo.log("CastActivity - onConnectionFailed: " + result.getErrorCode());
			mActiveActivity.castVideoStopped();
			CastActivity.destroyCast(getBaseContext());
		}
	   
   }
   
   /**
    * A field initializer, so it exists before launchOnCastDevice hands it to the Cast options.
    */
   Cast.Listener mCastClientListener = new Cast.Listener() {
	      @Override
	      public void onApplicationStatusChanged() {
	         try {
	        	 // The status is read only for logging, and errors from it are ignored.
	        	 if (mApiClient != null) {
	        		 Bravazo.log("CastActivity - onApplicationStatusChanged: " + Cast.CastApi.getApplicationStatus(mApiClient));
	        	 }
	         } catch (Throwable t) {
	         }
	      }

	      @Override
	      public void onVolumeChanged() {
	      }

	      @Override
	      public void onApplicationDisconnected(int errorCode) {
	         // The listener, then the subclass, are told before the session is torn down.
	         Bravazo.log("CastActivity - onApplicationDisconnected: " + errorCode);
	         if (mListener != null) {
					mListener.onApplicationDisconnected(errorCode);
	         }
	         mActiveActivity.castVideoStopped();
	         CastActivity.destroyCast(getBaseContext());
	      }
	   };

	/**
	 * Returns null when no remote player exists.
	 */
	public static MediaInfo getRemoteMediaInformation() {
		MediaInfo mediaInfo = null;
		if (mRemoteMediaPlayer != null) {
			mediaInfo = mRemoteMediaPlayer.getMediaInfo();
		}
		return mediaInfo;
	}
	   
	public void castImage(SnapAlbum album, SnapImage image)
	{
		// Any video controller is hidden and dropped first, so status updates stop showing it once
		// an image is cast.
		if (mMediaController != null)
		{
			mMediaController.hide();
			mMediaController = null;
		}
		// Does nothing without a connected session or with a null album or image, but the
		// controller has already been cleared.
		if (mSelectedDevice == null || mApiClient == null || !mApiClient.isConnected() || album == null || image == null)
			return;
		
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);

        String title = (String) image.get("title");
        if (title != null && !title.trim().equals("")) {
        	// Newlines become <br/> so Html.fromHtml keeps the line breaks, and U+FFFC object
        	// replacement characters left by the conversion become spaces.
        	String translated = Html.fromHtml(title.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' ');
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, translated);
        }

		// url is null when the web server is not running and is passed to MediaInfo as it is.
		String url = getURL(album, image);

		String thumb = getThumbUrl(album, image);
		if (thumb != null) {
			String thumbUrl = cleanURL(thumb);
	        // The thumbnail URL goes through cleanURL and fixCastUrl before becoming the metadata
	        // image.
	        mediaMetadata.addImage(new WebImage(Uri.parse(fixCastUrl(thumbUrl, false))));
		}
        
        MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType("image/jpeg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
		try {
			Bravazo.log("CastActivity - casting photo: " + url);
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true);
	        // castImageLoaded fires one second after the load is sent, not on the load's result.
	        mHandler.postDelayed(
	                new Runnable() {
	                    @Override
	                    public void run() {
	                    	mActiveActivity.castImageLoaded();
	                    }
	            } , 1000);
	        
			// Recorded only when load did not throw.
			mActiveCastImage = image;
			
		} catch (Throwable ex) {
			Bravazo.log("CastActivity - Problem casting image" , ex);
		}
	}
	
	public String getURL(SnapAlbum album, SnapImage image) {
		String url = null;
		SimpleWebServer server = mSimpleWebServer;
		if (server != null) {
			int port = server.getListeningPort();
			String host = getIPAddress(this, true);
			File f = new File(image.getFileName(this, album, "image"));
			String fn = f.getName();
			url = "http://" + host + ":" + port + "/." + Uri.encode((String)album.get("id")) + "/." + Uri.encode((String)image.get("id")) + "/" + Uri.encode(fn);
		}
		return url;
	}
	
	
	
	/**
	 * Same layout as getURL but for the thumbnail file variant; null while no server runs.
	 */
	public String getThumbUrl(SnapAlbum album, SnapImage image) {
		String url = null;
		SimpleWebServer server = mSimpleWebServer;
		if (server != null) {
			int port = server.getListeningPort();
			String host = getIPAddress(this, true);
			File f = new File(image.getFileName(this, album, "thumbnail"));
			String fn = f.getName();
			url = "http://" + host + ":" + port + "/." + Uri.encode((String)album.get("id")) + "/." + Uri.encode((String)image.get("id")) + "/" + Uri.encode(fn);
		}
		return url;
	}
		
	
	/**
	 * Unlike castImage, the controller is stored even when no session is connected, and album and
	 * image are dereferenced without null checks.
	 */
	public void castVideo(MediaController mc, String uri, SnapAlbum album, SnapImage image, long startTime)
	{
		if (mMediaController != null)
			mMediaController.hide();
		mMediaController = mc;
		if (mSelectedDevice == null || mApiClient == null || !mApiClient.isConnected())
			return;
		
		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        String title = (String) image.get("title");
        // A caption is sent only with the slideshowCaptions preference on and a non-blank title;
        // otherwise the title is a single space.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("slideshowCaptions", false) && title != null && !title.trim().equals("")) {
        	String translated = Html.fromHtml(title.replaceAll("\n", "<br/>")).toString().replace('\uFFFC', ' ');
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, translated);
        } else {
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, " ");
        }

        String thumb = getThumbUrl(album, image);
		String thumbUrl = cleanURL(thumb);
        mediaMetadata.addImage(new WebImage(Uri.parse(fixCastUrl(thumbUrl, false))));
        
		// getVideoURL swaps in a local server URL only for local videos; others keep the given
		// uri.
		String url = getVideoURL(image, uri);
		// Reset so the previous item's length is not reported before the first status update of
		// this one.
		mDuration = 0;
		MediaInfo mediaInfo = new MediaInfo.Builder(fixCastUrl(url, true)).setContentType("video/mp4").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();
		try
		{
			// The still image is loaded first, then the video load replaces it with the same
			// metadata, starting at startTime in milliseconds.
			String url2 = getURL(album, image);

	        MediaInfo mediaInfo2 = new MediaInfo.Builder(url2).setContentType("image/jpeg").setStreamType(MediaInfo.STREAM_TYPE_NONE).setMetadata(mediaMetadata).build();
			mRemoteMediaPlayer.load(mApiClient, mediaInfo2, true);
	        
			Bravazo.log("CastActivity - casting video: " + url);

			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, startTime) .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
					// A failed video load is only logged; mActiveCastImage is still set below.
					if (!result.getStatus().isSuccess()) {
						Bravazo.log("CastActivity - Unable to load video " + result.getStatus().toString());
					}
				}
			});
			mActiveCastImage = image;
			
		} catch (Throwable ex) {
			Bravazo.log("CastActivity - Problem casting video" , ex);
		}
	}

	/**
	 * Logs the URL and returns it unchanged; isVideoUrl does not affect the result.
	 */
	private static final String fixCastUrl(final String url, final boolean isVideoUrl) {
		Bravazo.log("Morgan - fixCastUrl: " + url);
		return url;
	}

	/**
	 * Returns an empty string when no device is selected.
	 */
	public static String getDeviceName() {
		if (mSelectedDevice != null)
			return mSelectedDevice.getFriendlyName();
		return "";
	}
	
	/**
	 * BUFFERING counts as playing.
	 */
	public static boolean isPlaying() {
		return mPlayState == PlaybackState.BUFFERING || mPlayState == PlaybackState.PLAYING;
	}
	
	public static boolean isPaused() {
		return mPlayState == PlaybackState.PAUSED;
	}

	/**
	 * The command is sent without waiting for a result; errors are logged and the controller is
	 * re-shown either way.
	 */
	public static void castPlay() {
		try {
			if (mRemoteMediaPlayer != null) {
				mRemoteMediaPlayer.play(mApiClient);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Play error", t);
		}

		if (mMediaController != null)
		{
			try {
				mMediaController.show(Integer.MAX_VALUE);
			} catch (Throwable t) {}
		}
	}

	public static void castPause() {
		try {
			if (mRemoteMediaPlayer != null) {
				mRemoteMediaPlayer.pause(mApiClient);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - Pause error", t);
		}
		if (mMediaController != null) 
		{
			try {
				mMediaController.show(Integer.MAX_VALUE);
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * pos is passed straight to RemoteMediaPlayer.seek in milliseconds; the controller is re-shown
	 * as in castPlay.
	 */
	public static void seek(long pos) {
		try {
			if (mRemoteMediaPlayer != null) {
				mRemoteMediaPlayer.seek(mApiClient, pos);
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - seek error", t);
		}
		if (mMediaController != null) 
		{
			try {
				mMediaController.show(Integer.MAX_VALUE);
			} catch (Throwable t) {
			}
		}
	}

	public static long getDuration() {
		return mDuration;
	}
	
	/**
	 * Returns 0 with no player or on error.
	 */
	public static long getStreamPosition() {
		long pos = 0;
		try {
			if (mRemoteMediaPlayer != null) {
				pos = mRemoteMediaPlayer.getApproximateStreamPosition();
			}
		} catch (Throwable t) {
			Bravazo.log("CastActivity - getStreamPosition Error", t);
		}
		return pos;
	}

	
	/**
	 * Hides the item when Cast is disabled, the selector was never built, or the item has no
	 * MediaRouteButton action view; otherwise connects the shared selector to the button.
	 */
	public void createCastButton(Menu menu)
	{
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_chromecast);
		if (mediaRouteMenuItem != null) {
			if (isChromecastEnabled() && mMediaRouteSelector != null) {
				MediaRouteButton mediaRouteActionProvider = (MediaRouteButton) mediaRouteMenuItem.getActionView();
				if (mediaRouteActionProvider != null) {
					mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
				} else {
					mediaRouteMenuItem.setVisible(false);
				}
			} else {
				mediaRouteMenuItem.setVisible(false);
			}
		}
	}
	
	/**
	 * The item is visible only if a known route supports the receiver category; with Cast disabled
	 * or no router it is hidden.
	 */
	void prepareCastButton(Menu menu) {
		boolean hasCastableRoute = false;
		if (isChromecastEnabled() && mMediaRouter != null) {
			List<RouteInfo> routes = mMediaRouter.getRoutes();
			if (routes != null) {						
				for (RouteInfo route : routes) {
					if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))) {
						hasCastableRoute = true;
						break;
					}
				}
			}
		}
		MenuItem mediaRouteMenuItem = menu.findItem(R.id.menu_chromecast);
		if(mediaRouteMenuItem!=null) {
			mediaRouteMenuItem.setVisible(hasCastableRoute);
		}
	}
	
	public static boolean isCasting() {
		if (mSelectedDevice != null && mApiClient != null && mApiClient.isConnected()) {
			return true;
		}
		return false;
	}

	

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While casting, volume keys change the receiver volume in steps of 0.05 clamped to 0..1;
		// for example 0.98 plus 0.05 gives 1.03, stored as 1.0.
		if (isCasting()) {
	        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	        		try {
	        			double v = Cast.CastApi.getVolume(mApiClient) + .05;
	        			if (v>1.0) v=1.0;
				         Cast.CastApi.setVolume(mApiClient, v);
				      } catch (Throwable t) {
				    	  Bravazo.log("CastActivity - Problem setting volume", t);
				    	  return super.onKeyDown(keyCode, event);
				      }
	        	    // Returning true consumes the key so the phone's own volume stays unchanged;
	        	    // mute below sets the receiver to 0 but still passes the key on.
	        	    return true;
	        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        		try {
	        			double v = Cast.CastApi.getVolume(mApiClient) - .05;
	        			if (v<0) v=0.0;
				         Cast.CastApi.setVolume(mApiClient, v);
				    } catch (Throwable t) {
				      Bravazo.log("CastActivity - Problem setting volume", t);
				      return super.onKeyDown(keyCode, event);
				    }
	        	    return true;
	        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
	        		try {
			        	Cast.CastApi.setVolume(mApiClient, 0);
				      } catch (Throwable t) {
				    	  Bravazo.log("CastActivity - Problem setting volume", t);
				      }
	    	    return super.onKeyDown(keyCode, event);
	        } else
	            return super.onKeyDown(keyCode, event);
		} else {
            return super.onKeyDown(keyCode, event);
		}
    }

	/**
	 * Percent-escapes seven characters, so a,b|c becomes a%2Cb%7Cc; % itself is left alone, so a
	 * second pass changes nothing, and null is returned as null.
	 */
	public static String cleanURL(final String in) {
		String out = in;
		if (out != null) {
			out = out.replace("^", "%5E");
			out = out.replace("\\", "%5C");
			out = out.replace(",", "%2C");
			out = out.replace("|", "%7C");
			out = out.replace("`", "%60");
			out = out.replace("<", "%3C");
			out = out.replace(">", "%3E");
		}
		return out;
	}
	
	/**
	 * Uses fixed port 25441 and takes its context from mActiveActivity, so an active activity must
	 * exist.
	 */
	public static void startWebServer() {
		int port = 25441;
		boolean debug = Constants.DEBUG;

		
		String host = getIPAddress(mActiveActivity, true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActiveActivity);
		File home = SDKHelper.getPhotoStorageRoot(mActiveActivity);
		File offlineHome = SDKHelper.getOfflinePhotoStorageRoot(mActiveActivity);

		Map<String, String> serverProperties = new HashMap<String, String>();
		serverProperties.put("host", host);
		serverProperties.put("port", String.valueOf(port));
		serverProperties.put("quiet", String.valueOf(debug));
		serverProperties.put("home", home.getAbsolutePath());
		List<File> roots = new ArrayList<File>();
		roots.add(home);
		// The offline root is added only when it differs from home, so no directory is served
		// twice, and once it exists: NanoHTTPD refuses every request while a root is missing.
		if (!home.equals(offlineHome) && offlineHome.isDirectory()) {
			roots.add(offlineHome);
		}
		
		// A running server is stopped before a new one is bound to the same port.
		if (mSimpleWebServer != null)
			stopWebServer();
		mSimpleWebServer = new SimpleWebServer(host, port, roots, debug);
		try
		{
			// A start failure is logged, not rethrown, so onConnected continues on to castStarted.
			mSimpleWebServer.start();
			Bravazo.log("CastActivity - server started on " + host);
		} catch (Throwable t)
		{
			Bravazo.log("CastActivity - Couldn't start server", t);
		}
	}
	
	public static void stopWebServer() {
		
		if (mSimpleWebServer != null) {
			Bravazo.log("CastActivity - stopping server...");
			mSimpleWebServer.stop();
			mSimpleWebServer = null;
		}
	}
	
	public String getVideoURL(SnapImage image, String uri) {
		Object type = image.get("type");
		if ("video".equals(type)) {
			SimpleWebServer server = mSimpleWebServer;
			if (server != null) {
				if (PhotoUtils.isLocal(image.m_data)) {
					int port = server.getListeningPort();
					String host = getIPAddress(this, true);
					String id = (String)image.get("id");
					return "http://" + host + ":" + port + "/" + Uri.encode(PhotoUtils.uri(image.m_data));
				}
			}
		}
		return uri;
	}

	/**
	 * The wifi argument does not change the result; the address comes from NetworkUtils.
	 */
	public static String getIPAddress(Context context, boolean wifi) {
		return NetworkUtils.getDeviceIPAddress(context);
	}

	public void updateScrollIndexLayout(String text)
	{
		// Expects the current layout to contain R.id.sort_title.
		TextView mSortTitle = (TextView) findViewById(R.id.sort_title);
		mSortTitle.setTypeface(null, Typeface.BOLD);
		mSortTitle.setText(text);
	}
	
	public void castLogo() {}
	public void castImageLoaded() {}
	/**
	 * Called on the active activity after the receiver app launched, the server was started and
	 * the media channel registered.
	 */
	public abstract void castStarted();
	/**
	 * Called on route unselection, connection failure, app disconnection, a finished video, and
	 * the restart after a suspended connection.
	 */
	public void castVideoStopped() {}
	
}
