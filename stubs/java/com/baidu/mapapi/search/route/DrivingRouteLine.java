// Stand-in for the Baidu map SDK's DrivingRouteLine: a driving route made by the RoutePlanSearch
// stand-in, the straight legs through its nodes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteLine;

public class DrivingRouteLine extends RouteLine {

	DrivingRouteLine(int distance, int duration) {
		super(distance, duration);
	}
}
