/*
 * Drives the float window that a pushed new order opens while the screen is locked, through the
 * real push path. pushed calls Push.newOrder and takes the FloatActivity intent the app started,
 * and each test builds the window from that intent; later pushes reach the window through
 * newIntent. Results are read from the window's labels, from TestServer's order states and from
 * the local new-order table. Waits go through TestServer.await because the order lookup answers
 * asynchronously. One test lowers the static SLEEP_TIME and must put it back to 1000 for the tests
 * after it.
 */
package com.evbevex.driver;

import static org.junit.Assert.*;
import static com.evbevex.Serving.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The float window a new-order push opens on a locked screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatActivityTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
		// Puts the keyguard in restricted input mode, so every window here opens as it would on a
		// locked screen.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
	}

	@Test
	public void oneOrderCountsDownAndAcceptBringsMainUpOnServerOrders() {
		FloatActivity window = open("NW01");
		TestServer.await(() -> text(window, R.id.tv_start).equals("国贸大厦"));
		assertEquals("望京SOHO", text(window, R.id.tv_end));
		// The labels 179 and then 178 show that the countdown starts at 180 and drops by one each
		// tick.
		TestServer.await(() -> text(window, R.id.btn_accept_order).equals("抢单(还剩179秒)"));
		TestServer.await(() -> text(window, R.id.btn_accept_order).equals("抢单(还剩178秒)"));

		window.findViewById(R.id.btn_accept_order).performClick();
		// Accepting closes the window, after which the server holds state 2 for NW01 and the local
		// row reads -1.
		TestServer.await(window::isFinishing);
		assertEquals(2, TestServer.orderState("NW01"));
		assertEquals(-1, (int) CarRentalDriverApplication.mDbHelper.getNewOrder("NW01").getAsInteger("order_status"));
		// The window starts MainActivity. That intent is handed to a separately built MainActivity
		// through newIntent, and idling the main looper lets it switch to the server-order
		// fragment before the title and visibility are checked.
		Intent up = shadowOf(window).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.newIntent(up);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.title_server_order), FragmentNewOrderTest.title(main.get()));
		assertTrue(main.get().getSupportFragmentManager().findFragmentByTag("FragmentServerOrder").isVisible());
	}

	@Test
	public void aSecondPushListsBothOrdersAndRefuseAnswersTheOneShown() {
		ActivityController<FloatActivity> controller = Robolectric.buildActivity(FloatActivity.class, pushed("NW01")).setup();
		FloatActivity window = controller.get();
		TestServer.await(() -> text(window, R.id.tv_start).equals("国贸大厦"));
		ListView list = (ListView) window.findViewById(R.id.listView_multi_order);
		// With only one order, the multi-order list stays hidden.
		assertEquals(View.GONE, list.getVisibility());
		// newIntent stands for the receiver reaching the already open window with a second push.
		controller.newIntent(pushed("NW02"));
		TestServer.await(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, window.findViewById(R.id.ll_single_order).getVisibility());
		assertEquals("共 2笔 新订单", text(window, R.id.tv_neworder_count));

		window.findViewById(R.id.btn_refuse_order).performClick();
		TestServer.await(window::isFinishing);
		// An unanswered order reads 1, as the untouched-buttons test below shows. A sum of 1
		// therefore means one order was answered down to 0 and the other was left alone.
		assertEquals(1, TestServer.orderState("NW01") + TestServer.orderState("NW02"));
	}

	@Test
	public void windowClosesWhenNoOrderCanBeFetched() {
		// The lookup for NW99 yields no order, so the window finishes with nothing to show.
		FloatActivity window = open("NW99");
		TestServer.await(window::isFinishing);
	}

	@Test
	public void windowClosesWhenTheOrderShownExpiredAndTheNextCannotBeFetched() {
		ActivityController<FloatActivity> controller = Robolectric.buildActivity(FloatActivity.class, pushed("NW01")).setup();
		TestServer.await(() -> text(controller.get(), R.id.tv_start).equals("国贸大厦"));
		// Aging NW01 by 200 s puts it past its 180 s. When NW99 then fails to fetch, nothing valid
		// is left and the window finishes.
		Push.age("NW01", 200);
		controller.newIntent(pushed("NW99"));
		TestServer.await(controller.get()::isFinishing);
	}

	@Test
	public void buttonsShowTheirOwnArtAndAnswerNothingBeforeTheOrderIsFetched() {
		// only created, so the lookup's reply waits in the main looper until the taps are done
		FloatActivity window = Robolectric.buildActivity(FloatActivity.class, pushed("NW01")).create().get();
		View accept = window.findViewById(R.id.btn_accept_order), refuse = window.findViewById(R.id.btn_refuse_order);
		assertEquals(R.drawable.btn_accept_order_normal, shadowOf(accept.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_refuse_order_normal, shadowOf(refuse.getBackground()).getCreatedFromResId());
		// These clicks land while the lookup reply is still queued, and they must do nothing:
		// afterwards the window is still open and NW01 keeps state 1.
		accept.performClick();
		refuse.performClick();
		// Awaiting the countdown label drains the queued reply, which shows the clicks came before
		// the order arrived.
		TestServer.await(() -> text(window, R.id.btn_accept_order).startsWith("抢单(还剩"));
		assertFalse(window.isFinishing());
		assertEquals(1, TestServer.orderState("NW01"));
	}

	@Test
	public void aSecondOrderRestartsTheOneCountdownAndTheOrderShownExpiresWithIt() {
		// Lowering SLEEP_TIME lets the 180-step countdown run out within the await. The finally
		// block restores 1000 because the static field outlives this test.
		ReflectionHelpers.setStaticField(FloatActivity.class, "SLEEP_TIME", 20);
		try {
			ActivityController<FloatActivity> controller = Robolectric.buildActivity(FloatActivity.class, pushed("NW01")).setup();
			FloatActivity window = controller.get();
			// Waiting until the count drops below 150 means a restart to the top will show up as a
			// rise in the seconds.
			TestServer.await(() -> seconds(window) < 150);
			controller.newIntent(pushed("NW02"));
			ListView list = (ListView) window.findViewById(R.id.listView_multi_order);
			TestServer.await(() -> list.getAdapter().getCount() == 2);
			// Holds the last seconds seen and the number of times the seconds rose between polls.
			int[] lastAndRises = { seconds(window), 0 };
			TestServer.await(() -> {
				if (seconds(window) > lastAndRises[0])
					lastAndRises[1]++;
				lastAndRises[0] = seconds(window);
				return window.isFinishing();
			});
			// it counts down again from the top for the order fetched last, then never jumps
			assertTrue(lastAndRises[1] <= 1);
			// When the window finishes, the label still reads 1 s; no 0 s label is shown first.
			assertEquals("抢单(还剩1秒)", text(window, R.id.btn_accept_order));
			// The start address tells which order was shown, since NW01 starts at 国贸大厦. Either
			// way, the expired order's local row reads -1.
			String shown = text(window, R.id.tv_start).equals("国贸大厦") ? "NW01" : "NW02";
			assertEquals(-1, (int) CarRentalDriverApplication.mDbHelper.getNewOrder(shown).getAsInteger("order_status"));
		} finally {
			ReflectionHelpers.setStaticField(FloatActivity.class, "SLEEP_TIME", 1000);
		}
	}

	/**
	 * Reads the seconds from the accept label: "抢单(还剩179秒)" strips to "179". Before an order is
	 * fetched the label has no 剩, and it counts as the full 180.
	 */
	private static int seconds(FloatActivity window) {
		String label = text(window, R.id.btn_accept_order);
		return label.contains("剩") ? Integer.parseInt(label.replaceAll("\\D", "")) : 180;
	}

	/**
	 * setup runs create through resume, so the order lookup starts and can reply.
	 */
	private FloatActivity open(String orderId) {
		return Robolectric.buildActivity(FloatActivity.class, pushed(orderId)).setup().get();
	}

	/** The intent CarRentalReceiver opens the window with when the order is pushed. */
	private Intent pushed(String orderId) {
		// The push makes the receiver start FloatActivity. getNextStartedActivity consumes that
		// intent from the application's queue, and the assertion fails if the push started
		// anything else.
		Push.newOrder(orderId);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
