/*
 * Shared helpers for the push tests. message() broadcasts a push to the app's own package and
 * idles the main looper, so the receivers have run when it returns. newOrder() wraps a type-21
 * order JSON stamped with the current time, and age() back-dates that stamp in the local
 * new_orders table. inBackground() sets what ActivityManager reports for the app's process, so it
 * must be called before the push it should affect. started() and storedState() read back what the
 * app did.
 */
package com.evbevex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.baidu.android.pushservice.PushConstants;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.robolectric.RuntimeEnvironment;

/** Pushes as the push server sends them through the push stand-in, and what tests check them by. */
public class Push {

	/** Delivers a push message (the push JSON) to the app and lets its receivers run. */
	public static void message(String json) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to receivers in this app's package. Every message is sent
		// with an empty customContentString.
		app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra("message", json).putExtra("customContentString", ""));
		// Idling runs the receivers and any work they post, so callers can assert at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new-order push (pushType 21) of the order for car C1001 (driver 1001's), as the server sends it. */
	public static void newOrder(String orderId) {
		// The JSON is built by concatenation, so orderId must not contain a quote or a backslash.
		message("{\"pushType\":21,\"orderId\":\"" + orderId + "\",\"carId\":\"C1001\",\"time\":\"" + now(0)
				+ "\",\"msg\":\"新订单\",\"des\":\"您有新的订单\"}");
	}

	/** Moves a stored new order's dispatch time the given seconds into the past. */
	public static void age(String orderId, int seconds) {
		// Each open on the shared DBManager is paired with exactly one closeDatabase below.
		SQLiteDatabase db = DBManager.getInstance().openDatabase();
		// The back-dated time is written in the same yyyy-MM-dd HH:mm:ss form that newOrder
		// stamps.
		db.execSQL("update new_orders set ctime=? where order_id=?", new Object[] {now(seconds), orderId});
		DBManager.getInstance().closeDatabase();
	}

	/** The app's process seen in front (IMPORTANCE_FOREGROUND) or behind. */
	public static void inBackground(boolean background) {
		// A single process entry under the package name with pid 1 replaces whatever the shadow
		// held before.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), 1, null);
		info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/** The next start of the service the app asked for, skipping others; null if none. */
	public static Intent started(Class<?> service) {
		// Each getNextStartedService call removes that intent from the shadow's queue, so starts
		// skipped here are gone for later calls too.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The state the app stored for its server order, null if it stored none. */
	public static Integer storedState(String orderCode) {
		// Scans all stored server orders, and the first row whose order_id matches wins.
		for (ContentValues v : CarRentalDriverApplication.mDbHelper.getAllServerOrder()) {
			if (orderCode.equals(v.getAsString("order_id"))) {
				return v.getAsInteger("orderState");
			}
		}
		return null;
	}

	private static String now(int secondsAgo) {
		// secondsAgo is widened to long before multiplying, so large ages cannot overflow as int
		// milliseconds; for example, 181 gives 181000 ms earlier. The formatter uses the default
		// time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
	}
}
