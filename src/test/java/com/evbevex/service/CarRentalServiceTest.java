/*
 * Runs CarRentalService under Robolectric with SV11 stored as in service (state 4), and feeds it
 * location fixes through Serving.fix, each a given number of metres north of one point.
 * startCounting builds the service, asks the application to count SV11 and gives two fixes 40 m
 * apart, with a real pause between them. Tests then read the latest road record and the points
 * TestServer received to check four things: summing, stopping, a restart, and a jump too fast to
 * count as driven.
 */
package com.evbevex.service;

import static com.evbevex.Serving.fix;
import static com.evbevex.TestServer.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The distance of a running order, counted from location fixes by CarRentalService. */
@RunWith(RobolectricTestRunner.class)
public class CarRentalServiceTest {

	// fixes so many metres north of A (a degree of latitude is ~111 km)
	private static final double LAT = 39.9087, LNG = 116.4605, M = 1 / 111195.0;

	private Application app;
	private DBHelper db;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
		db = CarRentalDriverApplication.mDbHelper;
		// SV11 is in service, as the server-order list stores it
		db.insertServerOrder("SV11", 4);
	}

	/** The service running, SV11 started, and its first 40 m driven. */
	private ServiceController<CarRentalService> startCounting() {
		// The service is only created, not started; counting is begun through the application
		// below.
		ServiceController<CarRentalService> service = Robolectric.buildService(CarRentalService.class).create();
		CarRentalDriverApplication.startCountDistance(app, "SV11");
		// Idling lets the start request reach the service before the first fix.
		shadowOf(Looper.getMainLooper()).idle();
		fix(app, LAT, LNG);
		// Just over a second passes, so the service sees real time between the two fixes.
		pause(1100);
		fix(app, LAT + 40 * M, LNG);
		return service;
	}

	private int distance() {
		// Returns the distance in whole metres from the newest road-map row for SV11.
		return db.getLatestRoadRecord("SV11").getAsInteger("distance");
	}

	/** Real seconds between fixes: the service reckons speed from the wall clock. */
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void fixesSumTheDistanceSendPointsAndStopWithTheOrder() throws Exception {
		startCounting();
		// Both fixes are sent to the server as points. The second carries the latitude at index 1
		// and, at index 2, the km so far, which is 0.0 after 40 m.
		TestServer.await(() -> points("SV11").size() == 2);
		assertEquals(40, distance(), 1);
		assertEquals(LAT + 40 * M, points("SV11").get(1)[1], 1e-6);
		assertEquals(0.0, points("SV11").get(1)[2], 0.0001); // "0.0" km so far

		// the same stop from another app on the device is not taken
		PackageInfo other = new PackageInfo();
		// The unchanged 40 m below shows the service kept counting.
		other.packageName = "org.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0)
				.sendBroadcast(new Intent("com.evbevex.driver.ACTION_STOP_ORDER").putExtra("orderCode", "SV11"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, distance(), 1);

		// A stop through the application resets the latest record's distance to 0. A later fix
		// then adds no row and sends no third point.
		CarRentalDriverApplication.stopCountDistance("SV11");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, distance());
		int rows = db.getRoadMaps("SV11").size();
		fix(app, LAT + 80 * M, LNG);
		assertEquals(rows, db.getRoadMaps("SV11").size());
		assertEquals(2, points("SV11").size());
	}

	@Test
	public void aRestartGoesOnWithTheRunningOrder() {
		// The first service is destroyed while SV11 is still stored as in service.
		startCounting().destroy();

		// the minute tick brings the service back when it is not running
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// A new instance is created and started as the system would start it after the tick.
		CarRentalService started = Robolectric.buildService(CarRentalService.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CarRentalService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// in the foreground, under a notification id Android takes (not 0)
		assertNotEquals(0, shadowOf(started).getLastForegroundNotificationId());
		assertFalse(shadowOf(started).isForegroundStopped());
		pause(1100);
		fix(app, LAT + 80 * M, LNG);
		// The fix at 80 m gives 80, so after the restart the count goes on from the last kept
		// point rather than from 0.
		assertEquals(80, distance(), 3); // whole metres kept in the road map
		// The third fix after the restart is also sent as a point.
		TestServer.await(() -> points("SV11").size() == 3);
	}

	@Test
	public void aJumpTooFastIsMeasuredAlongTheRoute() {
		startCounting();
		pause(1100);
		// 200 m in a second or two: no point is kept, the route search takes over
		fix(app, LAT + 240 * M, LNG);
		pause(5000);
		fix(app, LAT + 280 * M, LNG);
		// the route from the last kept point through the jump to here: 240 m in about 6 s
		assertEquals(280, distance(), 2);
		assertEquals(2, points("SV11").size());
		ContentValues last = db.getLatestRoadRecord("SV11");
		// The newest road row sits at the end point, not at the jump.
		assertEquals(LAT + 280 * M, Double.parseDouble(last.getAsString("latitude")), 1e-5);

		// a second jump right away waits for its own end point
		int rows = db.getRoadMaps("SV11").size();
		// A 1000 m jump right after adds no row, because the jump stays open until a later fix
		// ends it.
		fix(app, LAT + 1280 * M, LNG);
		assertEquals(rows, db.getRoadMaps("SV11").size());
	}
}
