/*
 * A ViewPager that ignores every touch, so pages change only through setCurrentItem, which always
 * jumps without the scroll animation.
 */
package com.evbevex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动的 ViewPager，只由代码切换页面（登录方式切换）。
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false here and in interception means a swipe never moves the pager, and
		// touches go on to the page views.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public void setCurrentItem(int item) {
		// 直接切换，不做滑动动画
		super.setCurrentItem(item, false);
	}
}
