// Stand-in for the Baidu map SDK's Marker: a marker on the map, the argument of
// BaiduMap.OnMarkerClickListener. The MapView stand-in draws no markers, so none is ever handed out.
package com.baidu.mapapi.map;

public class Marker {

	Marker() {
	}
}
