// Stand-in for the SlidingMenu library's SlidingMenu: a plain overlay laid over the activity's
// content. It holds the menu (behind) view on the left and, to its right, a dimmed strip of the
// content that stays visible (the behind offset), with the shadow drawable along the menu's edge.
// It is GONE until toggle() shows it and toggle() (or a tap on the dimmed strip) hides it again.
// There is no dragging: the touch mode and the scroll scale are kept but nothing slides.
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

	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private float mFadeDegree;
	private float mBehindScrollScale;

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
		applyFade();
	}

	public void setMode(int mode) {
		if (mode != LEFT) {
			throw new IllegalArgumentException("only SlidingMenu.LEFT is supported: " + mode);
		}
		setGravity(Gravity.LEFT);
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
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
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("the fade degree must be between 0 and 1: " + degree);
		}
		mFadeDegree = degree;
		applyFade();
	}

	public void setBehindScrollScale(float scale) {
		if (scale < 0 || scale > 1) {
			throw new IllegalArgumentException("the scroll scale must be between 0 and 1: " + scale);
		}
		mBehindScrollScale = scale;
	}

	/** Shows the menu when it is hidden and hides it when it is shown. */
	public void toggle() {
		if (getVisibility() == VISIBLE) {
			setVisibility(GONE);
		} else {
			setVisibility(VISIBLE);
			bringToFront();
		}
	}

	private void applyFade() {
		mAbove.setBackgroundColor(Color.argb(Math.round(mFadeDegree * 255), 0, 0, 0));
	}
}
