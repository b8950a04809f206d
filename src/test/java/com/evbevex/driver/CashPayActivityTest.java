/*
 * Checks the fund account screen's title, then records part cash for a cost entry. The entry is
 * fetched from the server, handed to the cash screen in its intent, paid in part, and read back to
 * confirm the amount and its settle flag.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.TestServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The fund account title bar and cash collected for a cost entry. */
@RunWith(RobolectricTestRunner.class)
public class CashPayActivityTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
	}

	private static JSONObject cost() throws Exception {
		// The first cost entry of SV12 as the server holds it; called again after the submit to
		// see the change.
		return new JSONObject(TestServer.post("/order/pool/getOrderCost", "orderID=SV12"))
				.getJSONArray("costs").getJSONObject(0);
	}

	@Test
	public void recordsPartCashForCostEntry() throws Exception {
		IncomeActivity income = Robolectric.buildActivity(IncomeActivity.class).setup().get();
		assertEquals(income.getString(R.string.tittle_text_fund_account),
				((TextView) income.findViewById(R.id.title_bar_text)).getText().toString());

		JSONObject cost = cost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashPayActivity.class)
				.putExtra("costID", cost.getString("costID")).putExtra("cost", cost.getString("totalCost"));
		CashPayActivity activity = Robolectric.buildActivity(CashPayActivity.class, intent).setup().get();
		// The total is shown as it came from the server, after the prefix.
		assertEquals("总金额：￥" + cost.getString("totalCost"),
				((TextView) activity.findViewById(R.id.tv_cost_total)).getText().toString());
		activity.findViewById(R.id.radiobtn_part_payed).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cash_actually).getVisibility());
		EditText cash = (EditText) activity.findViewById(R.id.et_cash_actually);
		cash.setText("50.55");
		// Typing 50.55 leaves 50.5, because the field keeps at most one decimal place.
		assertEquals("50.5", cash.getText().toString());
		activity.findViewById(R.id.btn_cash_submit).performClick();
		// The screen finishes only after handling the reply from the network thread.
		TestServer.await(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("已部分收款￥50.5，"));
		assertEquals("50.5", cost().getString("cash"));
		// After a part payment the entry's isSettle reads 2.
		assertEquals("2", cost().getString("isSettle"));
	}
}
