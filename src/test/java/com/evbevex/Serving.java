package com.evbevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evbevex.model.Order;
import com.evbevex.util.JsonUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** What the serving tests ask of the server stand-in, its dialogs and the location fixes. */
public class Serving {

	private static Object call(String name, String orderCode) {
		try {
			Object server = System.getProperties().get("driverservice.instance");
			return server.getClass().getMethod(name, String.class).invoke(server, orderCode);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int orderState(String orderCode) {
		return (Integer) call("orderState", orderCode);
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> costs(String orderCode) {
		return (List<Map<String, String>>) call("costs", orderCode);
	}

	@SuppressWarnings("unchecked")
	public static List<double[]> points(String orderCode) {
		return (List<double[]>) call("points", orderCode);
	}

	/** Moves an order on the server as another client would (path of driverservice.md). */
	public static void move(String path, String orderCode) {
		TestServer.post(path, "orderID=" + orderCode);
	}

	/** The order as the server holds it now (reply 9). */
	public static Order order(String orderCode) {
		try {
			return new Order(new JsonUtil(new JsonUtil(TestServer.post("/order/pool/getDriverOrderByID",
					"orderID=" + orderCode)).getJSONObject("order").toString()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** As TestServer.await, with the looper clock going on, so delayed messages come too. */
	public static void awaitTicking(BooleanSupplier condition) {
		TestServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The view with this id in the newest dialog still showing that has one. */
	public static View inDialog(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d.isShowing() && d.findViewById(id) != null) {
				return d.findViewById(id);
			}
		}
		throw new AssertionError("no showing dialog has that view");
	}

	/** A finger put down on the view (the order screens act on ACTION_DOWN). */
	public static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * A GPS fix handed to the location stand-in through the context's LocationManager, 11 s (of the
	 * looper clock) after the last, as the platform would give it.
	 */
	public static void fix(Context context, double latitude, double longitude) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
