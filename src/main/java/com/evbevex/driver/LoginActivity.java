/*
 * Login screen holding two fragments in a pager: mobile login at page 0 and password login at page
 * 1. Tapping tv_login_mode switches pages and relabels the toggle with the mode not on screen.
 * dispatchTouchEvent hides the soft keyboard when a touch goes down outside the focused EditText.
 */
package com.evbevex.driver;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.view.CustomViewPager;

import java.util.ArrayList;

public class LoginActivity extends FragmentActivity implements
		View.OnClickListener {

	private CustomViewPager mViewPager;
	private TextView mBtnLoginMode;
	private int mLoginMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		Button leftBtn = (Button) findViewById(R.id.btn_title_left);
		leftBtn.setVisibility(View.GONE);
		Button rightBtn = (Button)findViewById(R.id.btn_title_right);
		rightBtn.setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.title_bar_text);
		title.setText(R.string.text_login_title);
		initView();
	}

	private void initView() {
		mViewPager = (CustomViewPager) findViewById(R.id.fl_login_info);
		mBtnLoginMode = (TextView) findViewById(R.id.tv_login_mode);
		// 0 = mobile login page, 1 = password login page
		mLoginMode = 0;

		// Both fragments are built at the start and get this activity through newInstance. The
		// adapter serves them by index.
		LoginMobileFragment loginMobileFrag = LoginMobileFragment
				.newInstance(this);
		LoginPasswordFragment loginPwFrag = LoginPasswordFragment
				.newInstance(this);
		ArrayList<Fragment> mList = new ArrayList<Fragment>();
		mList.add(loginMobileFrag);
		mList.add(loginPwFrag);

		mViewPager
				.setAdapter(new LoginFragmentAdapter(getSupportFragmentManager(),
						mList));
		mViewPager.setCurrentItem(mLoginMode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login_mode:
			// Flips between 0 and 1. The label then names the other mode, so on the password page
			// it offers mobile login.
			mLoginMode = (mLoginMode == 0) ? 1
					: 0;
			int modeResId = (mLoginMode == 0) ? R.string.text_login_pw
					: R.string.text_login_mobile;
			mBtnLoginMode.setText(modeResId);
			mViewPager.setCurrentItem(mLoginMode);
			break;
		}
	}

	class LoginFragmentAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mList;

		public LoginFragmentAdapter(FragmentManager fm,
				ArrayList<Fragment> mList) {
			super(fm);
			this.mList = mList;
		}

		@Override
		public Fragment getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

	}

	/**
	 * Only ACTION_DOWN is checked for hiding the keyboard, and the event is still dispatched
	 * normally. Other actions go to the window first, then fall back to onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			result = super.dispatchTouchEvent(ev);
		} else {
			result = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}
		return result;
	}

	/**
	 * True only when an EditText has focus and the touch is outside its window bounds. The bounds
	 * are strict, so with left 100 and width 200 a touch at x 300 counts as outside and hides the
	 * keyboard.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		boolean shouldHide = false;
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();

			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				shouldHide = false;
			} else {
				shouldHide = true;
			}
		}
		return shouldHide;
	}
}
