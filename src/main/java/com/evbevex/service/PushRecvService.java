/*
 * Plays alert sounds and keeps push work running. onStartCommand plays the raw resource named by
 * the "push_alert" extra and calls CarRentalDriverApplication.startPushWork when "start_push" is
 * true. A receiver for the minute tick calls startPushWork whenever no process name contains
 * ":bdservice_v1". Bound clients register with what 1 and leave with what 2, and each registered
 * client receives what 3 when the service is destroyed.
 */
package com.evbevex.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import com.evbevex.app.CarRentalDriverApplication;

import java.util.ArrayList;
import java.util.List;

public class PushRecvService extends Service {

	private static final String LOGTAG = PushRecvService.class.getSimpleName();

	private PRReceiver mReceiver;

	WindowManager wm = null;
	WindowManager.LayoutParams ballWmParams = null;

	private MediaPlayer mPlayer;

	/**
	 * Filled and emptied by IncomingHandler; what 3 is sent to each entry on destroy.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOGTAG, "onStartCommand");
		// A sticky restart can deliver a null intent, so both extras are read only when an intent
		// exists.
		if (intent != null) {
			int resID = intent.getIntExtra("push_alert", -1);
			// -1 marks an absent alert resource.
			if (resID != -1) {
				playAlert(resID);
			}
			
			if (intent.getBooleanExtra("start_push", false)) {
				CarRentalDriverApplication.startPushWork();
			}
		}
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Listen for the minute tick to keep the push work alive.
		mReceiver = new PRReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d(LOGTAG, "onTrimMemory: ");
	}

	public void onTaskRemoved(Intent rootIntent) {
		Log.d(LOGTAG, "onTaskRemoved");
	}

	@Override
	public void onDestroy() {
		Log.d(LOGTAG, "onDestroy");
		notifyDistroyed();
		// The tick receiver registered in onCreate is removed here.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(LOGTAG, "Receive  message what: " + msg.what);
			switch (msg.what) {
			case 1:
				mClients.add(msg.replyTo);
				break;
			case 2:
				mClients.remove(msg.replyTo);
				break;
			// What 3 is accepted but does nothing in this service.
			case 3:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void playAlert(int resId) {
		// Each call makes a new player, so an alert that is still playing keeps running while
		// mPlayer points at the newest one.
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		String pkgName = this.getPackageName();
		Uri uri = Uri.parse("android.resource://" + pkgName + "/" + resId);
		try {
			mPlayer.setDataSource(this, uri);

			MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			};

			MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// Clears the field only if no newer alert has replaced it.
					if (mPlayer == mp) {
						mPlayer = null;
					}
				}
			};

			mPlayer.setOnPreparedListener(preparedListener);
			mPlayer.setOnCompletionListener(completionListener);
			// Preparation runs asynchronously. Playback starts in onPrepared, and each player is
			// released on its own completion.
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed setup the player is released at once, because no completion callback
			// will come.
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void notifyDistroyed() {
		Message msg = Message.obtain(null, 3);
		msg.replyTo = null;
		for (Messenger client : mClients) {
			try {
				client.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	class PRReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				String BPUSHService = ":bdservice_v1";
				if (!isProessRunning(BPUSHService)) {
					Log.d(LOGTAG, "start push work.");
					// Start push.
					CarRentalDriverApplication.startPushWork();
				}
			}
		}
	}

	private boolean isProessRunning(String proessName) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : lists) {
			// Uses a substring match, so any process whose name contains the given text counts as
			// running.
			if (info.processName.contains(proessName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}
}
