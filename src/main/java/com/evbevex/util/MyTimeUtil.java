/*
 * Formats the current time and measures the span between two "yyyy-MM-dd HH:mm:ss" timestamps as
 * day/hour/minute text, decimal hours or whole seconds. Each method parses with a fresh
 * SimpleDateFormat in the default time zone. On a parse failure it returns a fallback instead of
 * throwing.
 */
package com.evbevex.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyTimeUtil {

	public static String getCurrentTimeStr() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; the result uses the same pattern the other
		// methods parse.
		return new String(
				String.format("%04d", cal.get(Calendar.YEAR)) + "-"
						+ String.format("%02d", cal.get(Calendar.MONTH) + 1)
						+ "-" + String.format("%02d", cal.get(Calendar.DATE))
						+ " "
						+ String.format("%02d", cal.get(Calendar.HOUR_OF_DAY))
						+ ":" + String.format("%02d", cal.get(Calendar.MINUTE))
						+ ":" + String.format("%02d", cal.get(Calendar.SECOND)));

	}

	public static String getDurationStr(String stDate, String endDate) {
		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = sdf.parse(stDate);
			Date d2 = sdf.parse(endDate);

			// Whole minutes, truncated toward zero.
			int diff = (int) ((d2.getTime() - d1.getTime()) / 60000);// 分钟

			String str = "";
			if (diff >= 1440) {
				int totalHours = diff / 60;
				int day = totalHours / 24;
				int hour = totalHours - day * 24;
				// For spans of at least 1440 minutes this equals diff % 60, e.g. 1530 minutes
				// gives totalHours 25, day 1, hour 1, minute 30, printed as "1天1小时30分钟".
				int minute = diff % (totalHours * 60);

				str += day
						+ "天"
						+ (hour == 0 ? "" : hour + "小时")
						+ (minute == 0 ? "" : minute + "分钟");

			} else {
				if (diff < 1440) {

					// A negative span, where the end is before the start, also lands here and
					// prints as negative minutes.
					if (diff < 60) {
						str += diff + "分钟";
					} else {
						// For example, 90 gives "1小时30分钟" and 120 gives "2小时", with zero minutes
						// omitted.
						str += (diff / 60)
								+ "小时"
								+ (diff % 60 == 0 ? "" : (diff % 60) + "分钟");
					}
				} else {
					str += 0 + "分钟";
				}

			}

			return str;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after a ParseException.
		return "0分钟";
	}

	// 精确到小数点后2位
	public static String getDuration(String stDate, String endDate) {
		// The fallback has one decimal place, while parsed results have two.
		String str = "0.0";
		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DecimalFormat df = new DecimalFormat("0.00");
			Date d1 = sdf.parse(stDate);
			Date d2 = sdf.parse(endDate);

			// 小时
			double diff = (d2.getTime() - d1.getTime()) / (60 * 60 * 1000.0);

			// For example, a 90-minute span is 1.5 hours, formatted as "1.50".
			str = df.format(diff);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return str;
	}

	public static int getSecond(String stDate, String endDate) {
		int diff = 0;
		try {
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = sdf.parse(stDate);
			Date d2 = sdf.parse(endDate);
			diff = (int) ((d2.getTime() - d1.getTime()) / 1000);
		} catch (Exception e) {
			// Catching Exception turns any failure, parse or otherwise, into a result of 0.
			e.printStackTrace();
		}
		return diff;
	}

}
