/*
 * Keeps a Messenger link to PushRecvService and restores it when it is lost. Clients register
 * their reply Messenger with what 1 and leave with what 2, and what 3 makes this service bind
 * again. Binding happens on every start command, and also during memory trimming when no process
 * named PushRecvProcessName is running. On connecting, this service registers itself with
 * PushRecvService, which sends what 3 to its clients when it is destroyed; that message triggers a
 * rebind here. On its own destruction this service sends what 3 to its clients and unregisters
 * before unbinding.
 */
package com.evbevex.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CRMService extends Service {

	private static final String TAG = CRMService.class.getSimpleName();

	private Messenger mPRService;

	private String PushRecvProcessName = "com.evbevex.driver:prservice";

	/**
	 * Reply Messengers of registered clients; notifyDistroyed sends to each one.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Receive  message what: " + msg.what);
			switch (msg.what) {
			case 1:
				mClients.add(msg.replyTo);
				break;
			case 2:
				mClients.remove(msg.replyTo);
				break;
			case 3:
				bindPushService();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	
	private ServiceConnection mPusRecvConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected: " + name.getClassName());
			mPRService = new Messenger(service);
			
			try {
				// What 1, with replyTo set to this service's Messenger, adds it to
				// PushRecvService's client list.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mPRService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onServiceDisconnected: " + name.getClassName());
			mPRService = null;
		}
	};

	private boolean mIsBound = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		bindPushService();
		// START_STICKY asks the system to restart the service after it is killed, and that restart
		// runs this method and binds again.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTrimMemory(int level) {
		Log.d(TAG, "onTrimMemory");
		// Trim events serve as a checkpoint to rebind if the push process is gone.
		keepPushRecvService();
	}

	public void onTaskRemoved(Intent rootIntent) {
		Log.d(TAG, "onTaskRemoved");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Clients are notified before the push connection is dropped.
		notifyDistroyed();
		unbindPushService(this);
		super.onDestroy();
	}

	private void bindPushService() {
		bindService(new Intent(this, PushRecvService.class), mPusRecvConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void unbindPushService(Context context) {
		if (mIsBound) {
			if (mPRService != null) {
				try {
					// What 2 takes this service off PushRecvService's client list before
					// unbinding; this step is skipped if the service never connected.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mPRService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(mPusRecvConnection);
			mIsBound = false;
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

	private void keepPushRecvService() {
		if (!isProessRunning(PushRecvProcessName)) {
			Log.d(TAG, "keepPushRecvService");
			bindPushService();
		}
	}

	private boolean isProessRunning(String proessName) {
		boolean isRunning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : lists) {
			// Uses an exact name match, unlike PushRecvService's substring check.
			if (info.processName.equals(proessName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}
}
