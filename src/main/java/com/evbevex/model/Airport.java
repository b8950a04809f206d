/*
 * Serializable price record filled from a JSON object. It ties an airport code and a car type code
 * to a base price, the hours and kilometres that price includes, and the rates charged beyond
 * them.
 */
package com.evbevex.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 机场编号（airCode）与车型Code（carTypeCode）对应的价格model
 */
public class Airport implements Serializable {
	private static final long serialVersionUID = 1L;
	private int airCode;
	private String eventID;
	private int carTypeCode;
	private int basicPrice;
	private int basicHour;
	private int basicKm;
	private int overHourPrice;
	private int overKmPrice;

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public int getCarTypeCode() {
		return carTypeCode;
	}

	public void setCarTypeCode(int carTypeCode) {
		this.carTypeCode = carTypeCode;
	}

	public int getAirCode() {
		return airCode;
	}

	public void setAirCode(int airCode) {
		this.airCode = airCode;
	}

	public int getBasicPrice() {
		return basicPrice;
	}

	public void setBasicPrice(int basicPrice) {
		this.basicPrice = basicPrice;
	}

	public int getBasicHour() {
		return basicHour;
	}

	public void setBasicHour(int basicHour) {
		this.basicHour = basicHour;
	}

	public int getBasicKm() {
		return basicKm;
	}

	public void setBasicKm(int basicKm) {
		this.basicKm = basicKm;
	}

	public int getOverHourPrice() {
		return overHourPrice;
	}

	public void setOverHourPrice(int overHourPrice) {
		this.overHourPrice = overHourPrice;
	}

	public int getOverKmPrice() {
		return overKmPrice;
	}

	public void setOverKmPrice(int overKmPrice) {
		this.overKmPrice = overKmPrice;
	}

	public Airport(JSONObject obj) {
		// Each value is read as a string and parsed to int, so both "120" and 120 in the JSON
		// work. Parsing stops at the first missing key or non-numeric value and the exception is
		// only printed. Fields already read keep their values and the rest stay 0 or null; for
		// example, a missing "basicKm" leaves basicKm, overHourPrice and overKmPrice at 0.
		try {
			airCode = Integer.parseInt(obj.getString("airCode"));
			eventID = obj.getString("eventID");
			carTypeCode = Integer.parseInt(obj.getString("carTypeCode"));
			basicPrice = Integer.parseInt(obj.getString("basicPrice"));
			basicHour = Integer.parseInt(obj.getString("basicHour"));
			basicKm = Integer.parseInt(obj.getString("basicKm"));
			overHourPrice = Integer.parseInt(obj.getString("overHourPrice"));
			overKmPrice = Integer.parseInt(obj.getString("overKmPrice"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
