/*
 * Turns numeric rental-type and order-state codes into localized labels through the
 * application-wide context. It also reorders order lists in place with bubble passes that swap
 * neighbours based on parsed timestamps. The create-date sort fetches each order's "ctime" from
 * the app's database helper on every comparison. A ParseException in any sort stops the remaining
 * passes and leaves the list partly reordered.
 */
package com.evbevex.util;

import android.content.Context;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.R;
import com.evbevex.model.Order;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderUtils {

	/**
	 * Unlisted codes return an empty string; case 0 yields the order-car label, and TYPE_CANCELED
	 * shares that value.
	 */
	public static String getRentalTypeStr(int rentalType) {
		Context context = CarRentalDriverApplication.mContext;

		String type = "";
		switch (rentalType) {
		case GlobalConsts.TYPE_ORDER_CAR:
			type = context.getResources().getString(
					R.string.text_rentaltype_order_car);
			break;
		case GlobalConsts.TYPE_DAY:
			type = context.getResources().getString(
					R.string.text_rentaltype_day);
			break;
		case GlobalConsts.TYPE_HALF_DAY:
			type = context.getResources().getString(
					R.string.text_rentaltype_half_day);
			break;
		case GlobalConsts.TYPE_AIRPORT_PICK:
			type = context.getResources().getString(
					R.string.text_rentaltype_airport_pick);
			break;
		case GlobalConsts.TYPE_AIRPORT_SEND:
			type = context.getResources().getString(
					R.string.text_rentaltype_airport_send);
			break;
		case GlobalConsts.TYPE_STATION_PICK:
			type = context.getResources().getString(
					R.string.text_rentaltype_station_pick);
			break;

		case GlobalConsts.TYPE_STATION_SEND:
			type = context.getResources().getString(
					R.string.text_rentaltype_station_send);
			break;

		default:
			break;
		}

		return type;
	}

	/**
	 * Only states 2, 3, 4 and 6 have labels; 0, 1, 5 and any other value return "".
	 */
	public static String getRentalStateStr(int state) {
		Context context = CarRentalDriverApplication.mContext;
		String orderState = "";
		switch (state) {
		case GlobalConsts.TYPE_WAITING_FOR_SERVER:
			orderState = context.getResources().getString(
					R.string.text_waiting_server);

			break;
		case GlobalConsts.TYPE_ALREADY_IN_POSITION:

			orderState = context.getResources().getString(
					R.string.text_already_in_position);
			break;
		case GlobalConsts.TYPE_IN_SERVING:

			orderState = context.getResources()
					.getString(R.string.text_in_serving);
			break;
		case GlobalConsts.TYPE_STOPPED:
			orderState = context.getResources().getString(
					R.string.text_in_stopping);
			break;

		default:
			break;
		}

		return orderState;
	}

	// 根据用车时间排序
	public static void sortListDesByDate(ArrayList<Order> list) {

		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < list.size(); i++) {
				// After pass i the last i elements are settled, so each pass stops i positions
				// earlier.
				for (int j = 1; j < list.size() - i; j++) {

					String dateStr = list.get(j).getBeginDate();

					Date d1 = sdf.parse(dateStr);
					String dateStr2 = list.get(j - 1).getBeginDate();

					Date d2 = sdf.parse(dateStr2);

					// Swaps when the earlier neighbour's begin time is not before the later one's,
					// so the latest time drifts to the end and the list ends up ascending. For
					// example, 10:00 then 09:00 becomes 09:00 then 10:00; equal times are swapped
					// too.
					if (d2.getTime() - d1.getTime() >= 0) {

						Order temp = list.get(j - 1);
						list.set(j - 1, list.get(j));
						list.set(j, temp);

					}

				}

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	// 根据订单完成时间排序(元素日期越小索引位置越大)
	public static void sortListAscByCompeleteDate(ArrayList<Order> list) {

		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < list.size(); i++) {
				for (int j = 1; j < list.size() - i; j++) {
					Date d1;
					String dateStr = list.get(j).getCompelteDate();

					// The completion date is used first, then the cancel date; if either neighbour
					// has neither, that pair is skipped and left as it is.
					if (dateStr != null && !"".equals(dateStr)) {
						d1 = sdf.parse(dateStr);
					} else {
						String dateStr1 = list.get(j).getCancelDate();
						if (dateStr1 != null && !"".equals(dateStr1)) {
							d1 = sdf.parse(dateStr1);
						} else {
							continue;
						}
					}
					Date d2;
					String dateStr2 = list.get(j - 1).getCompelteDate();
					if (dateStr2 != null && !"".equals(dateStr2)) {
						d2 = sdf.parse(dateStr2);
					} else {
						String dateStr3 = list.get(j - 1).getCancelDate();
						if (dateStr3 != null && !"".equals(dateStr3)) {
							d2 = sdf.parse(dateStr3);
						} else {
							continue;
						}
					}

					// Swaps when the earlier neighbour's date is not after the later one's, so
					// later dates move to the front and the list ends up descending.
					if (d2.getTime() - d1.getTime() <= 0) {

						Order temp = list.get(j - 1);
						list.set(j - 1, list.get(j));
						list.set(j, temp);

					}

				}

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	// 根据订单创建时间排序
	public static void sortListAscByCreateDate(ArrayList<Order> list) {

		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < list.size(); i++) {
				for (int j = 1; j < list.size() - i; j++) {

					// Here d1 belongs to element j-1 and d2 to element j, the reverse of the other
					// sorts.
					String dateStr = CarRentalDriverApplication.mDbHelper
							.getSingleNewOrder(
									list.get(j - 1).getOrderCode())
							.getAsString("ctime");
					Date d1 = sdf.parse(dateStr);
					String dateStr2 = CarRentalDriverApplication.mDbHelper
							.getSingleNewOrder(list.get(j).getOrderCode())
							.getAsString("ctime");
					Date d2 = sdf.parse(dateStr2);

					// Swaps when element j was created no later than j-1, so the list ends up
					// ascending by ctime. Each comparison costs two database lookups.
					if (d2.getTime() - d1.getTime() <= 0) {

						Order temp = list.get(j - 1);
						list.set(j - 1, list.get(j));
						list.set(j, temp);

					}

				}

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

}
