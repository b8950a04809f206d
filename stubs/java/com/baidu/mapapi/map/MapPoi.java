// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. The MapView
// stand-in shows none, so none is ever handed out.
package com.baidu.mapapi.map;

public class MapPoi {

	MapPoi() {
	}
}
