// Stand-in for the Baidu map SDK's DrivingRouteResult: the answer to a driving route search, the
// route lines found (one line when found, none otherwise).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class DrivingRouteResult extends SearchResult {

	private final List<DrivingRouteLine> mRouteLines;

	DrivingRouteResult(ERRORNO error, List<DrivingRouteLine> routeLines) {
		this.error = error;
		mRouteLines = Collections.unmodifiableList(routeLines);
	}

	public List<DrivingRouteLine> getRouteLines() {
		return mRouteLines;
	}
}
