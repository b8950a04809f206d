/*
 * Wraps one org.json JSONObject parsed from a reply string. Only the constructor throws, and every
 * getter returns a fallback value instead of throwing.
 */
package com.evbevex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回JSON的解析工具
 * 只有构造时会抛出异常，取值时缺少的键返回默认值
 */
public class JsonUtil {
	private JSONObject mJson;

	public JsonUtil(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	/** 数字或数字文本都可解析，缺少时返回默认值 */
	public int getInt(String key, int defaultValue) {
		return mJson.optInt(key, defaultValue);
	}

	public double getDouble(String key, double defaultValue) {
		// A missing or non-numeric value gives defaultValue.
		return mJson.optDouble(key, defaultValue);
	}

	/** 缺少或为null时返回"" */
	public String getString(String key) {
		// isNull is true both for a missing key and for an explicit JSON null, which optString
		// would otherwise return as the text "null".
		if (mJson.isNull(key)) {
			return "";
		}
		return mJson.optString(key, "");
	}

	/** 缺少时返回null */
	public JSONObject getJSONObject(String key) {
		return mJson.optJSONObject(key);
	}

	/** 缺少时返回null */
	public JSONArray getJSONArray(String key) {
		return mJson.optJSONArray(key);
	}
}
