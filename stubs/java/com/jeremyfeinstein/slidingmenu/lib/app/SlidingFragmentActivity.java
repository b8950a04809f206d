// Stand-in for the SlidingMenu library's SlidingFragmentActivity: a support FragmentActivity whose
// behind (menu) view is inflated into a SlidingMenu that is added on top of the activity's content
// frame (android.R.id.content). The views are added once the content view is set (at once when
// setBehindContentView comes after setContentView, else in onPostCreate), so window features asked
// for before setContentView still work and the menu's containers can be found for fragments.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private FrameLayout mBehind;
	private boolean mAttached;

	public void setBehindContentView(int layoutResID) {
		SlidingMenu menu = getSlidingMenu();
		if (mBehind != null) {
			menu.removeView(mBehind);
		}
		mBehind = new FrameLayout(this);
		// the menu is opaque: it gets the window's background
		TypedArray a = getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		mBehind.setBackground(a.getDrawable(0));
		a.recycle();
		getLayoutInflater().inflate(layoutResID, mBehind, true);
		menu.addView(mBehind, 0, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		// after setContentView the decor exists and the menu can join the window now
		if (getWindow().peekDecorView() != null) {
			attachMenu();
		}
	}

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// With no behind view set, nothing is attached and no error is raised; the library's
		// helper throws an IllegalStateException here instead.
		if (mBehind != null) {
			attachMenu();
		}
	}

	private void attachMenu() {
		if (mAttached) {
			return;
		}
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// The library moves the content into the menu's sliding view; here the menu is only laid
		// over the content frame.
		content.addView(mSlidingMenu, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mAttached = true;
	}
}
