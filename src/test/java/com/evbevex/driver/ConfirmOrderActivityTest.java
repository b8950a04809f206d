/*
 * Opens the fee confirmation screen the way the order screens do, and checks what it shows and
 * commits. Each test logs in against seed data, builds an intent with the order as the server
 * holds it plus the distance and extra charges, and waits for the distance line to fill. Confirm
 * commits to the server. The waits after it keep the looper clock moving, because the screen
 * finishes through delayed messages. Results are then read from the server's order state and cost
 * list, and once from the history details screen.
 */
package com.evbevex.driver;

import static com.evbevex.Serving.awaitTicking;
import static com.evbevex.TestServer.costs;
import static com.evbevex.Serving.inDialog;
import static com.evbevex.TestServer.orderState;
import static com.evbevex.Serving.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.model.Order;
import com.evbevex.util.MyTimeUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fees of a finished or paused order confirmed and sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOrderActivityTest {

	@Before
	public void login() {
		TestServer.login("13800000001", "123456");
	}

	/** The confirm screen as the order screens start it after the extra-charge dialog. */
	private ConfirmOrderActivity open(String code, int confirmType, int distance, int park, int road) {
		// Distance is in metres, and the extra charge is park plus road. The end time is now,
		// formatted by the app's own time utility.
		Intent intent = new Intent().putExtra("orderInfo", Serving.order(code)).putExtra("confirmType", confirmType)
				.putExtra("distance", distance).putExtra("extraCharge", park + road)
				.putExtra("parkCost", park).putExtra("roadCost", road).putExtra("otherCost", 0)
				.putExtra("bridgeCost", "").putExtra("endDate", MyTimeUtil.getCurrentTimeStr());
		ConfirmOrderActivity a = Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
		// The distance text is filled only after the screen's own request, so an empty text means
		// it is not ready yet.
		TestServer.await(() -> text(a, R.id.tv_real_distance).length() > 0);
		return a;
	}

	/** Types into the edit dialog of the distance or time line and confirms it. */
	private static String edit(ConfirmOrderActivity a, int line, String typed) {
		a.findViewById(line).performClick();
		EditText value = (EditText) inDialog(R.id.et_extra_value);
		value.setText(typed);
		String shown = value.getText().toString();
		inDialog(R.id.btn_positive).performClick();
		return shown;
	}

	@Test
	public void finishCompletesThenCommitsAndTheCostsComeBackInTheHistory() {
		// 12.345 km counted by the service for SV11, in service for 55 minutes
		CarRentalDriverApplication.mDbHelper.insertRoadMap("SV11", 39.9f, 116.4f, 12345);
		ConfirmOrderActivity a = open("SV11", ConfirmOrderActivity.TYPE_CONFIRM_FINISH, 0, 10, 5);
		// 12,345 m shows as 12.3 km with one decimal; 10 + 5 shows as 15 yuan of extra charge.
		assertEquals("12.3公里", text(a, R.id.tv_real_distance));
		assertEquals("55分钟", text(a, R.id.tv_real_coast_time));
		assertEquals("15元", text(a, R.id.tv_extra_charge));

		a.findViewById(R.id.btn_confirm).performClick();
		awaitTicking(a::isFinishing);
		// 5 is the finished state. Result code 10 hands the order back to the caller with that
		// same state.
		assertEquals(5, orderState("SV11"));
		assertEquals(10, shadowOf(a).getResultCode());
		Order done = (Order) shadowOf(a).getResultIntent().getSerializableExtra("orderInfo");
		assertEquals("5", done.getOrderState());
		Map<String, String> cost = costs("SV11").get(0);
		assertEquals(12.3, Double.parseDouble(cost.get("station")), 0.001);
		assertEquals(55, Double.parseDouble(cost.get("useTime")), 0.001);
		assertEquals(10, Double.parseDouble(cost.get("parkCost")), 0.001);

		// the history details read the entry back (18)
		OrderDetailsActivity history = Robolectric.buildActivity(OrderDetailsActivity.class,
				new Intent().putExtra("data", Serving.order("SV11"))).setup().get();
		// The history screen loads its costs by request, so the wait is on its distance text.
		TestServer.await(() -> text(history, R.id.tv_run_distance).contains("12.3"));
		assertEquals("耗时：55分钟", text(history, R.id.tv_coast_time));
		// The road fee is listed before the parking fee, each followed by two spaces.
		assertEquals("5元过路费  10元停车费  ", text(history, R.id.tv_extra_coast));
	}

	@Test
	public void pauseCommitsTheEditedDistanceAndTime() {
		// SV12 was served from 3 h to 1 h ago; the pause hands the counted 5 km on
		ConfirmOrderActivity a = open("SV12", ConfirmOrderActivity.TYPE_CONFIRM_STOP, 5000, 0, 0);
		assertEquals("5.0公里", text(a, R.id.tv_real_distance));
		assertEquals("2小时", text(a, R.id.tv_real_coast_time));

		// 12.34 typed is kept as 12.3, the one-decimal limit.
		assertEquals("12.3", edit(a, R.id.tv_change_distance, "12.34"));
		assertEquals("12.3公里", text(a, R.id.tv_real_distance));
		edit(a, R.id.tv_change_time, "1.5");
		// 1.5 hours typed shows as 1 h 30 min and is committed as 90 minutes.
		assertEquals("1小时30分钟", text(a, R.id.tv_real_coast_time));

		a.findViewById(R.id.btn_confirm).performClick();
		awaitTicking(a::isFinishing);
		// 6 is the paused state. The pause adds a second cost entry after the seed one.
		assertEquals(6, orderState("SV12"));
		assertEquals(2, costs("SV12").size());
		Map<String, String> cost = costs("SV12").get(1);
		assertEquals(12.3, Double.parseDouble(cost.get("station")), 0.001);
		assertEquals(90, Double.parseDouble(cost.get("useTime")), 0.001);
	}

	@Test
	public void aPausedOrderFinishesWithTheNoughtMinutesItShows() {
		// SV12, paused since an hour ago after three hours of service, finished from the pause
		assertEquals("0分钟", text(open("SV12", ConfirmOrderActivity.TYPE_CONFIRM_FINISH, 0, 0, 0),
				R.id.tv_real_coast_time));
		// SV12 went on and was paused again; the driver finishes it half an hour later
		TestServer.post("/order/pool/driverContinue", "orderID=SV12");
		TestServer.post("/order/pool/driverPause", "orderID=SV12");
		ConfirmOrderActivity a = open("SV12", ConfirmOrderActivity.TYPE_CONFIRM_FINISH, 0, 0, 0);
		assertEquals("0分钟", text(a, R.id.tv_real_coast_time));
		// The end time is moved 30 minutes ahead after the screen opened, yet the committed
		// useTime stays 0.
		a.getIntent().putExtra("endDate", LocalDateTime.now().plusMinutes(30)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		a.findViewById(R.id.btn_confirm).performClick();
		awaitTicking(a::isFinishing);
		assertEquals(5, orderState("SV12"));
		assertEquals(0, Double.parseDouble(costs("SV12").get(1).get("useTime")), 0.001);
	}

	@Test
	public void editedNumbersAreNormalisedAndTimesSpelledOut() {
		ConfirmOrderActivity a = open("SV12", ConfirmOrderActivity.TYPE_CONFIRM_STOP, 0, 0, 0);
		// A lone dot becomes "0.", and "05" stays "0"; the distance line then reads 0.0 km.
		assertEquals("0.", edit(a, R.id.tv_change_distance, "."));
		assertEquals("0", edit(a, R.id.tv_change_distance, "05"));
		assertEquals("0.0公里", text(a, R.id.tv_real_distance));
		// confirmed with nothing typed, the lines stay as they are
		edit(a, R.id.tv_change_distance, "");
		assertEquals("0.0公里", text(a, R.id.tv_real_distance));
		edit(a, R.id.tv_change_time, "");
		assertEquals("2小时", text(a, R.id.tv_real_coast_time));
		// 2.25 h is cut to 2.2, which shows as 2 h 12 min, since 0.2 × 60 = 12.
		assertEquals("2.2", edit(a, R.id.tv_change_time, "2.25"));
		assertEquals("2小时12分钟", text(a, R.id.tv_real_coast_time));
		edit(a, R.id.tv_change_time, "0.5");
		assertEquals("30分钟", text(a, R.id.tv_real_coast_time));
		edit(a, R.id.tv_change_time, "25.5");
		// 25.5 h spells out as 1 day, 1 hour and 30 minutes.
		assertEquals("1天1小时30分钟", text(a, R.id.tv_real_coast_time));
	}
}
