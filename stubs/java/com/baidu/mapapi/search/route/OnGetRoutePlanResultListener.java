// Stand-in for the Baidu map SDK's OnGetRoutePlanResultListener: told of the answers to a
// RoutePlanSearch, on the main thread.
package com.baidu.mapapi.search.route;

public interface OnGetRoutePlanResultListener {

	void onGetWalkingRouteResult(WalkingRouteResult result);

	void onGetTransitRouteResult(TransitRouteResult result);

	void onGetDrivingRouteResult(DrivingRouteResult result);
}
