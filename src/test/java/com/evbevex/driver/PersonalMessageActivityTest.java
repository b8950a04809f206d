/*
 * Seeds three unread new-order messages in the local database, then checks the red dot on row 1 of
 * MainActivity's menu. Clicking that row must open PersonalMessageActivity and clear the dot at
 * once; the message list must show the newest message first, and both unread counts in mDbHelper
 * must be zero afterwards.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message centre and the menu's red dot: stored push messages, newest first, all marked read. */
@RunWith(RobolectricTestRunner.class)
public class PersonalMessageActivityTest {

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		// stored as MyPushMessageReceiver stores a new-order push
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// i from 1 to 3 gives the orders NW01 to NW03 with rising times, so message 3 is the
		// newest.
		for (int i = 1; i <= 3; i++) {
			ContentValues v = new ContentValues();
			v.put("type", 21);
			v.put("order_id", "NW0" + i);
			v.put("car_id", "C1001");
			v.put("title", "新订单" + i);
			v.put("description", "上地信息路 到 国贸大厦 " + i);
			// Unread 1 is what lights the dot on the menu row.
			v.put("unread", 1);
			v.put("unhandle", 0);
			v.put("ctime", "2024-05-0" + i + " 10:00:00");
			db.insertMessage(v);
		}
	}

	private static View dot(ListView menu) {
		// Builds row 1 afresh each time; compound drawable index 2 is the right-hand one, where
		// the dot shows.
		return menu.getAdapter().getView(1, null, menu).findViewById(R.id.list_item_title2);
	}

	@Test
	public void menuDotOpensMessagesNewestFirstAndAllRead() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) main.findViewById(R.id.main_menu_list_view);
		assertNotNull(((TextView) dot(menu)).getCompoundDrawables()[2]);

		// The dot clears as soon as the row is clicked, before the message screen is even built.
		shadowOf(menu).performItemClick(1);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalMessageActivity.class.getName(), started.getComponent().getClassName());
		assertNull(((TextView) dot(menu)).getCompoundDrawables()[2]);

		PersonalMessageActivity messages = Robolectric.buildActivity(PersonalMessageActivity.class, started).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.personal_message_list_view);
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		// The list puts the title in brackets and shows the description and time as stored.
		assertEquals("【新订单3】", ((TextView) first.findViewById(R.id.message_center_text_title)).getText().toString());
		assertEquals("上地信息路 到 国贸大厦 3", ((TextView) first.findViewById(R.id.message_center_text_content)).getText().toString());
		assertEquals("2024-05-03 10:00:00", ((TextView) first.findViewById(R.id.message_center_text_time)).getText().toString());
		// Opening the message centre marks every stored message read, so both unread counts drop
		// to 0.
		assertEquals(0, CarRentalDriverApplication.mDbHelper.getUnReadMsg());
		assertEquals(0, CarRentalDriverApplication.mDbHelper.getUnreadMsgCount());
	}
}
