/*
 * Keeps the driver's session and settings in the private SharedPreferences file "user". Each
 * getter reads one key and returns a fixed default if it was never written. Each setter writes one
 * key and commits at once through a single shared editor. removeAll wipes every key, after which
 * all getters return their defaults.
 */
package com.evbevex.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * 用户信息保存Model
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private SharedPreferences pref;
	/**
	 * One editor serves all setters; commit() writes synchronously on the calling thread, and its
	 * success result is ignored.
	 */
	SharedPreferences.Editor editor;

	/**
	 * 是否在线接单
	 */
	public boolean getIsOnline() {
		// Defaults to true, so a driver with no saved choice counts as online.
		return pref.getBoolean("isOnline", true);
	}

	public void setIsOnline(boolean isOnline) {
		editor.putBoolean("isOnline", isOnline).commit();
	}

	public UserInfo(Context context) {
		pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public long getOrderEndDate() {
		// 0 when never set; getOrderStartDate uses the same default.
		return pref.getLong("orderEndDate", 0);
	}

	public void setOrderEndDate(long orderEndTime) {
		editor.putLong("orderEndDate", orderEndTime).commit();
	}

	public boolean getIsNewOrderAccepted() {
		return pref.getBoolean("isNewOrderAccepted", false);
	}

	public void setIsNewOrderAccepted(boolean isNewOrderAccepted) {
		editor.putBoolean("isNewOrderAccepted", isNewOrderAccepted).commit();
	}

	/** 距离计数 */
	public int getCountDistance() {
		return pref.getInt("distance", 0);
	}

	public void setCountDistance(int countDistance) {
		editor.putInt("distance", countDistance).commit();
	}

	public String getPushOrder() {
		return pref.getString("pushOrder", "");
	}

	public String getCarId() {
		// The carId is the second '#'-separated part of pushOrder, "" when it has none.
		String[] parts = pref.getString("pushOrder", "").split("#");
		return parts.length > 1 ? parts[1] : "";
	}

	/** 开始服务时间 */
	public long getOrderStartDate() {
		return pref.getLong("orderStartDate", 0);
	}

	public void setOrderStartDate(long orderStartTime) {
		editor.putLong("orderStartDate", orderStartTime).commit();
	}

	public String getPassword() {
		return pref.getString("password", "");
	}

	public void setPassword(String password) {
		editor.putString("password", password).commit();
	}

	public String getPhone() {
		return pref.getString("phone", "");
	}

	public void setPhone(String phone) {
		editor.putString("phone", phone).commit();
	}

	public String getUserId() {
		return pref.getString("userId", "");
	}

	public void setUserId(String userId) {
		editor.putString("userId", userId).commit();
	}

	public String getSessionId() {
		return pref.getString("sessionId", "");
	}

	public void setSessionId(String sessionId) {
		editor.putString("sessionId", sessionId).commit();
	}

	public String getUsername() {
		return pref.getString("username", "");
	}

	public void setUsername(String username) {
		editor.putString("username", username).commit();
	}

	public String getCargroup() {
		return pref.getString("cargroup", "");
	}

	public void setCargroup(String cargroup) {
		editor.putString("cargroup", cargroup).commit();
	}

	public String getHeadpic() {
		return pref.getString("headpicPath", "");
	}

	public void setHeadpic(String headpicPath) {
		editor.putString("headpicPath", headpicPath).commit();
	}

	public int getSex() {
		// Defaults to 1 when never set; getClienttype has the same default.
		return pref.getInt("sex", 1);
	}

	public void setSex(int sex) {
		editor.putInt("sex", sex).commit();
	}

	public String getPushUserId() {
		return pref.getString("pushId", "");
	}

	public void setPushUserId(String pushUserId) {
		editor.putString("pushId", pushUserId).commit();
	}

	public String getChannelId() {
		return pref.getString("channelId", "");
	}

	public void setChannelId(String channelId) {
		editor.putString("channelId", channelId).commit();
	}

	public int getClienttype() {
		return pref.getInt("clienttype", 1);
	}

	public void setClienttype(int clienttype) {
		editor.putInt("clienttype", clienttype).commit();
	}

	public boolean isAddedPushInfo() {
		return pref.getBoolean("isAddedPushInfo", false);
	}

	public void setIsAddedPushInfo(boolean isAddedPushInfo) {
		editor.putBoolean("isAddedPushInfo", isAddedPushInfo).commit();
	}

	public void setCookie(String cookie) {
		editor.putString("cookie", cookie).commit();
	}

	public String getCookie() {
		return pref.getString("cookie", "");
	}

	public void setIsPullUpApp(boolean isPullUp) {
		editor.putBoolean("isPullUpApp", isPullUp).commit();
	}

	public boolean getIsPullUpApp() {
		// Defaults to true when never set.
		return pref.getBoolean("isPullUpApp", true);
	}

	public void setIsSoundOff(boolean isSoundOff) {
		editor.putBoolean("isSoundOff", isSoundOff).commit();
	}

	public boolean getIsSoundOff() {
		return pref.getBoolean("isSoundOff", false);
	}

	/**
	 * 清除用户信息
	 */
	public void removeAll() {
		// Clears every key in the file, including password, sessionId and cookie, so isOnline and
		// isPullUpApp read true again afterwards.
		editor.clear().commit();
	}

}
