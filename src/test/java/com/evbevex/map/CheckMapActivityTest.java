/*
 * Opens the map screen for orders SV10, SV11 and SV02, which TestServer already knows, and presses
 * its buttons as a driver would. Serving supplies the order objects and reads view and dialog
 * texts, while TestServer.await polls until the server and the screen agree. Private fields of the
 * map library are read by reflection to confirm that the route overlay was put on the map. Each
 * test follows one path: a call and a finish with the result handed back; a start and a pause with
 * the guard against a second running order; and SV02 through its fee dialog to the confirm screen.
 */
package com.evbevex.map;

import static com.evbevex.Serving.awaitTicking;
import static com.evbevex.Serving.dialogText;
import static com.evbevex.TestServer.costs;
import static com.evbevex.Serving.inDialog;
import static com.evbevex.TestServer.orderState;
import static com.evbevex.Serving.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.driver.ConfirmOrderActivity;
import com.evbevex.driver.R;
import com.evbevex.model.Order;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map of an accepted order, its route and the same order actions. */
@RunWith(RobolectricTestRunner.class)
public class CheckMapActivityTest {

	@Before
	public void login() {
		TestServer.login("13800000001", "123456");
	}

	/**
	 * Builds the screen from the order Serving gives, under the orderInfo extra.
	 */
	private static CheckMapActivity open(String code) {
		Intent intent = new Intent().putExtra("orderInfo", Serving.order(code));
		CheckMapActivity a = Robolectric.buildActivity(CheckMapActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the route search answers on the main looper
		return a;
	}

	/** What the map stand-in holds (it draws nothing to look at). */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on c itself, so the declaring class must be
		// passed, not a subclass.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void routeTextOverlayCallAndFinishBackToTheList() throws Exception {
		CheckMapActivity a = open("SV11");
		// SV11 goes from (39.9841, 116.495) to (39.795, 116.506), driven at 30 km/h
		float[] d = new float[1];
		// The expected text is built from the straight-line metres: seconds equal metres divided
		// by 30/3.6 (about 8.33 m/s), rounded; whole minutes come from integer division by 60, and
		// whole km from metres/1000. For example, 21,100 m gives 2532 s, so 42 minutes and 21 km.
		Location.distanceBetween(39.9841, 116.495, 39.795, 116.506, d);
		int metres = Math.round(d[0]);
		assertEquals("约" + Math.round(metres / (30 / 3.6)) / 60 + "分钟  " + metres / 1000 + "公里",
				text(a, R.id.tv_distance_time));
		// The object in BaiduMap's mMarkerClickListener is read as a DrivingRouteOverlay, and its
		// mOnMap flag must be true for the route to count as drawn.
		Object overlay = field(BaiduMap.class, ((MapView) a.findViewById(R.id.map)).getMap(), "mMarkerClickListener");
		assertTrue((Boolean) field(DrivingRouteOverlay.class, overlay, "mOnMap"));

		a.findViewById(R.id.tv_call_passenger).performClick();
		// The call goes through a confirm dialog, and its positive button starts an ACTION_CALL
		// intent with a tel: URI.
		inDialog(R.id.btn_positive_callPhone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13911110013", call.getDataString());

		assertEquals("结束服务", text(a, R.id.tv_in_position));
		a.findViewById(R.id.tv_in_position).performClick();
		// Ending needs two dialog steps, a confirmation and then the no-extra-charge choice. Only
		// then does the confirm screen start, with TYPE_CONFIRM_FINISH.
		inDialog(R.id.button_positive).performClick();
		inDialog(R.id.btn_no_extra_charge).performClick();
		Intent fees = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), fees.getComponent().getClassName());
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_FINISH, fees.getIntExtra("confirmType", 0));

		// the confirm screen's result 10 goes back on to the list
		Order done = Serving.order("SV11");
		done.setOrderState("5");
		// Result 10 with the finished order (state 5) makes the map screen finish and pass the
		// same code and order on to its caller.
		shadowOf(a).receiveResult(fees, 10, new Intent().putExtra("orderInfo", done));
		assertTrue(a.isFinishing());
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals("5", ((Order) shadowOf(a).getResultIntent().getSerializableExtra("orderInfo")).getOrderState());
	}

	@Test
	public void startPauseAndBackFromTheMap() {
		CheckMapActivity waiting = open("SV10");
		assertEquals("开始服务", text(waiting, R.id.tv_inposition_new_order));
		waiting.findViewById(R.id.tv_inposition_new_order).performClick();
		// Starting SV10 must both move it to state 4 on the server and relabel the other button,
		// so both are awaited together.
		TestServer.await(() -> orderState("SV10") == 4 && "结束服务".equals(text(waiting, R.id.tv_in_position)));

		CheckMapActivity running = open("SV11");
		assertEquals("暂停服务", text(running, R.id.tv_refuse_order));
		running.findViewById(R.id.tv_refuse_order).performClick();
		inDialog(R.id.button_positive).performClick();
		// Pausing SV11 takes it to state 6 on the server and relabels this button. The dialog then
		// shown leads to the confirm screen with TYPE_CONFIRM_STOP.
		TestServer.await(() -> orderState("SV11") == 6 && "继续服务".equals(text(running, R.id.tv_refuse_order)));
		inDialog(R.id.btn_confirm).performClick();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_STOP,
				shadowOf(running).getNextStartedActivity().getIntExtra("confirmType", 0));
		// SV10 runs now, so SV11 may not go on
		running.findViewById(R.id.tv_refuse_order).performClick();
		// Resuming SV11 while SV10 is in service is refused with a dialog text.
		assertEquals(running.getString(R.string.text_another_order_started), dialogText(R.id.tv_dialog_text));
		// Back on the map screen returns result code 8 to its caller.
		running.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(8, shadowOf(running).getResultCode());
	}

	@Test
	public void airportOrderFinishedFromItsMapIsStampedWithTheEndTime() {
		CheckMapActivity a = open("SV02");
		// SV02 passes through three presses: the first after a confirmation, then the start, then
		// the finish. Each press is awaited until the button label changes.
		a.findViewById(R.id.tv_in_position).performClick();
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> "开始服务".equals(text(a, R.id.tv_inposition_new_order)));
		a.findViewById(R.id.tv_inposition_new_order).performClick();
		TestServer.await(() -> "结束服务".equals(text(a, R.id.tv_inposition_new_order)));
		a.findViewById(R.id.tv_inposition_new_order).performClick();
		// the fee fields take whole yuan: a minus or a point typed is not taken
		InputConnection keys = inDialog(R.id.et_high_way_charge).onCreateInputConnection(new EditorInfo());
		keys.commitText("-", 1);
		keys.commitText(".", 1);
		keys.commitText("5", 1);
		// Only the 5 is kept, so the extra-charge total shows 5 with one decimal place.
		assertEquals("￥5.0", dialogText(R.id.tv_total_extra_charge));
		inDialog(R.id.btn_confirm).performClick();

		ConfirmOrderActivity fees = Robolectric.buildActivity(ConfirmOrderActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		TestServer.await(() -> text(fees, R.id.tv_real_distance).length() > 0);
		// The service was started and finished at once, so the time used shows zero minutes.
		assertEquals("0分钟", text(fees, R.id.tv_real_coast_time));
		fees.findViewById(R.id.btn_confirm).performClick();
		awaitTicking(fees::isFinishing);
		// The server stored the costs sent by this confirmation: zero time used and the typed 5 as
		// road cost.
		assertEquals(0, Double.parseDouble(costs("SV02").get(0).get("useTime")), 0.001);
		assertEquals(5, Double.parseDouble(costs("SV02").get(0).get("roadCost")), 0.001);
	}
}
