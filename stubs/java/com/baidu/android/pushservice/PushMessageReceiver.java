// Stand-in for the Baidu push SDK's PushMessageReceiver: a BroadcastReceiver that turns the push
// stand-in's broadcasts (see PushConstants) into calls: ACTION_MESSAGE to onMessage,
// ACTION_NOTIFICATION_CLICK to onNotificationClicked, and ACTION_RECEIVE to onBind or onUnbind as
// its "method" extra says.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Fewer callbacks than the SDK's receiver, which also declares tag callbacks such as onSetTags,
 * onDelTags and onListTags; subclasses here need only these four.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	private static final String TAG = "PushMessageReceiver";

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description,
			String customContentString);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (PushConstants.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_MESSAGE),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.ACTION_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(PushConstants.EXTRA_TITLE),
					intent.getStringExtra(PushConstants.EXTRA_DESCRIPTION),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
			int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR, PushConstants.ERROR_NONE);
			String requestId = intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID);
			if (PushConstants.METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(PushConstants.EXTRA_APP_ID),
						intent.getStringExtra(PushConstants.EXTRA_USER_ID),
						intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), requestId);
			} else if (PushConstants.METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			} else {
				Log.w(TAG, "unknown method " + method);
			}
		} else {
			Log.w(TAG, "unknown action " + action);
		}
	}
}
