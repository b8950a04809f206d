/*
 * Handles two broadcasts: NEW_ORDER, sent while the screen is locked, opens FloatActivity, and the
 * per-minute TIME_TICK, registered by CarRentalService, restarts that service whenever
 * CarRentalDriverApplication reports it as not running.
 */
package com.evbevex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.FloatActivity;
import com.evbevex.service.CarRentalService;

public class CarRentalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.evbevex.driver.NEW_ORDER".equals(action)) {
			Intent in = new Intent(context, FloatActivity.class);

			// 在非activity中启动一个activity的时候，要加这个参数。
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);

		} else if (Intent.ACTION_TIME_TICK.equals(action)) {
			Log.d("info", "ACTION_TIME_TICK");

			if (!CarRentalDriverApplication.isServiceRunning()) {
				Intent in = new Intent(context, CarRentalService.class);
				context.startService(in);
			}
		}
	}
}
