/*
 * Delivers pushes through Push's broadcasts and checks each path the receivers take. On a locked
 * screen the order is stored, a message row is written, the alert service starts and the float
 * window opens. In the background the main screen is brought up instead, and with sound off no
 * alert service starts. In front, only the badge counts, or the open new-order list refreshes. A
 * notification click stores the order from its custom content, and push binding sends the ids to
 * TestServer, storing them once accepted or broadcasting a session timeout when the session is
 * stale.
 */
package com.evbevex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.baidu.android.pushservice.PushConstants;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.driver.*;
import com.evbevex.model.UserInfo;
import com.evbevex.service.PushRecvService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** A push arriving through the push stand-in, and the push bind. */
@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {

	private Application app;
	private DBHelper db;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
		db = CarRentalDriverApplication.mDbHelper;
	}

	@Test
	public void newOrderPushOnLockedScreenIsStoredAlertedAndOpensFloatWindow() {
		// The keyguard shadow reports the screen as locked for this test.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		Push.newOrder("NW01");

		ContentValues msg = db.getMessage().get(0);
		// Order id and push type 21 are joined so one assert checks both.
		assertEquals("NW01_21", msg.getAsString("order_id") + "_" + msg.getAsInteger("type"));
		assertEquals("新订单", msg.getAsString("title"));
		assertEquals(1, (int) db.getNewOrder("NW01").getAsInteger("order_status"));
		assertEquals("C1001", db.getNewOrder("NW01").getAsString("car_id"));
		// The alert service must be asked to play R.raw.push_alert. The -1 default would mean the
		// extra was missing, and a null from started would mean no such start.
		assertEquals(R.raw.push_alert, Push.started(PushRecvService.class).getIntExtra("push_alert", -1));
		// NEW_ORDER went to CarRentalReceiver, which opens the float window
		assertEquals(FloatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inBackgroundMainComesUpOnNewOrdersAndNoAlertWhenSoundIsOff() {
		CarRentalDriverApplication.user.setIsSoundOff(true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Switches to the server-order tab first, so a new-order title later can only come from
		// the pushed intent.
		main.get().findViewById(R.id.ll_server_order).performClick();
		Push.inBackground(true);
		Push.newOrder("NW01");

		assertNull(Push.started(PushRecvService.class));
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(up.getBooleanExtra("newOrderNotify", false));
		// The started intent is delivered back to the running activity through onNewIntent, and
		// its posted work runs on idle.
		main.newIntent(up);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.title_new_order), FragmentNewOrderTest.title(main.get()));
	}

	@Test
	public void inFrontTheBadgeCountsUpOrTheListRefreshes() {
		Push.inBackground(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ll_server_order).performClick();
		TextView badge = (TextView) main.findViewById(R.id.widget_notify_btn_text);
		Push.newOrder("NW01");
		Push.newOrder("NW02");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		// In front nothing is started; only the badge shows the count of 2.
		assertNull(shadowOf(app).getNextStartedActivity());

		main.findViewById(R.id.ll_new_order).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.content_view);
		// The list fills asynchronously, so its count is polled instead of read once.
		TestServer.await(() -> list.getAdapter().getCount() == 2);
		Push.newOrder("NW03");
		TestServer.await(() -> list.getAdapter().getCount() == 3);
		// With the new-order list open, NW03 goes straight into it, and the badge is hidden rather
		// than counted up.
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void aNotificationClickStoresTheOrderAndBringsMainUp() {
		Push.inBackground(true);
		app.sendBroadcast(new Intent(PushConstants.ACTION_NOTIFICATION_CLICK).setPackage(app.getPackageName())
				.putExtra("customContentString", "{\"orderId\":\"NW02\",\"carId\":\"C1001\",\"time\":\"\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("C1001", db.getNewOrder("NW02").getAsString("car_id"));
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("newOrderNotify", false));
	}

	@Test
	public void bindSendsThePushIdsAndStoresThemOnceTheServerTakesThem() {
		UserInfo user = CarRentalDriverApplication.user;
		CarRentalDriverApplication.startPushWork();
		// startPushWork binds asynchronously, and this flag is set once the server has taken the
		// ids.
		TestServer.await(() -> user.isAddedPushInfo());
		// The bind broadcast carries the ids that must now be stored on the user.
		Intent bind = lastBroadcast(PushConstants.ACTION_RECEIVE);
		assertEquals(bind.getStringExtra("user_id"), user.getPushUserId());
		assertEquals(bind.getStringExtra("channel_id"), user.getChannelId());

		// a session the server no longer knows: the main screen is told to log in again
		user.setSessionId("gone");
		// The second run uses the session TestServer does not know, and is awaited until the
		// timeout action appears among the broadcasts.
		CarRentalDriverApplication.startPushWork();
		TestServer.await(() -> lastBroadcast("com.evbevex.driver.ACTION_SESSION_TIMEOUT") != null);
	}

	/**
	 * Scans every broadcast sent so far and keeps the last one with this action. It returns null
	 * if none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			last = action.equals(i.getAction()) ? i : last;
		}
		return last;
	}

}
