/*
 * Checks the local database rules through the application's DBHelper after a login. New orders
 * count down 180 s from their first arrival and stay listed for 24 h unless answered. Push
 * messages keep one row per order and type, with an unread count. Billings keep their time.
 * Instead of waiting, the tests age stored orders with Push.age.
 */
package com.evbevex.db;

import static org.junit.Assert.*;

import android.content.*;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.push.Push;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The rules new orders, push messages and billings are stored by. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperNewOrderTest {

	private DBHelper db;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		// The login goes through the application, and these tests use its mDbHelper directly.
		db = CarRentalDriverApplication.mDbHelper;
	}

	@Test
	public void aNewOrderIsOpen180SecondsFromItsFirstArrival() {
		db.insertNewOrder("NW01", "C1001", 1, "");
		// 179 allows for a second ticking over between the insert and the read.
		assertTrue(db.getRemainSecondsOfNewOrder("NW01") >= 179);
		Push.age("NW01", 60);
		// the same order pushed again keeps its dispatch time; only its car is taken
		db.insertNewOrder("NW01", "C1002", 1, "");
		long left = db.getRemainSecondsOfNewOrder("NW01");
		// After 60 s of age, 180 - 60 = 120 remain, or 119 if a second boundary passes.
		assertTrue(left == 120 || left == 119);
		assertEquals("C1002", db.getNewOrder("NW01").getAsString("car_id"));
		Push.age("NW01", 180);
		assertEquals(0, db.getRemainSecondsOfNewOrder("NW01"));
		// An unknown order reads as 0, the same as an expired one.
		assertEquals(0, db.getRemainSecondsOfNewOrder("NW99"));
	}

	@Test
	public void storedNewOrdersAreListedFor24HoursWhileUnanswered() {
		for (String code : new String[] {"NW01", "NW02", "NW03"}) {
			db.insertNewOrder(code, "C1001", 1, "");
		}
		// One minute under 24 h stays listed; one minute over is gone even from getNewOrder. An
		// invalidated order stays stored with status -1 but leaves the list.
		Push.age("NW01", 24 * 3600 - 60);
		Push.age("NW02", 24 * 3600 + 60);
		db.setNewOrderInvalid("NW03");
		ArrayList<ContentValues> open = db.getAllNewOrder();
		assertEquals(1, open.size());
		assertEquals("NW01", open.get(0).getAsString("order_id"));
		assertNull(db.getNewOrder("NW02"));
		assertEquals(-1, (int) db.getNewOrder("NW03").getAsInteger("order_status"));
	}

	@Test
	public void messagesAreKeptOnePerOrderAndTypeAndCountedUntilRead() {
		push(21, "NW01", "新订单");
		push(21, "NW01", "新订单（再次）");
		push(22, "NW01", "订单已取消");
		// The two type-21 pushes collapse into one row that holds the later title, and the type-22
		// push makes a second row, so 2.
		assertEquals(2, db.getMessage().size());
		assertEquals(2, db.getUnreadMsgCount());
		assertEquals(2, db.getUnReadMsg());
		for (ContentValues m : db.getMessage()) {
			assertEquals(m.getAsInteger("type") == 21 ? "新订单（再次）" : "订单已取消", m.getAsString("title"));
		}
		db.setAllMessageRead();
		assertEquals(0, db.getUnreadMsgCount());
		// A repeat of a message already read counts as unread again.
		push(22, "NW01", "订单已取消");
		assertEquals(1, db.getUnReadMsg());
	}

	@Test
	public void aBillingKeepsItsSettlementTime() {
		ContentValues billing = new ContentValues();
		billing.put("status", 1);
		billing.put("time", "2024-05-01 10:30:00");
		db.updateBilling("SV12", billing);
		// The time given is stored and read back unchanged.
		assertEquals("2024-05-01 10:30:00", db.getBilling("SV12").getAsString("time"));
	}

	private static void push(int type, String order, String title) {
		// The push JSON is built by hand, so titles must not contain quotes or backslashes.
		Push.message("{\"pushType\":" + type + ",\"orderId\":\"" + order + "\",\"carId\":\"C1001\",\"time\":\"\",\"msg\":\""
				+ title + "\",\"des\":\"\"}");
	}
}
