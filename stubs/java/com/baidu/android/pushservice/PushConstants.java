// Stand-in for the Baidu push SDK's PushConstants: the login type PushManager.startWork takes and
// the broadcast actions (and their extras) the push stand-in delivers to the app's
// PushMessageReceiver, registered for these actions in the manifest.
package com.baidu.android.pushservice;

public class PushConstants {

	/** startWork's login type: the third argument is the app's API key */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/** a pushed message; extras "message" (String) and "customContentString" (String) */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	/**
	 * the result of a method; extras "method" ("bind" or "unbind"), "error_msg" (int, 0 success)
	 * and "request_id", for bind also "appid", "user_id" and "channel_id"
	 */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	/** a notification clicked; extras "title", "description" and "customContentString" */
	public static final String ACTION_NOTIFICATION_CLICK =
			"com.baidu.android.pushservice.action.notification.CLICK";

	static final String EXTRA_MESSAGE = "message";
	static final String EXTRA_CUSTOM_CONTENT = "customContentString";
	static final String EXTRA_METHOD = "method";
	static final String EXTRA_ERROR = "error_msg";
	static final String EXTRA_APP_ID = "appid";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_DESCRIPTION = "description";

	static final String METHOD_BIND = "bind";
	static final String METHOD_UNBIND = "unbind";

	static final int ERROR_NONE = 0;

	private PushConstants() {
	}
}
