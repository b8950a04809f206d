/*
 * Opens the history tab of MainActivity against TestServer's twelve history orders. It checks the
 * statistics header, row contents and order, paging in tens, the completed/cancelled filter popup
 * and the details intent. It also checks that the filter survives a recreated activity. The list
 * field is set inside each test once the fragment view exists, and codes and filter both read it.
 * The second test calls setCountInfo directly with Bundles to pin down how distances are cut and
 * shown in 万.
 */
package com.evbevex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evbevex.Serving;
import com.evbevex.TestServer;
import com.evbevex.model.Order;
import com.evbevex.view.PullToRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The history tab, its statistics, pages, filter, refresh, load more and details. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHistoryOrderTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		TestServer.login("13800000001", "123456");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/**
	 * Lists the order codes in adapter order, so a whole page can be compared in one assertion.
	 */
	private List<String> codes() {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((Order) list.getAdapter().getItem(i)).getOrderCode());
		}
		return out;
	}

	/**
	 * Opens the filter popup from the title bar's right button, clicks the given option in the
	 * latest popup, then waits for the list to reach count. If count equals the current size, the
	 * wait passes before the reload lands.
	 */
	private void filter(int id, int count) {
		main.findViewById(R.id.btn_title_right).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		TestServer.await(() -> list.getAdapter().getCount() == count);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsStatisticsPagesFilterAndDetails() {
		main.findViewById(R.id.ll_history_order).performClick();
		// Idling lets the fragment switch finish before its view is looked up.
		shadowOf(main.getMainLooper()).idle();
		assertEquals(main.getString(R.string.title_history_order), text(main.getWindow().getDecorView(), R.id.title_bar_text));
		FragmentHistoryOrder fragment = (FragmentHistoryOrder) main.getSupportFragmentManager().findFragmentByTag("FragmentHistoryOrder");
		View v = fragment.getView();
		list = (ListView) v.findViewById(R.id.content_view);
		// 10 is the page size, so this is the first page of the 12 orders.
		TestServer.await(() -> list.getAdapter().getCount() == 10);

		// 27: five completed this month (200.1 km), eight in all (277.5 km), cut at the point
		assertEquals("5", text(v, R.id.tv_month_server_count));
		assertEquals("8", text(v, R.id.tv_total_server_count));
		assertEquals("200", text(v, R.id.tv_month_server_station));
		assertEquals("277", text(v, R.id.tv_total_server_station));
		// completed and cancelled, newest completion or cancel first
		assertEquals(List.of("HS05", "HS04", "HS10", "HS03", "HS02", "HS12", "HS01", "HS06", "HS09", "HS07"), codes());
		// Row 2 is HS10, the first cancelled order in the list.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(main.getString(R.string.text_order_state_canceled), text(row, R.id.tv_rental_status));
		assertEquals("北京站", text(row, R.id.tv_from_where));
		assertEquals(main.getString(R.string.text_rentaltype_order_car), text(row, R.id.tv_rental_type));
		// The rental time is shown as yyyy-MM-dd HH:mm.
		assertTrue(text(row, R.id.tv_rental_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		row = list.getAdapter().getView(0, null, list);
		assertEquals(main.getString(R.string.text_order_state_completed), text(row, R.id.tv_rental_status));
		assertEquals(main.getString(R.string.text_rentaltype_airport_send), text(row, R.id.tv_rental_type));

		// load more, refresh 30 s later, load more again; the filter reloads the first page
		PullToRefreshLayout layout = (PullToRefreshLayout) v.findViewById(R.id.refresh_view);
		// Load more adds the remaining two orders: 10 + 2 = 12.
		fragment.onLoadMore(layout);
		TestServer.await(() -> list.getAdapter().getCount() == 12);
		assertEquals(List.of("HS11", "HS08"), codes().subList(10, 12));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		// The refresh cuts the list back to the first page. The load more after it reaches 12
		// again, which shows the refresh also reset the page counter.
		fragment.onRefresh(layout);
		TestServer.await(() -> list.getAdapter().getCount() == 10);
		fragment.onLoadMore(layout);
		TestServer.await(() -> list.getAdapter().getCount() == 12);

		// The four cancelled and eight completed orders add up to the twelve of the unfiltered
		// list. Choosing all again shows only its first page of 10.
		filter(R.id.tv_canceled, 4);
		assertEquals(List.of("HS10", "HS12", "HS09", "HS11"), codes());
		filter(R.id.tv_compeleted, 8);
		assertEquals("HS05", codes().get(0));
		filter(R.id.tv_all, 10);
		fragment.onLoadMore(layout);
		TestServer.await(() -> list.getAdapter().getCount() == 12);

		// A row click starts the details screen with the Order in the "data" extra.
		shadowOf(list).performItemClick(0);
		Order shown = (Order) shadowOf(main).getNextStartedActivity().getSerializableExtra("data");
		assertEquals("HS05", shown.getOrderCode());

		// a new screen (rotation) keeps the filter and shows its first page in place of the kept one
		filter(R.id.tv_canceled, 4);
		// recreate builds a new activity and view, so list is looked up again. Waiting for the
		// dialog with tv_msg to close lets the reload finish before the codes are compared.
		controller.recreate();
		list = (ListView) controller.get().findViewById(R.id.content_view);
		TestServer.await(() -> Serving.shownDialogWith(R.id.tv_msg) == null);
		assertEquals(List.of("HS10", "HS12", "HS09", "HS11"), codes());
	}

	@Test
	public void distancesAreCutAtThePointAndShownInWanAboveFourDigits() {
		main.findViewById(R.id.ll_history_order).performClick();
		shadowOf(main.getMainLooper()).idle();
		FragmentHistoryOrder fragment = (FragmentHistoryOrder) main.getSupportFragmentManager().findFragmentByTag("FragmentHistoryOrder");
		list = (ListView) fragment.getView().findViewById(R.id.content_view);
		TestServer.await(() -> list.getAdapter().getCount() == 10);
		// Each pair is a monthServerDis input and its label. 12345.6 becomes 1.2万, 30000.0 drops
		// the .0 to 3万, 9999.9 stays under 10000 and is cut to 9999, and an empty string shows 0.
		String[][] cases = { { "12345.6", "1.2万" }, { "123456.7", "12.3万" }, { "30000.0", "3万" }, { "9999.9", "9999" }, { "", "0" } };
		for (String[] c : cases) {
			Bundle b = new Bundle();
			b.putString("monthServerCount", "1");
			b.putString("totalServerCount", "2");
			b.putString("monthServerDis", c[0]);
			b.putString("totalServerDis", "54321.0");
			fragment.setCountInfo(b);
			assertEquals(c[1], text(fragment.getView(), R.id.tv_month_server_station));
			// The total 54321.0 shows as 5.4万 on every pass, whatever the month value.
			assertEquals("5.4万", text(fragment.getView(), R.id.tv_total_server_station));
		}
	}
}
