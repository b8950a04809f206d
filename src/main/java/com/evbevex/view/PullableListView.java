/*
 * Tells the pull layout whether the list sits exactly at its top or its bottom, by comparing the
 * first or last visible child's edge with the padding. Pull-up is allowed only while the refresh
 * type is 1.
 */
package com.evbevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView。
 * 类型 1：后面可能还有数据，到底部可以上拉加载；类型 2：已全部加载，只能下拉刷新。
 */
public class PullableListView extends ListView implements Pullable {
	/**
	 * 1 allows pull-up at the bottom; any other value turns it off.
	 */
	private int mRefreshType = 1;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshType(int type) {
		this.mRefreshType = type;
	}

	@Override
	public boolean canPullDown() {
		// 空列表也算在顶部
		if (getCount() == 0) {
			return true;
		}
		if (getFirstVisiblePosition() != 0) {
			return false;
		}
		View first = getChildAt(0);
		// A missing first child, as before layout, counts as being at the top.
		return first == null || first.getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (mRefreshType != 1 || getCount() == 0) {
			return false;
		}
		if (getLastVisiblePosition() != getCount() - 1) {
			return false;
		}
		View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
		// Unlike the top check, a missing last child means no pull-up.
		return last != null && last.getBottom() <= getHeight() - getPaddingBottom();
	}
}
