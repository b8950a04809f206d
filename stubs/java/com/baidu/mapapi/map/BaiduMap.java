// Stand-in for the Baidu map SDK's BaiduMap: the controller of a MapView stand-in. It keeps the
// listeners it is given; the plain view shows no markers, POIs or info windows, so there is nothing
// for them to hear of and nothing for hideInfoWindow() to hide.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	public interface OnMapClickListener {

		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {

		boolean onMarkerClick(Marker marker);
	}

	private OnMapClickListener mMapClickListener;
	private OnMarkerClickListener mMarkerClickListener;

	BaiduMap() {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void hideInfoWindow() {
	}

	void clearListeners() {
		mMapClickListener = null;
		mMarkerClickListener = null;
	}
}
