/*
 * Holds process-wide state in static fields set in onCreate: the application Context, the UserInfo
 * and the DBHelper that other classes reach through this class. It also starts both background
 * services at launch. The static helpers use mContext, so they work only after onCreate has run.
 * Distance counting is driven by permission-guarded broadcasts. startCountDistance makes sure
 * CarRentalService is running and then sends the start action with the order code, and
 * stopCountDistance sends the stop action.
 */
package com.evbevex.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.evbevex.db.DBHelper;
import com.evbevex.model.UserInfo;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.service.CRMService;
import com.evbevex.service.CarRentalService;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;

import java.util.List;

/**
 * 应用入口：全局的用户信息、数据库，启动后台服务
 */
public class CarRentalDriverApplication extends Application {
	/** 推送服务的api key */
	private static final String PUSH_API_KEY = "evbevexDriverPushApiKey";

	/**
	 * Assigned in onCreate and null before that. Every static method that uses it depends on this.
	 */
	public static Context mContext;
	/** 当前登录的用户信息（保存在SharedPreferences中） */
	public static UserInfo user;
	public static DBHelper mDbHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		user = new UserInfo(mContext);
		mDbHelper = new DBHelper(mContext);

		// 计程服务和推送保活服务
		startService(new Intent(mContext, CarRentalService.class));
		startService(new Intent(mContext, CRMService.class));
	}

	/** 计程服务CarRentalService是否在运行 */
	public static boolean isServiceRunning() {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (CarRentalService.class.getName().equals(
						info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 开启推送 */
	public static void startPushWork() {
		PushManager.startWork(mContext, PushConstants.LOGIN_TYPE_API_KEY,
				PUSH_API_KEY);
	}

	/** 停止推送 */
	public static void stopPushWork() {
		PushManager.stopWork(mContext);
	}

	/** 保存登录返回的用户信息 */
	public static void saveUserInfo(JsonUtil json) {
		// Missing keys store an empty string, because JsonUtil.getString returns one for absent or
		// null values.
		user.setUserId(json.getString(NetWorkUtil.KEY_USER_ID));
		user.setSessionId(json.getString(NetWorkUtil.KEY_SESSION_ID));
		user.setUsername(json.getString(NetWorkUtil.KEY_NAME));
		user.setPhone(json.getString(NetWorkUtil.KEY_PHONE_NUM));
		user.setCargroup(json.getString(NetWorkUtil.KEY_CARGROUP));
		// 男为1，女为2
		user.setSex(json.getInt(NetWorkUtil.KEY_SEX, 1));
	}

	/** 当前安装的版本号（versionCode），取不到时为0 */
	public static int getVersionCode() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** 当前安装的版本名（versionName），取不到时为"" */
	public static String getVersion() {
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 应用是否在后台（本应用进程不在前台） */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am
				.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(context.getPackageName())) {
					// The first process named after the package decides the result. Any importance
					// other than foreground counts as background. If no process matches or the
					// list is null, the app is treated as being in the background.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}

	/** 开始计算订单里程，服务未运行时先启动 */
	public static void startCountDistance(Context context, String orderCode) {
		if (!isServiceRunning()) {
			context.startService(new Intent(context, CarRentalService.class));
		}
		Intent intent = new Intent("com.evbevex.driver.ACTION_START_ORDER");
		intent.putExtra("orderCode", orderCode);
		// Only receivers holding PERMISSION_ORDER_SERVICE get the broadcast. The order code
		// travels as the "orderCode" extra, which stopCountDistance uses too.
		context.sendBroadcast(intent, GlobalConsts.PERMISSION_ORDER_SERVICE);
	}

	/** 结束计算订单里程 */
	public static void stopCountDistance(String orderCode) {
		Intent intent = new Intent("com.evbevex.driver.ACTION_STOP_ORDER");
		intent.putExtra("orderCode", orderCode);
		// Uses the application context, so unlike startCountDistance it needs no caller context
		// and never starts the service.
		mContext.sendBroadcast(intent, GlobalConsts.PERMISSION_ORDER_SERVICE);
	}
}
