/*
 * Each test starts from a login and a pushed new order NW01, so the app holds it locally, then
 * opens the map screen on the order Serving builds. Accepting moves the order to state 2 both on
 * TestServer and in the app's server-order table. Refusing hides the buttons and sets the server
 * state to 0. An order aged past its answer window can only be removed; removing deletes the local
 * row and returns result 10.
 */
package com.evbevex.map;

import static org.junit.Assert.*;
import static com.evbevex.Serving.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.view.*;
import android.widget.*;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.R;
import com.evbevex.push.Push;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** A pushed order answered on its map. */
@RunWith(RobolectricTestRunner.class)
public class CheckMapNewOrderTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		Push.newOrder("NW01");
	}

	@Test
	public void acceptTurnsTheButtonsToInPositionAndCancel() throws Exception {
		CheckMapActivity map = open("NW01");
		// A freshly pushed order offers accept on this button.
		assertEquals(map.getString(R.string.text_accept_order), text(map, R.id.tv_in_position));
		map.findViewById(R.id.tv_in_position).performClick();
		// Acceptance is confirmed once the button reads the in-position label, which happens only
		// after the server replies.
		TestServer.await(() -> text(map, R.id.tv_in_position).equals(map.getString(R.string.text_in_position)));
		assertEquals(map.getString(R.string.text_cancel_order), text(map, R.id.tv_refuse_order));
		assertEquals(2, TestServer.orderState("NW01"));
		assertEquals(2, (int) Push.storedState("NW01"));
	}

	@Test
	public void refuseHidesTheButtonsAndALateOrderCanOnlyBeRemoved() throws Exception {
		CheckMapActivity map = open("NW01");
		map.findViewById(R.id.tv_refuse_order).performClick();
		TestServer.await(() -> map.findViewById(R.id.tv_in_position).getVisibility() == View.GONE);
		assertEquals(0, TestServer.orderState("NW01"));

		Push.newOrder("NW02");
		// Back-dates NW02 by 181 seconds, which is enough for the screen to treat it as timed out.
		Push.age("NW02", 181);
		CheckMapActivity late = open("NW02");
		assertEquals(late.getString(R.string.text_time_out), text(late, R.id.tv_refuse_order));
		late.findViewById(R.id.tv_refuse_order).performClick();
		late.findViewById(R.id.tv_in_position).performClick();
		// After both presses the second button still shows the remove label. The stored new-order
		// row is gone and the result code is 10.
		assertEquals(late.getString(R.string.text_remove), text(late, R.id.tv_in_position));
		assertNull(CarRentalDriverApplication.mDbHelper.getNewOrder("NW02"));
		assertEquals(10, shadowOf(late).getResultCode());
		// A fixed wait is used because the screen offers nothing to poll for here; after it, the
		// server holds NW02 at state 1.
		Thread.sleep(300);
		assertEquals(1, TestServer.orderState("NW02"));
	}

	/** The map of the order as the server gives it (9). */
	private static CheckMapActivity open(String code) throws Exception {
		// The order travels under the orderInfo extra, exactly as Serving returns it.
		Intent intent = new Intent(CarRentalDriverApplication.mContext, CheckMapActivity.class).putExtra("orderInfo", Serving.order(code));
		return Robolectric.buildActivity(CheckMapActivity.class, intent).setup().get();
	}
}
