/*
 * Shows and toggles two per-user switches, pull-up-app and sound-off, kept on the shared
 * CarRentalDriverApplication.user. _initViews paints each switch icon from its stored flag. Each
 * click flips the flag on the user object and repaints the icon for the new value.
 */
package com.evbevex.driver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;

public class PersonalSettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_personal_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		_initTitleBar();
		_initViews();
	}

	private void _initTitleBar() {
		Button btn_l = (Button) findViewById(R.id.btn_title_left);
		btn_l.setOnClickListener(this);
		btn_l.setBackgroundResource(R.drawable.title_btn_back);
		Button btn_r = (Button) findViewById(R.id.btn_title_right);
		btn_r.setBackgroundResource(getTitleColor());
		btn_r.setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_text))
				.setText(R.string.text_personal_setting);
	}

	private void _initViews() {
		boolean pullUpApp = CarRentalDriverApplication.user.getIsPullUpApp();
		// The sound flag is stored as "off", so its icon mapping is the reverse of the pull-up
		// one: soundOff true shows icon_off.
		boolean soundOff = CarRentalDriverApplication.user.getIsSoundOff();
		ImageView switchIcon = (ImageView) findViewById(R.id.iv_pull_up_app);
		switchIcon.setOnClickListener(this);
		if (pullUpApp) {
			switchIcon.setBackgroundResource(R.drawable.icon_open);
		} else {
			switchIcon.setBackgroundResource(R.drawable.icon_off);
		}
		switchIcon = (ImageView) findViewById(R.id.iv_sound);
		switchIcon.setOnClickListener(this);
		if (soundOff) {
			switchIcon.setBackgroundResource(R.drawable.icon_off);
		} else {
			switchIcon.setBackgroundResource(R.drawable.icon_open);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_pull_up_app:
			// The icon is chosen from the old value: pullUpApp true before the click means it is
			// now false, so icon_off is shown.
			boolean pullUpApp = CarRentalDriverApplication.user.getIsPullUpApp();
			CarRentalDriverApplication.user.setIsPullUpApp(!pullUpApp);
			if (pullUpApp) {
				((ImageView) findViewById(R.id.iv_pull_up_app))
						.setBackgroundResource(R.drawable.icon_off);
			} else {
				((ImageView) findViewById(R.id.iv_pull_up_app))
						.setBackgroundResource(R.drawable.icon_open);
			}
			break;
		case R.id.iv_sound:
			// Same flip for sound: soundOff true before the click becomes false, meaning sound is
			// now on, so icon_open is shown.
			boolean soundOff = CarRentalDriverApplication.user.getIsSoundOff();
			CarRentalDriverApplication.user.setIsSoundOff(!soundOff);
			if (soundOff) {
				((ImageView) findViewById(R.id.iv_sound))
						.setBackgroundResource(R.drawable.icon_open);
			} else {
				((ImageView) findViewById(R.id.iv_sound))
						.setBackgroundResource(R.drawable.icon_off);
			}

			break;
		case R.id.btn_title_left:
			finish();
			break;
		}
	}
}
