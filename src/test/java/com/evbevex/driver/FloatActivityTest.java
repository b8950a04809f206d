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

/** Job 8: the float window a new-order push opens on a locked screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatActivityTest {

	private Application app;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		app = RuntimeEnvironment.getApplication();
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
	}

	@Test
	public void oneOrderCountsDownAndAcceptBringsMainUpOnServerOrders() {
		FloatActivity window = open("NW01");
		TestServer.await(() -> text(window, R.id.tv_start).equals("国贸大厦"));
		assertEquals("望京SOHO", text(window, R.id.tv_end));
		TestServer.await(() -> text(window, R.id.btn_accept_order).equals("抢单(还剩179秒)"));
		TestServer.await(() -> text(window, R.id.btn_accept_order).equals("抢单(还剩178秒)"));

		window.findViewById(R.id.btn_accept_order).performClick();
		TestServer.await(window::isFinishing);
		assertEquals(2, TestServer.orderState("NW01"));
		assertEquals(-1, (int) CarRentalDriverApplication.mDbHelper.getNewOrder("NW01").getAsInteger("order_status"));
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
		assertEquals(View.GONE, list.getVisibility());
		controller.newIntent(pushed("NW02"));
		TestServer.await(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, window.findViewById(R.id.ll_single_order).getVisibility());
		assertEquals("共 2笔 新订单", text(window, R.id.tv_neworder_count));

		window.findViewById(R.id.btn_refuse_order).performClick();
		TestServer.await(window::isFinishing);
		assertEquals(1, TestServer.orderState("NW01") + TestServer.orderState("NW02"));
	}

	@Test
	public void windowClosesWhenNoOrderCanBeFetched() {
		FloatActivity window = open("NW99");
		TestServer.await(window::isFinishing);
	}

	private FloatActivity open(String orderId) {
		return Robolectric.buildActivity(FloatActivity.class, pushed(orderId)).setup().get();
	}

	/** The intent CarRentalReceiver opens the window with when the order is pushed. */
	private Intent pushed(String orderId) {
		Push.newOrder(orderId);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FloatActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
