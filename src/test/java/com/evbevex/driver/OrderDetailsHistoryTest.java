/*
 * Checks OrderDetailsActivity for finished orders, opened the way the history list hands them
 * over. open fetches the driver's history page from TestServer, picks the order by its code,
 * builds an Order from its JSON, starts the activity with it as "data" and waits until the cost
 * time has been filled. The tests then read the paid total, distance, time and extra-cost texts
 * and the information rows, and one test adds cost entries on the server to check the day, hour
 * and minute formats.
 */
package com.evbevex.driver;

import static com.evbevex.Serving.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbevex.TestServer;
import com.evbevex.model.Order;
import com.evbevex.util.JsonUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A finished order's details with its cost breakdown (18). */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsHistoryTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	/** Opens the details of a history order as the history list hands it over. */
	private Activity open(String code) throws Exception {
		// The page holds orders in states 0 and 5, the first 20 only. A code missing from it
		// leaves order null, so the activity is started with a null extra.
		JSONArray orders = new JsonUtil(TestServer.post("/order/pool/getDriverOrderPageByParam",
				"driverID=1001&orderstate=0,5&start=0&limit=20")).getJSONArray("orders");
		Order order = null;
		for (int i = 0; i < orders.length(); i++) {
			// If a code appears twice, the last match wins.
			if (code.equals(orders.getJSONObject(i).getString("orderCode"))) {
				order = new Order(new JsonUtil(orders.getJSONObject(i).toString()));
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class).putExtra("data", order);
		Activity a = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
		// The cost fields start empty and are filled by an asynchronous cost request, so a
		// non-empty time means the costs have loaded.
		TestServer.await(() -> !"".equals(text(a, R.id.tv_coast_time)));
		return a;
	}

	@Test
	public void completedOrderShowsItsInformationAndCostsSummedOverEntries() throws Exception {
		Activity a = open("HS01");
		// two cost entries: 306 + 20 park, 240.5 + 15 road; 62.4 + 48.2 km; 300 + 240 minutes
		assertEquals("￥581.5", text(a, R.id.tv_account_paid));
		assertEquals("行驶：110.6公里", text(a, R.id.tv_run_distance));
		// 300 + 240 = 540 minutes is exactly 9 hours, so no minutes part is shown.
		assertEquals("耗时：9小时", text(a, R.id.tv_coast_time));
		// Extras are listed road before park, each followed by two spaces.
		assertEquals("15元过路费  20元停车费  ", text(a, R.id.tv_extra_coast));
		ViewGroup info = (ViewGroup) a.findViewById(R.id.ll_order_information);
		assertEquals("订单编号：HS01", ((TextView) info.getChildAt(0)).getText().toString());
		assertEquals("订车类型：" + a.getString(R.string.text_rentaltype_day), ((TextView) info.getChildAt(2)).getText().toString());
		assertEquals("起点：国贸大厦", ((TextView) info.getChildAt(3)).getText().toString());
	}

	@Test
	public void costBreakdownTexts() throws Exception {
		Activity a = open("HS03");
		assertEquals("耗时：45分钟", text(a, R.id.tv_coast_time));
		a = open("HS05");
		assertEquals("10元过路费  5元其它费用", text(a, R.id.tv_extra_coast));
		a = open("HS07");
		assertEquals("耗时：4小时", text(a, R.id.tv_coast_time));
		assertEquals("20元过路费  15元停车费  ", text(a, R.id.tv_extra_coast));
		// a cancelled order has no costs: nothing paid, no extras
		a = open("HS09");
		assertEquals("￥0.0", text(a, R.id.tv_account_paid));
		assertEquals("无", text(a, R.id.tv_extra_coast));
		// Row 1 of the information block holds the cancel time, to the minute.
		String cancelled = ((TextView) ((ViewGroup) a.findViewById(R.id.ll_order_information)).getChildAt(1)).getText().toString();
		assertTrue(cancelled, cancelled.matches("取消时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// hours and minutes; more than a day: days, hours and minutes
		TestServer.post("/order/pool/driverCompelete", "orderID=SV12");
		String cost = "orderID=SV12&station=1&parkCost=0&roadCost=0&bridgeCost=0&otherCost=0&remark=&userTime=";
		// Each commit adds another cost entry, and the time is summed over the entries: after this
		// one it reads 2 hours 15 minutes, that is 135 minutes.
		TestServer.post("/order/pool/comitOrderCost", cost + "15");
		assertEquals("耗时：2小时15分钟", text(open("SV12"), R.id.tv_coast_time));
		TestServer.post("/order/pool/comitOrderCost", cost + "1380");
		// 135 + 1380 = 1515 minutes = 1440 + 60 + 15, which is 1 day, 1 hour and 15 minutes.
		assertEquals("耗时：1天1小时15分钟", text(open("SV12"), R.id.tv_coast_time));
	}
}
