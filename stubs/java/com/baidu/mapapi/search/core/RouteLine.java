// Stand-in for the Baidu map SDK's RouteLine: one route found by a route search, with its length
// in metres and its travel time in seconds.
package com.baidu.mapapi.search.core;

public class RouteLine {

	private final int mDistance;
	private final int mDuration;

	protected RouteLine(int distance, int duration) {
		mDistance = distance;
		mDuration = duration;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getDuration() {
		return mDuration;
	}
}
