// Stand-in for the Baidu map SDK's DrivingRoutePlanOption: the start, pass-by and end nodes of a
// driving route search.
package com.baidu.mapapi.search.route;

import java.util.ArrayList;
import java.util.List;

public class DrivingRoutePlanOption {

	PlanNode mFrom;
	PlanNode mTo;
	final List<PlanNode> mPassBy = new ArrayList<PlanNode>();

	public DrivingRoutePlanOption() {
	}

	public DrivingRoutePlanOption from(PlanNode from) {
		mFrom = from;
		return this;
	}

	public DrivingRoutePlanOption passBy(List<PlanNode> passBy) {
		mPassBy.clear();
		if (passBy != null) {
			mPassBy.addAll(passBy);
		}
		return this;
	}

	public DrivingRoutePlanOption to(PlanNode to) {
		mTo = to;
		return this;
	}
}
