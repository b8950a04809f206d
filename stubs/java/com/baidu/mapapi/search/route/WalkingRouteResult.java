// Stand-in for the Baidu map SDK's WalkingRouteResult: the answer to a walking route search. The
// RoutePlanSearch stand-in makes driving searches only, so none is ever handed out.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {

	WalkingRouteResult() {
	}
}
