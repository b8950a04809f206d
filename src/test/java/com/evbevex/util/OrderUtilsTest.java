package com.evbevex.util;

import static org.junit.Assert.assertEquals;

import com.evbevex.model.Order;

import java.util.ArrayList;

import org.junit.Test;

/** The orders of the lists sorted by their dates. */
public class OrderUtilsTest {

	private final ArrayList<Order> list = new ArrayList<Order>();

	private void add(String code, String begin, String completed, String cancelled) {
		Order o = new Order();
		o.setOrderCode(code);
		o.setBeginDate(begin);
		o.setCompelteDate(completed);
		o.setCancelDate(cancelled);
		list.add(o);
	}

	private String codes() {
		StringBuilder b = new StringBuilder();
		for (Order o : list) {
			b.append(o.getOrderCode());
		}
		list.clear();
		return b.toString();
	}

	@Test
	public void serverOrdersEarliestBeginFirstHistoryNewestEndFirst() {
		add("C", "2024-03-03 08:00:00", "", "");
		add("A", "2024-03-01 09:30:00", "", "");
		add("D", "2024-03-03 08:00:01", "", "");
		add("B", "2024-03-01 10:00:00", "", "");
		OrderUtils.sortListDesByDate(list);
		assertEquals("ABCD", codes());

		add("C", "", "2024-03-01 10:00:00", "");
		add("A", "", "", "2024-03-02 12:00:00");
		add("B", "", "2024-03-02 11:00:00", "");
		OrderUtils.sortListAscByCompeleteDate(list);
		assertEquals("ABC", codes());
	}
}
