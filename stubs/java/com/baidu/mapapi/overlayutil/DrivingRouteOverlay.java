// Stand-in for the Baidu map SDK's DrivingRouteOverlay helper: keeps the route line it is given and
// whether it is on the map. The MapView stand-in draws nothing, so adding it or zooming to its span
// changes nothing on screen. Subclasses may give start and end marker images (null: none).
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap mMap;
	private DrivingRouteLine mRouteLine;
	private boolean mOnMap;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		mMap = baiduMap;
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}

	public void addToMap() {
		mOnMap = mRouteLine != null;
	}

	public void zoomToSpan() {
	}

	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
