package com.evbevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The durations the serving screens show and send. */
public class MyTimeUtilTest {

	private static final String T0 = "2024-03-01 10:00:00";

	@Test
	public void durationsAreSpelledOutInDaysHoursAndMinutes() {
		assertEquals("45分钟", MyTimeUtil.getDurationStr(T0, "2024-03-01 10:45:59"));
		assertEquals("1小时30分钟", MyTimeUtil.getDurationStr(T0, "2024-03-01 11:30:00"));
		assertEquals("2小时", MyTimeUtil.getDurationStr(T0, "2024-03-01 12:00:00"));
		assertEquals("1天", MyTimeUtil.getDurationStr(T0, "2024-03-02 10:00:00"));
		assertEquals("1天1分钟", MyTimeUtil.getDurationStr(T0, "2024-03-02 10:01:00"));
		assertEquals("1天1小时5分钟", MyTimeUtil.getDurationStr(T0, "2024-03-02 11:05:00"));
		assertEquals("2天23小时59分钟", MyTimeUtil.getDurationStr(T0, "2024-03-04 09:59:00"));
		assertEquals("0分钟", MyTimeUtil.getDurationStr("", T0));
	}

	@Test
	public void hoursAndSecondsBetweenTwoTimes() {
		assertEquals("1.50", MyTimeUtil.getDuration(T0, "2024-03-01 11:30:00"));
		assertEquals("0.0", MyTimeUtil.getDuration(T0, "later"));
		assertEquals(5400, MyTimeUtil.getSecond(T0, "2024-03-01 11:30:00"));
		assertEquals(-60, MyTimeUtil.getSecond(T0, "2024-03-01 09:59:00"));
		assertEquals(0, MyTimeUtil.getSecond(null, T0));
		assertTrue(MyTimeUtil.getCurrentTimeStr().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}
}
