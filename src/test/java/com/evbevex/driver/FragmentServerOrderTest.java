/*
 * Exercises the server-order tab of MainActivity against TestServer's orders. openServerPage
 * switches to the tab and waits for the first page, row finds an order by code and builds its
 * view, and pull drags the list to refresh or load more. Each action is a row button followed by a
 * dialog button, after which the server state, the row label and Push's stored state are checked.
 * Some tests post straight to TestServer instead, to set up states the list must then follow. A
 * detach and attach shows how the kept fragment behaves with a new view.
 */
package com.evbevex.driver;

import static com.evbevex.Serving.inDialog;
import static com.evbevex.TestServer.orderState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.model.Order;
import com.evbevex.push.Push;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server-order list on the main screen, its pages and its row actions. */
@RunWith(RobolectricTestRunner.class)
public class FragmentServerOrderTest {

	private MainActivity activity;
	private ListView list;

	@Before
	public void login() {
		TestServer.login("13800000001", "123456");
	}

	private void openServerPage() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.ll_server_order).performClick();
		// The list is looked up inside the await because the tab's fragment view only appears once
		// the switch runs. The first page holds 10 rows.
		TestServer.await(() -> (list = (ListView) activity.findViewById(R.id.content_view)) != null
				&& list.getCount() == 10);
	}

	/**
	 * Searches the adapter by order code, so checks don't depend on positions, and builds a fresh
	 * view for that row. It returns null when the order is not listed.
	 */
	private View row(String code) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((Order) list.getAdapter().getItem(i)).getOrderCode().equals(code)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		return null;
	}

	private String text(String code, int id) {
		return Serving.text(row(code), id);
	}

	/** A finger dragged over the list, down to refresh at the top, up to load more at the end. */
	private void pull(boolean down) {
		// Scrolls to the end being pulled from, then idles so the layout settles before the drag.
		list.setSelection(down ? 0 : list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View layout = activity.findViewById(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		// The drag starts 20 px inside the top or bottom edge and moves 400 px in four steps of
		// 100. For a load more it runs from height - 20 up to height - 420.
		float y = down ? 20 : layout.getHeight() - 20, dy = down ? 400 : -400;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 4; i++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y + dy * i / 4, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	@Test
	public void rowsActByStateAndFollowTheServer() {
		openServerPage();
		assertEquals("SV12", ((Order) list.getAdapter().getItem(0)).getOrderCode()); // begun 3 h ago
		assertEquals("继续服务", text("SV12", R.id.tv_cancel_order));
		assertEquals("暂停服务", text("SV11", R.id.tv_cancel_order));
		assertEquals(View.GONE, row("SV10").findViewById(R.id.ll_cancelOrder_inPosition).getVisibility());
		assertEquals("开始服务", text("SV10", R.id.btn_start_server));
		assertEquals("到位", text("SV04", R.id.tv_in_position));

		// Confirming the start of SV10 gives server state 4, turns the label to 暂停服务, and makes
		// Push store 4.
		row("SV10").findViewById(R.id.btn_start_server).performClick();
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV10") == 4 && "暂停服务".equals(text("SV10", R.id.tv_cancel_order)));
		assertEquals(4, (int) Push.storedState("SV10"));

		// Cancelling confirms with the dialog's btnPositive, not button_positive. The row leaves
		// the list, 10 to 9, and the server marks SV04 as 0.
		row("SV04").findViewById(R.id.tv_cancel_order).performClick();
		inDialog(R.id.btnPositive).performClick();
		TestServer.await(() -> list.getCount() == 9);
		assertEquals(0, orderState("SV04"));

		// pause, then the extra charges go on to the confirm screen on the pause path
		row("SV11").findViewById(R.id.tv_cancel_order).performClick();
		inDialog(R.id.button_positive).performClick();
		TestServer.await(() -> orderState("SV11") == 6 && "继续服务".equals(text("SV11", R.id.tv_cancel_order)));
		((EditText) inDialog(R.id.et_park_charge)).setText("15");
		((EditText) inDialog(R.id.et_other_charge)).setText("5.5");
		assertEquals("￥20.5", Serving.dialogText(R.id.tv_total_extra_charge));
		inDialog(R.id.btn_confirm).performClick();
		Intent confirm = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_STOP, confirm.getIntExtra("confirmType", 0));
		assertEquals(15, confirm.getIntExtra("parkCost", 0));
		assertEquals("SV11", ((Order) confirm.getSerializableExtra("orderInfo")).getOrderCode());

		// the details screen's result takes a finished order off the list
		list.performItemClick(null, 1, 1);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals("SV11", ((Order) details.getSerializableExtra("data")).getOrderCode());
		Order done = Serving.order("SV11");
		done.setOrderState("5");
		// Result code 10 carrying state 5 takes the row off the list.
		shadowOf(activity).receiveResult(details, 10, new Intent().putExtra("orderInfo", done));
		assertNull(row("SV11"));

		// a state broadcast from the details or map screen updates the row
		Order sv12 = (Order) list.getAdapter().getItem(0);
		// The adapter's own Order is changed and broadcast, and the row's label follows it.
		sv12.setOrderState("4");
		activity.sendBroadcast(new Intent("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED").putExtra("orderInfo", sv12));
		TestServer.await(() -> "暂停服务".equals(text("SV12", R.id.tv_cancel_order)));
	}

	@Test
	public void pagesOfTenRefreshAndLoadMore() {
		openServerPage();
		// Load more brings 12 rows, with SV09 last.
		pull(false);
		TestServer.await(() -> list.getCount() == 12);
		assertEquals("SV09", ((Order) list.getAdapter().getItem(11)).getOrderCode());
		pull(true);
		TestServer.await(() -> list.getCount() == 10);
		// after a refresh the next page is the second again
		pull(false);
		TestServer.await(() -> list.getCount() == 12);

		// a new view of the kept list shows the first page once, and its pulls work
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("FragmentServerOrder");
		// Detaching and attaching keeps the fragment but gives it a new view. So list is looked up
		// again, and the wait lets the loading dialog close first.
		fm.beginTransaction().detach(fragment).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(fragment).commit();
		fm.executePendingTransactions();
		list = (ListView) activity.findViewById(R.id.content_view);
		TestServer.await(() -> Serving.shownDialogWith(R.id.tv_msg) == null);
		assertEquals(10, list.getCount());
		pull(false);
		TestServer.await(() -> list.getCount() == 12);
		pull(true);
		TestServer.await(() -> list.getCount() == 10);
	}

	@Test
	public void inPlaceIsKeptAndAirportOrdersOnlyFinish() {
		// SV10 and SV11 are cancelled and paused on the server first, so the screen opens with
		// them already in those states.
		TestServer.post("/order/pool/driverCancelOrder", "ordercode=SV10&driverID=1001&cancelRemark=x");
		TestServer.post("/order/pool/driverPause", "orderID=SV11");
		openServerPage();
		row("SV04").findViewById(R.id.tv_in_position).performClick();
		inDialog(R.id.button_positive).performClick();
		// Putting SV04 in place gives server state 3, row status 已到位 and stored state 3.
		TestServer.await(() -> orderState("SV04") == 3 && "已到位".equals(text("SV04", R.id.tv_rental_status)));
		assertEquals(3, (int) Push.storedState("SV04"));

		// with SV04 in place, no other order goes on
		row("SV12").findViewById(R.id.tv_cancel_order).performClick();
		assertEquals(activity.getString(R.string.text_another_order_started),
				Serving.dialogText(R.id.tv_dialog_text));
		inDialog(R.id.btnReminder).performClick();

		// an airport order in service has one button, and it finishes
		TestServer.post("/order/pool/driverInPlace", "orderID=SV02");
		TestServer.post("/order/pool/driverStart", "orderID=SV02");
		pull(true);
		TestServer.await(() -> "服务中".equals(text("SV02", R.id.tv_rental_status)));
		assertEquals(View.GONE, row("SV02").findViewById(R.id.ll_cancelOrder_inPosition).getVisibility());
		assertEquals("结束服务", text("SV02", R.id.btn_start_server));
		row("SV02").findViewById(R.id.btn_start_server).performClick();
		// Finishing with no extra charge goes straight to the confirm screen of type finish.
		inDialog(R.id.btn_no_extra_charge).performClick();
		Intent confirm = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.TYPE_CONFIRM_FINISH, confirm.getIntExtra("confirmType", 0));
		assertEquals("SV02", ((Order) confirm.getSerializableExtra("orderInfo")).getOrderCode());
	}
}
