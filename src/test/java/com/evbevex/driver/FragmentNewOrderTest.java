/*
 * Covers the new-order list of MainActivity. setUp pushes NW01 to NW03, and each test ages some of
 * them before opening the screen, so the row order and seconds left follow the dispatch times.
 * Answers go through the row buttons and through a faked details-screen result, and pull refreshes
 * the list with a drag. Outcomes are read from TestServer, from Push's stored state and from the
 * local DBHelper table. title is shared with FloatActivityTest.
 */
package com.evbevex.driver;

import static org.junit.Assert.*;
import static com.evbevex.Serving.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.model.Order;
import com.evbevex.push.Push;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The new-order list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentNewOrderTest {

	private DBHelper db;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		db = CarRentalDriverApplication.mDbHelper;
		for (String code : new String[] {"NW01", "NW02", "NW03"}) {
			Push.newOrder(code);
		}
	}

	@Test
	public void rowsShowSecondsLeftByDispatchTimeAndAcceptMovesToServerOrders() {
		// NW02 is aged 100 s, NW03 60 s and NW01 20 s. The oldest dispatch comes first, so NW01 is
		// last.
		Push.age("NW02", 100);
		Push.age("NW03", 60);
		Push.age("NW01", 20);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.content_view);
		TestServer.await(() -> list.getAdapter().getCount() == 3);

		String from = "";
		for (int i = 0; i < 3; i++) {
			from += text(row(list, i), R.id.tv_from_where) + ";";
		}
		assertEquals("首都国际机场T3航站楼;北京南站;国贸大厦;", from);
		String left = text(row(list, 0), R.id.tv_remain_time);
		// NW02 was aged 100 s, so at most 80 of its 180 s remain, for example 剩余80秒.
		assertTrue(left.matches("剩余\\d+秒") && Integer.parseInt(left.replaceAll("\\D", "")) <= 80);

		// the details screen refused the middle order: that row goes, the others stay
		list.performItemClick(row(list, 1), 1, 1);
		Intent details = shadowOf(main).getNextStartedActivity();
		Order refused = Serving.order(((Order) details.getSerializableExtra("data")).getOrderCode());
		db.setNewOrderInvalid(refused.getOrderCode());
		refused.setOrderState("0");
		shadowOf(main).receiveResult(details, 10, new Intent().putExtra("orderInfo", refused));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("NW02", ((Order) list.getAdapter().getItem(0)).getOrderCode());

		// Accepting NW02 switches the main screen to server orders. The server, Push and the local
		// table all then record the acceptance.
		row(list, 0).findViewById(R.id.btn_accept_order).performClick();
		TestServer.await(() -> title(main).equals(main.getString(R.string.title_server_order)));
		assertEquals(2, TestServer.orderState("NW02"));
		assertEquals(2, (int) Push.storedState("NW02"));
		assertEquals(-1, (int) db.getNewOrder("NW02").getAsInteger("order_status"));
	}

	@Test
	public void refuseRemovesTheRowLateOrdersCannotBeAnsweredAndPullDropsTakenOnes() throws Exception {
		// NW02 is left unaged, so the rows run NW03, NW01, NW02.
		Push.age("NW03", 200);
		Push.age("NW01", 20);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.content_view);
		TestServer.await(() -> list.getAdapter().getCount() == 3);

		// NW03 was dispatched first, 200 s ago: past its 180 s
		View late = row(list, 0);
		assertEquals(main.getString(R.string.text_time_out), text(late, R.id.tv_remain_time));
		assertFalse(late.findViewById(R.id.btn_accept_order).isEnabled());
		// The disabled accept button ignores the click, so NW03 keeps state 1 while the refused
		// NW01 goes to 0.
		late.findViewById(R.id.btn_accept_order).performClick();
		row(list, 1).findViewById(R.id.btn_refuse_order).performClick();
		TestServer.await(() -> list.getAdapter().getCount() == 2);
		assertEquals(0, TestServer.orderState("NW01"));
		assertEquals(1, TestServer.orderState("NW03"));
		assertEquals(main.getString(R.string.title_new_order), title(main));

		// NW02 taken meanwhile: pulling the list down drops it
		TestServer.post("/order/pool/driverRespone", "orderID=NW02&flag=1&carID=C1001&driverID=1001&sessionid="
				+ CarRentalDriverApplication.user.getSessionId());
		pull(main);
		TestServer.await(() -> db.getNewOrder("NW02") == null && list.getAdapter().getCount() == 1);

		// none left to ask for: the list empties and says so
		db.deleteNewOrder("NW03");
		pull(main);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty_new_order).getVisibility());
	}

	private static void pull(MainActivity main) {
		View pull = main.findViewById(R.id.refresh_view);
		// DOWN at y 10, then MOVE and UP at y 600: a 590 px drag downward at x 50.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), e[0], 50, e[1], 0));
		}
	}

	/**
	 * Builds a fresh view for the row at that position, not the one on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	public static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.title_bar_text)).getText().toString();
	}
}
