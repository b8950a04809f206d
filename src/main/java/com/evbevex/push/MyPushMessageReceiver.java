/*
 * Handles push-service callbacks for the driver app. A bind sends the push user and channel ids to
 * the server, and incoming messages are stored and, for new orders, turned into a sound and a
 * screen prompt. onBind keeps the ids in fields until mHandler gets the server reply, and only a
 * RESULT_OK reply copies them onto CarRentalDriverApplication.user. onMessage and
 * onNotificationClicked both record the order through DBHelper and end in startMainActivity. That
 * method either brings MainActivity forward or broadcasts to the running app, depending on
 * background state and the user's pull-up setting.
 */
package com.evbevex.push;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.driver.R;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.service.PushRecvService;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.MyTimeUtil;

import java.util.List;

import org.json.JSONException;

public class MyPushMessageReceiver extends PushMessageReceiver
{
	/**
	 * Recreated on every message or click from the Context at hand; no database state carries over
	 * between callbacks.
	 */
	private DBHelper mDbHelper;
	/**
	 * userid and channeld hold the ids from the most recent onBind until the server reply arrives;
	 * the handler reads them then, not from the reply.
	 */
	private String userid;
	private String channeld;
	
	/**
	 * Processes the reply to addUserPushInfo and does nothing once getExit() is true. A reply
	 * without a readable "result" falls back to SYSTEM_RESPONSE_ERROR, which matches neither case,
	 * so the user object is left unchanged.
	 */
	private MyHandler mHandler = new MyHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (!getExit()) {
				switch (msg.what) {
				case NetWorkUtil.CMD_ADD_PUSHUSERID:
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil jsonParser = new JsonUtil(String.valueOf(msg.obj));
							int result = jsonParser.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
							
							switch (result) {
							case NetWorkUtil.RESULT_OK:
								CarRentalDriverApplication.user.setPushUserId(userid);
								CarRentalDriverApplication.user.setChannelId(channeld);
								// Setting the added flag last marks the pair as registered only
								// after both ids are stored on the user.
								CarRentalDriverApplication.user.setIsAddedPushInfo(true);
								break;
								
							// Reports an expired session through an app-wide broadcast instead of
							// handling it here, because the receiver has no UI of its own.
							case NetWorkUtil.SESSION_TIMEOUT:
								Intent intent = new Intent(
										"com.evbevex.driver.ACTION_SESSION_TIMEOUT");
								// 发送广播
								CarRentalDriverApplication.mContext
										.sendBroadcast(intent);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				default:
					break;
				}
			}
		}
	};
	
    public MyPushMessageReceiver()
    {
    }

    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId)
    {
        String responseString = "onBind errorCode=" + errorCode + " appid="
            + appid + " userId=" + userId + " channelId=" + channelId
            + " requestId=" + requestId;
        Log.i("carrental_driver", responseString);
        // errorCode is not checked here; a null channelId alone skips registration and leaves the
        // fields unchanged.
        if (channelId != null) {
        	userid = userId;
        	channeld = channelId;
			new NetWorkUtil(mHandler).addUserPushInfo(userId, channelId);
		}
    }

    public void onMessage(Context context, String message, String customContentString)
    {
        Log.d("carrental_driver", "onMessage message======" + message);
       
        try {
			JsonUtil obj = new JsonUtil(message);
			
			// Every push is logged as a message row before the type check, so non-order pushes
			// still reach the message list.
			mDbHelper = new DBHelper(context);
			ContentValues value = setMessageValue(obj);
			mDbHelper.insertMessage(value);
			
			// 只有新订单推送才继续处理
			if (obj.getInt("pushType", 0) != 21) {
				return;
			}
			mDbHelper.insertNewOrder(obj.getString("orderId"), obj.getString("carId"), 
					1, 
					obj.getString("time"));
			// 新订单提示音，设置静音时不播放
			if (!CarRentalDriverApplication.user.getIsSoundOff()) {
				// PushRecvService gets the raw sound resource id in "push_alert" and plays it in
				// the service instead of in this short-lived receiver.
				Intent alert = new Intent(context, PushRecvService.class);
				alert.putExtra("push_alert", R.raw.push_alert);
				context.startService(alert);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
        
        // On a locked screen, NEW_ORDER goes to CarRentalReceiver, which opens FloatActivity;
        // otherwise startMainActivity decides how to surface the order.
        KeyguardManager km = (KeyguardManager) context.getSystemService(
        		(context.KEYGUARD_SERVICE));
		
        //若处於锁屏状態，发广播去弹悬浮窗
		if (km.inKeyguardRestrictedInputMode()) {
			Intent intent = new Intent();
			intent.setAction("com.evbevex.driver.NEW_ORDER");
			CarRentalDriverApplication.mContext.sendBroadcast(intent);
		} else {
			//否则启动APP
			startMainActivity(context);
		}
    }

    public void onNotificationArrived(Context context, String title,
            String description, String customContentString)
    {
    }

    public void onNotificationClicked(Context context, String title,
            String description, String customContentString)
    {
        Log.d("carrental_driver", "notify click ContentString=="+ customContentString);
        
        // If the extra content fails to parse, jsonParser stays null, no order row is written, but
        // the app is still brought forward.
        JsonUtil jsonParser = null;
		try {
			jsonParser = new JsonUtil(customContentString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mDbHelper = new DBHelper(CarRentalDriverApplication.mContext);
		if (jsonParser != null) {
			mDbHelper.insertNewOrder(jsonParser.getString("orderId"), 
					jsonParser.getString("carId"), 
					1, 
					jsonParser.getString("time"));
		}
		
		startMainActivity(context);
    }

    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId)
    {
    }

    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId)
    {
    }

    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId)
    {
    }

    public void onUnbind(Context context, int errorCode, String requestId)
    {
        Log.d("carrental_driver", "push service unbind");
    }
    
    /**
     * Launches MainActivity only when the app is in the background and the user allowed pull-up;
     * in every other case, including background with pull-up off, it only broadcasts
     * ACTION_NEWORDER_REACHED.
     */
    private void startMainActivity(Context context) {
    	boolean pullUp = CarRentalDriverApplication.user.getIsPullUpApp();

        if (CarRentalDriverApplication.isBackground(context)
        		&& pullUp) {
        	Log.d("carrental_driver", "CarRentalDriverApplication is background. pullup: " + pullUp);
        	Intent intent = new Intent();
        	intent.putExtra("newOrderNotify", true); 
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_LAUNCHER);
    		ComponentName cn = new ComponentName(
    				"com.evbevex.driver", "com.evbevex.driver.MainActivity");
    		intent.setComponent(cn);
    		// NEW_TASK is required to start an activity from a receiver context, and SINGLE_TOP
    		// with REORDER_TO_FRONT reuses an existing MainActivity instead of stacking a new one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
    				Intent.FLAG_ACTIVITY_SINGLE_TOP | 
    				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		context.startActivity(intent);
    	} else {
    		Log.d("carrental_driver", "CarRentalDriverApplication is foregrount. pullup: " + pullUp);
    		// 在前台则发广播
    		Intent intent = new Intent("com.evbevex.driver.ACTION_NEWORDER_REACHED");
    		CarRentalDriverApplication.mContext.sendBroadcast(intent);
    	}
    }
    
    /**
     * Maps the push JSON onto a message row that starts unread=1 and unhandle=0. ctime is the
     * device's local time at receipt, not a time taken from the push.
     */
    private ContentValues setMessageValue(JsonUtil obj) {
    	ContentValues value = new ContentValues();
    	value.put("type", obj.getInt("pushType", 0));
		value.put("order_id", obj.getString("orderId"));
		value.put("car_id", obj.getString("carId"));
		value.put("title", obj.getString("msg"));
		value.put("description", obj.getString("des"));
		value.put("unread", 1);
		value.put("unhandle", 0);
		
		String currentTime = MyTimeUtil.getCurrentTimeStr();
		
		value.put("ctime", currentTime);
		
		return value;
    }
}
