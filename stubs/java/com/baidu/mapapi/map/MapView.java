// Stand-in for the Baidu map SDK's MapView: a plain view (no tiles are drawn) holding its BaiduMap.
// onDestroy() lets the map drop its listeners.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap mMap = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/**
	 * Empty here; the SDK's MapView resumes and pauses its map drawing in these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.clearListeners();
	}
}
