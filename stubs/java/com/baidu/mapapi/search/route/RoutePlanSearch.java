// Stand-in for the Baidu map SDK's RoutePlanSearch: plans a driving route as the straight legs from
// the start through the pass-by nodes to the end. Its length is the sum of the legs (DistanceUtil),
// rounded to whole metres, and its time is that length at a fixed 30 km/h, in whole seconds. The
// answer goes to the listener on the main thread (posted to a main-Looper Handler), never from
// inside drivingSearch.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	/** the fixed driving speed, metres per second (30 km/h) */
	static final double SPEED = 30 * 1000 / 3600.0;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener mListener;
	private boolean mDestroyed;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		mListener = listener;
	}

	/**
	 * Starts a search; false (and no answer) when it cannot start: the search was destroyed, or the
	 * option lacks a start or an end.
	 */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (mDestroyed || option == null || option.mFrom == null || option.mTo == null) {
			return false;
		}
		List<PlanNode> nodes = new ArrayList<PlanNode>();
		nodes.add(option.mFrom);
		nodes.addAll(option.mPassBy);
		nodes.add(option.mTo);
		// The result always has NO_ERROR and one line; the real SDK asks Baidu's servers and can
		// report errors or several routes.
		final DrivingRouteResult result = plan(nodes);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!mDestroyed && mListener != null) {
					mListener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	/** Answers nothing more once called; searches started before are dropped too. */
	public void destroy() {
		mDestroyed = true;
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private static DrivingRouteResult plan(List<PlanNode> nodes) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (PlanNode node : nodes) {
			points.add(node.mLocation);
		}
		double metres = 0;
		for (int i = 1; i < points.size(); i++) {
			metres += DistanceUtil.getDistance(points.get(i - 1), points.get(i));
		}
		int distance = (int) Math.round(metres);
		int duration = (int) Math.round(metres / SPEED);
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
		lines.add(new DrivingRouteLine(distance, duration));
		return new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
	}
}
