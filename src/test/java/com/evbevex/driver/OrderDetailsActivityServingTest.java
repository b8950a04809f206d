package com.evbevex.driver;

import static com.evbevex.Serving.inDialog;
import static com.evbevex.Serving.orderState;
import static com.evbevex.Serving.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;

/** Job 10, the server-order part: the details of an accepted order and its actions. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityServingTest {

	@Before
	public void login() {
		TestServer.login("13800000001", "123456");
	}

	private static OrderDetailsActivity open(Intent intent) {
		return Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
	}

	private static Intent details(String code) {
		return new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
				.putExtra("data", Serving.order(code));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void runningOrderShowsItsLineRouteAndPausesToTheFees() {
		// the service has counted 2.35 km of SV11 (in service for 55 minutes)
		CarRentalDriverApplication.mDbHelper.insertRoadMap("SV11", 39.98f, 116.49f, 2350);
		OrderDetailsActivity a = open(details("SV11"));
		TestServer.await(() -> text(a, R.id.tv_runned_timeanddistance).startsWith("已行驶2.4公里"));
		assertEquals("已行驶2.4公里      耗时55分钟", text(a, R.id.tv_runned_timeanddistance));
		assertEquals("暂停服务", text(a, R.id.tv_stop2continue_server));
		assertEquals("结束服务", text(a, R.id.tv_end_server));

		// the driver 2.35 km south of the start: the route there (30 km/h)
		Serving.fix(a, 39.9841 - 2350 / 111195.0, 116.495);
		assertEquals("2km", text(a, R.id.tv_distances_from));
		assertEquals("4分钟", text(a, R.id.tv_time_consuming));

		touch(a.findViewById(R.id.btn_call_the_passenger));
		inDialog(R.id.btn_positive_callPhone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13911110013", call.getDataString());

		touch(a.findViewById(R.id.btn_open_map));
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("SV11", ((Order) map.getSerializableExtra("orderInfo")).getOrderCode());

		touch(a.findViewById(R.id.tv_stop2continue_server));
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV11") == 6 && "继续服务".equals(text(a, R.id.tv_stop2continue_server)));
		inDialog(R.id.btn_no_extra_charge).performClick();
		Intent fees = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_STOP, fees.getIntExtra("confirmType", 0));
		assertEquals(2350, fees.getIntExtra("distance", 0));

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals("6", ((Order) shadowOf(a).getResultIntent().getSerializableExtra("orderInfo")).getOrderState());
	}

	@Test
	public void eachStateOffersItsActions() {
		// a paused order finishes from here too
		OrderDetailsActivity paused = open(details("SV12"));
		touch(paused.findViewById(R.id.tv_end_server));
		inDialog(R.id.button_positive).performClick();
		inDialog(R.id.btn_no_extra_charge).performClick();
		Intent fees = shadowOf(paused).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_FINISH, fees.getIntExtra("confirmType", 0));

		// in place is refused while another order runs; start begins the running line
		OrderDetailsActivity waiting = open(details("SV04"));
		CarRentalDriverApplication.mDbHelper.insertServerOrder("SV11", 4);
		touch(waiting.findViewById(R.id.tv_end_server));
		assertEquals(waiting.getString(R.string.text_another_order_started), ((TextView) inDialog(R.id.tv_dialog_text)).getText().toString());
		inDialog(R.id.btnReminder).performClick();

		OrderDetailsActivity inPlace = open(details("SV10"));
		assertEquals("开始服务", text(inPlace, R.id.tv_end_server));
		// under a kilometre from the start the route shows metres
		Serving.fix(inPlace, 39.9087 - 800 / 111195.0, 116.4605);
		assertTrue(text(inPlace, R.id.tv_distances_from).matches("(799|800)m"));
		assertEquals("1分钟", text(inPlace, R.id.tv_time_consuming));
		touch(inPlace.findViewById(R.id.tv_end_server));
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV10") == 4 && "结束服务".equals(text(inPlace, R.id.tv_end_server)));
		assertEquals("已行驶0公里      耗时0分钟", text(inPlace, R.id.tv_runned_timeanddistance));
		assertEquals("暂停服务", text(inPlace, R.id.tv_stop2continue_server));
	}

	@Test
	public void aCancelledOrderLeavesTheList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ll_server_order).performClick();
		ListView[] list = new ListView[1];
		TestServer.await(() -> (list[0] = (ListView) main.findViewById(R.id.content_view)) != null && list[0].getCount() == 10);
		int sv04 = 3; // SV12, SV11, SV10, SV04 by begin date
		assertEquals("SV04", ((Order) list[0].getAdapter().getItem(sv04)).getOrderCode());
		list[0].performItemClick(null, sv04, sv04);
		Intent intent = shadowOf(main).getNextStartedActivity();

		OrderDetailsActivity a = open(intent);
		assertEquals("取消订单", text(a, R.id.tv_stop2continue_server));
		touch(a.findViewById(R.id.tv_stop2continue_server));
		inDialog(R.id.btnPositive).performClick();
		TestServer.await(a::isFinishing);
		assertEquals(0, orderState("SV04"));
		shadowOf(main).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(9, list[0].getCount());
		for (int i = 0; i < 9; i++) {
			assertNotEquals("SV04", ((Order) list[0].getAdapter().getItem(i)).getOrderCode());
		}
	}
}
