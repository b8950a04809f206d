// Stand-in for the Baidu push SDK's PushManager: there is no push server, so startWork binds at
// once and answers with a bind result broadcast (ACTION_RECEIVE, method "bind") to this package.
// Its user id and channel id are made once per install and kept in SharedPreferences, its app id
// comes from the API key and its request id is new each time. stopWork answers with an unbind
// result. Pushed messages are broadcasts (ACTION_MESSAGE) that a test or a person sends, as the
// push server would.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Random;

public class PushManager {

	private static final String PREFS = "push_stand_in";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";

	private static final Random RANDOM = new SecureRandom();

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = result(context, PushConstants.METHOD_BIND);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String userId = prefs.getString(KEY_USER_ID, null);
		String channelId = prefs.getString(KEY_CHANNEL_ID, null);
		if (userId == null || channelId == null) {
			userId = digits(18);
			channelId = digits(19);
			prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_CHANNEL_ID, channelId)
					.apply();
		}
		intent.putExtra(PushConstants.EXTRA_APP_ID,
				String.valueOf(apiKey.hashCode() & Integer.MAX_VALUE));
		intent.putExtra(PushConstants.EXTRA_USER_ID, userId);
		intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, channelId);
		context.sendBroadcast(intent);
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(result(context, PushConstants.METHOD_UNBIND));
	}

	private static Intent result(Context context, String method) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, method);
		intent.putExtra(PushConstants.EXTRA_ERROR, PushConstants.ERROR_NONE);
		intent.putExtra(PushConstants.EXTRA_REQUEST_ID, digits(10));
		return intent;
	}

	/** a random number of n digits, the first not 0 */
	private static String digits(int n) {
		StringBuilder sb = new StringBuilder(n);
		sb.append((char) ('1' + RANDOM.nextInt(9)));
		for (int i = 1; i < n; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
