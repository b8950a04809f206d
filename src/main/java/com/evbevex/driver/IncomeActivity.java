/*
 * Shows the fund-account screen under a custom title bar. Its left back button finishes the
 * activity.
 */
package com.evbevex.driver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class IncomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_income);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		_initTitleBar();
	}
	
	private void _initTitleBar() {
		Button mBtnLeft = (Button) this.findViewById(R.id.btn_title_left);
		mBtnLeft.setOnClickListener(this);
		mBtnLeft.setBackgroundResource(R.drawable.title_btn_back);
		Button rightBtn = (Button)findViewById(R.id.btn_title_right);
		// The right title button gets no action here and is painted in the window's title colour.
		rightBtn.setBackgroundColor(getTitleColor());
		TextView text = (TextView)findViewById(R.id.title_bar_text);
		text.setText(R.string.tittle_text_fund_account);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		}
	}

}
