// Stand-in for the SlidingMenu library's SlidingMenu: a plain overlay laid over the activity's
// content. It holds the menu (behind) view on the left and, to its right, a dimmed strip of the
// content that stays visible (the behind offset), with the shadow drawable along the menu's edge.
// It is GONE until toggle() shows it and toggle() (or a tap on the dimmed strip) hides it again.
// There is no dragging: the touch mode and the scroll scale change nothing.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {

	public static final int LEFT = 0;

	public static final int TOUCHMODE_MARGIN = 0;

	// the part of the content left visible beside the open menu, dimmed by the fade degree
	private final FrameLayout mAbove;
	// the shadow along the menu's edge, inside the visible strip
	private final View mShadow;

	/**
	 * The menu (behind) view is added as this layout's first child with a weight of 1, so it takes
	 * all the width but the behind offset.
	 */
	public SlidingMenu(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// a shown menu takes every touch, so nothing reaches the content under it
		setClickable(true);
		setVisibility(GONE);

		mAbove = new FrameLayout(context);
		mAbove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		mShadow = new View(context);
		mAbove.addView(mShadow, new FrameLayout.LayoutParams(0,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	/** The menu is always on the left. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowWidthRes(int resId) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mShadow.getLayoutParams();
		lp.width = getResources().getDimensionPixelSize(resId);
		mShadow.setLayoutParams(lp);
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	public void setBehindOffsetRes(int resId) {
		LayoutParams lp = (LayoutParams) mAbove.getLayoutParams();
		lp.width = getResources().getDimensionPixelSize(resId);
		mAbove.setLayoutParams(lp);
	}

	public void setFadeDegree(float degree) {
		// This is a fixed dim on the content strip; the library instead fades the menu itself in
		// step with how far it is slid open.
		mAbove.setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
	}

	public void setBehindScrollScale(float scale) {
	}

	/** Shows the menu when it is hidden and hides it when it is shown. */
	public void toggle() {
		// The menu switches at once between shown and hidden; the library slides the content aside
		// with an animation.
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
			bringToFront();
		}
	}
}
