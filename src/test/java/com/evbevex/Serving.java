/*
 * Helpers the tests share: reading an order back from the server, waiting with the looper clock
 * running, reading texts from screens and shown dialogs, sending a tap, and feeding a GPS fix.
 * Everything runs on the main looper. awaitTicking and fix move its clock forward, so messages the
 * app posts with a delay get delivered inside the test.
 */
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
import android.widget.TextView;

import com.evbevex.model.Order;
import com.evbevex.util.JsonUtil;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** What the tests ask of the screens, the dialogs and the location fixes. */
public class Serving {

	/** The order as the server holds it now (reply 9). */
	public static Order order(String orderCode) {
		try {
			// The reply is parsed, its order object taken and parsed again from its text, so the
			// Order is built from that object alone. Any network or JSON failure becomes an
			// unchecked exception that fails the test.
			return new Order(new JsonUtil(new JsonUtil(TestServer.post("/order/pool/getDriverOrderByID",
					"orderID=" + orderCode)).getJSONObject("order").toString()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** As TestServer.await, with the looper clock going on, so delayed messages come too. */
	public static void awaitTicking(BooleanSupplier condition) {
		TestServer.await(() -> {
			// Each poll moves the looper clock 100 ms, so a 1 s delay in the app fires after about
			// ten polls. TestServer.await alone only idles and does not move the clock.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	public static String text(View parent, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view has the id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The newest dialog still showing that holds a view of this id, or null. */
	public static Dialog shownDialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks backward from the list's end, so later dialogs are found first; listed dialogs
		// that are no longer showing are skipped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** The view with this id in the newest dialog still showing that has one. */
	public static View inDialog(int id) {
		Dialog d = shownDialogWith(id);
		if (d == null) {
			throw new AssertionError("no showing dialog has that view");
		}
		return d.findViewById(id);
	}

	public static String dialogText(int id) {
		return ((TextView) inDialog(id)).getText().toString();
	}

	/** A finger put down on the view (the details screen acts on ACTION_DOWN). */
	public static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same instant at point (1, 1) in the view's coordinates, with no
		// meta keys.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A GPS fix through the context's LocationManager, 11 s of looper clock after the last. */
	public static void fix(Context context, double latitude, double longitude) {
		// Moving the clock 11 s first gives each fix a later elapsed time than the last one, since
		// the time is stamped from the advanced clock.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The provider is enabled before the fix is simulated, and the looper is idled afterwards
		// so work posted to the main thread runs before returning.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
