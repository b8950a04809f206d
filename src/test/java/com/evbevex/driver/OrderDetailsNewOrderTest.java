/*
 * Pushes a new order through Push, lets MainActivity list it, clicks the row and keeps the intent
 * the list starts. Each test builds OrderDetailsActivity from a parcelled copy of that intent and
 * answers the order: accept, refuse, or try both once the order is past its time. Results are
 * checked against the server state, the push store and the local database. The accept test also
 * feeds the details' result back into the main screen, so the list is seen to drop the order.
 */
package com.evbevex.driver;

import static org.junit.Assert.*;
import static com.evbevex.Serving.touch;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.push.Push;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

/** A new order opened from the list, answered in its details. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsNewOrderTest {

	private MainActivity main;
	private ListView list;
	/**
	 * The intent the list started for the clicked row; it is reused in receiveResult so that the
	 * main screen matches the result to its request.
	 */
	private Intent opened;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		Push.newOrder("NW01");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) main.findViewById(R.id.content_view);
		// The list fills once the server answers; exactly one row is expected, the pushed order.
		TestServer.await(() -> list.getAdapter().getCount() == 1);
		// getView with a null convertView builds a fresh row, which is passed as the clicked view.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		opened = shadowOf(main).getNextStartedActivity();
	}

	/** The intent as the started activity gets it: its extras go through a parcel, the order is a copy. */
	static Intent parcelled(Intent intent) {
		// A Serializable extra read back from a Parcel is a new object, so the details cannot
		// change the list's order in place; only the returned result can reach the list.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The read position is reset to 0 after writing; without it, createFromParcel would read
		// from the end.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	@Test
	public void acceptCountsDownTakesTheOrderAndTheListDropsIt() {
		OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, parcelled(opened)).setup().get();
		TextView left = (TextView) details.findViewById(R.id.tv_accept_order_remain_time);
		// The countdown shows a value once it starts; it must lie between 0 and 180 and must then
		// drop, which proves it ticks.
		TestServer.await(() -> left.getText().length() > 0);
		int seconds = Integer.parseInt(left.getText().toString());
		assertTrue(seconds > 0 && seconds < 180);
		TestServer.await(() -> Integer.parseInt(left.getText().toString()) < seconds);
		assertEquals("国贸大厦", ((TextView) details.findViewById(R.id.tv_order_details_from_where)).getText().toString());

		touch(details.findViewById(R.id.btn_accept_order));
		// Accepting is done once the server reports state 2 and the accepted header is showing;
		// the push store then records state 2 as well.
		TestServer.await(() -> TestServer.orderState("NW01") == 2
				&& details.findViewById(R.id.ll_order_detail_head_accepted).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, details.findViewById(R.id.ll_order_detail_head_normal).getVisibility());
		assertEquals(2, (int) Push.storedState("NW01"));

		details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowActivity result = shadowOf(details);
		// The details' result is passed to the main screen as if the details had closed, and the
		// list drops the accepted order.
		shadowOf(main).receiveResult(opened, result.getResultCode(), result.getResultIntent());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void refuseAnswersTheOrder() {
		OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, parcelled(opened)).setup().get();
		touch(details.findViewById(R.id.btn_refuse_order));
		TestServer.await(() -> details.findViewById(R.id.ll_order_detail_head_refused).getVisibility() == View.VISIBLE);
		// Refusing sets server state 0 and local new-order status -1.
		assertEquals(0, TestServer.orderState("NW01"));
		assertEquals(-1, (int) CarRentalDriverApplication.mDbHelper.getNewOrder("NW01").getAsInteger("order_status"));
	}

	@Test
	public void anOrderPastItsTimeCannotBeAnswered() {
		// The push is aged by 200 seconds, so the countdown opens at 0.
		Push.age("NW01", 200);
		OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, parcelled(opened)).setup().get();
		assertEquals("0", ((TextView) details.findViewById(R.id.tv_accept_order_remain_time)).getText().toString());
		android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		touch(details.findViewById(R.id.btn_accept_order));
		touch(details.findViewById(R.id.btn_refuse_order));
		// Posted work on the main looper is run before the checks, so a dialog raised late would
		// still count as a change.
		shadowOf(Looper.getMainLooper()).idle();
		// Neither button raises a dialog or changes anything: the state stays 1 and the normal
		// header stays shown.
		assertSame(before, org.robolectric.shadows.ShadowDialog.getLatestDialog());
		assertEquals(1, TestServer.orderState("NW01"));
		assertEquals(View.VISIBLE, details.findViewById(R.id.ll_order_detail_head_normal).getVisibility());
	}
}
