/*
 * Exercises OrderDetailsActivity for orders that are already accepted, opened with Serving.order
 * as the "data" extra, the way the server-order list opens them. The test server holds each
 * order's state, read through orderState, and the local database behind mDbHelper holds the line
 * counted for each order. The tests seed both stores, touch buttons, confirm dialogs through
 * inDialog and await the server's replies. One test follows a running order through its route,
 * call, map, pause and back; the other walks a paused, a waiting and an in-place order through the
 * actions each state offers.
 */
package com.evbevex.driver;

import static com.evbevex.Serving.dialogText;
import static com.evbevex.Serving.inDialog;
import static com.evbevex.TestServer.orderState;
import static com.evbevex.Serving.text;
import static com.evbevex.Serving.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.map.CheckMapActivity;
import com.evbevex.model.Order;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details of an accepted order and its actions. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityServingTest {

	@Before
	public void login() {
		TestServer.login("13800000001", "123456");
	}

	/** The details as the server-order list opens them. */
	private static OrderDetailsActivity open(String code) {
		// setup runs the whole create, start and resume sequence, so callers can read the views at
		// once.
		return Robolectric.buildActivity(OrderDetailsActivity.class,
				new Intent().putExtra("data", Serving.order(code))).setup().get();
	}

	@Test
	public void runningOrderShowsItsLineRouteAndPausesToTheFees() {
		// the service has counted 2.35 km of SV11, in service for 55 minutes
		CarRentalDriverApplication.mDbHelper.insertRoadMap("SV11", 39.98f, 116.49f, 2350);
		OrderDetailsActivity a = open("SV11");
		// The figures are filled in after loading, so the test waits for them; 2350 m shows as 2.4
		// km with one decimal.
		TestServer.await(() -> text(a, R.id.tv_runned_timeanddistance).startsWith("已行驶2.4公里"));
		assertEquals("已行驶2.4公里      耗时55分钟", text(a, R.id.tv_runned_timeanddistance));
		assertEquals("暂停服务", text(a, R.id.tv_stop2continue_server));
		assertEquals("结束服务", text(a, R.id.tv_end_server));

		// the driver 2.35 km south of the start: the route there at 30 km/h
		Serving.fix(a, 39.9841 - 2350 / 111195.0, 116.495);
		// 2350/111195 degrees of latitude is about 2350 m, taking 111195 m per degree. At 30 km/h
		// that is 2.35/30 h, or about 4.7 minutes, shown truncated as 4 minutes, and the distance
		// is shown as 2km.
		assertEquals("2km", text(a, R.id.tv_distances_from));
		assertEquals("4分钟", text(a, R.id.tv_time_consuming));

		touch(a.findViewById(R.id.btn_call_the_passenger));
		// A call starts only after it is confirmed in the dialog; the resulting intent is
		// ACTION_CALL with the passenger's tel: uri.
		inDialog(R.id.btn_positive_callPhone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13911110013", call.getDataString());

		touch(a.findViewById(R.id.btn_open_map));
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("SV11", ((Order) map.getSerializableExtra("orderInfo")).getOrderCode());

		// Pausing takes a confirmation and a server reply, awaited until the state is 6 and the
		// label has turned. The fees dialog that follows opens ConfirmOrderActivity with the stop
		// type and the counted 2350 m.
		touch(a.findViewById(R.id.tv_stop2continue_server));
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV11") == 6 && "继续服务".equals(text(a, R.id.tv_stop2continue_server)));
		inDialog(R.id.btn_no_extra_charge).performClick();
		Intent fees = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_STOP, fees.getIntExtra("confirmType", 0));
		assertEquals(2350, fees.getIntExtra("distance", 0));

		// Back hands result code 10 and the order, now in state "6", to whichever screen opened
		// the details.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals("6", ((Order) shadowOf(a).getResultIntent().getSerializableExtra("orderInfo")).getOrderState());
	}

	@Test
	public void eachStateOffersItsActions() {
		// a paused order finishes from here, or goes on with its line counting from nought, once
		// no other order is in place or in service
		OrderDetailsActivity paused = open("SV12");
		// A second order in state 3 makes the continue action refuse with the another-order
		// dialog; the order is deleted afterwards to clear the way.
		CarRentalDriverApplication.mDbHelper.insertServerOrder("SV10", 3);
		touch(paused.findViewById(R.id.tv_stop2continue_server));
		assertEquals(paused.getString(R.string.text_another_order_started), dialogText(R.id.tv_dialog_text));
		inDialog(R.id.btnReminder).performClick();
		CarRentalDriverApplication.mDbHelper.deleteServerOrder("SV10");
		// Ending a paused order goes through a confirmation and the fees dialog, which opens the
		// confirmation with the finish type.
		touch(paused.findViewById(R.id.tv_end_server));
		inDialog(R.id.button_positive).performClick();
		inDialog(R.id.btn_no_extra_charge).performClick();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_FINISH,
				shadowOf(paused).getNextStartedActivity().getIntExtra("confirmType", 0));
		touch(paused.findViewById(R.id.tv_stop2continue_server));
		inDialog(R.id.button_positive).performClick();
		// Continuing sets server state 4 and restarts the line count, so distance and time both
		// read 0.
		TestServer.await(() -> orderState("SV12") == 4 && "暂停服务".equals(text(paused, R.id.tv_stop2continue_server)));
		assertEquals("已行驶0公里      耗时0分钟", text(paused, R.id.tv_runned_timeanddistance));

		OrderDetailsActivity waiting = open("SV04");
		assertEquals("取消订单", text(waiting, R.id.tv_stop2continue_server));
		touch(waiting.findViewById(R.id.tv_stop2continue_server));
		// Confirming the cancel sets server state 0 and finishes the activity with the order in
		// state "0" as its result.
		inDialog(R.id.btnPositive).performClick();
		TestServer.await(waiting::isFinishing);
		assertEquals(0, orderState("SV04"));
		assertEquals("0", ((Order) shadowOf(waiting).getResultIntent().getSerializableExtra("orderInfo")).getOrderState());

		OrderDetailsActivity inPlace = open("SV10");
		assertEquals("开始服务", text(inPlace, R.id.tv_end_server));
		// under a kilometre from the start the route shows metres
		Serving.fix(inPlace, 39.9087 - 800 / 111195.0, 116.4605);
		// 800 m south may come out as 799 m after float rounding, so both are accepted; 0.8 km at
		// 30 km/h is 1.6 minutes, shown as 1.
		assertTrue(text(inPlace, R.id.tv_distances_from).matches("(799|800)m"));
		assertEquals("1分钟", text(inPlace, R.id.tv_time_consuming));
		touch(inPlace.findViewById(R.id.tv_end_server));
		// Starting service from in place moves the order to state 4, and the buttons become end
		// and pause.
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV10") == 4 && "结束服务".equals(text(inPlace, R.id.tv_end_server)));
		assertEquals("已行驶0公里      耗时0分钟", text(inPlace, R.id.tv_runned_timeanddistance));
		assertEquals("暂停服务", text(inPlace, R.id.tv_stop2continue_server));
	}
}
