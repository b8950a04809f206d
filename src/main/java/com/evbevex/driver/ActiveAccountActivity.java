/*
 * First step of account activation: collects phone number, SMS code, login name and password,
 * checks them locally and hands them to the second step. Requesting a code disables its button,
 * starts a background thread that posts one tick per second for a 60-second countdown, and asks
 * NetWorkUtil to send the code; ticks and network replies both arrive on mHandler. When the form
 * passes, the values travel in a HashMap extra to ActiveAccountActivityTwo, and a success result
 * from it closes this screen too. onDestroy raises the handler's exit flag so late messages are
 * dropped and the clock thread stops.
 */
package com.evbevex.driver;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;

import java.util.HashMap;

/**
 * 激活账号第一步
 */
public class ActiveAccountActivity extends BaseActivity implements View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Message code for countdown ticks; the tick index travels in msg.obj.
	 */
	private static final int UPDATE_WAITING_TIME = 30;
	private static final int SLEEP_TIME = 1000;
	private CheckBox mCheckBox;
	private Button btnGetAuthCode;
	/**
	 * Countdown length in ticks of SLEEP_TIME milliseconds, so 60 ticks make 60 seconds.
	 */
	private static final int WAITING_TIME = 60;
	private static final int MESSAGE_TIMEOUT = 20;
	/**
	 * Shadows Activity.RESULT_OK (-1) with 1; ActiveAccountActivityTwo passes its own constant of
	 * the same value to setResult, so the check in onActivityResult matches.
	 */
	private static final int RESULT_OK = 1;
	private static final int START_REGISTER = 10;

	private MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after onDestroy are dropped so no views of a finished activity are
			// touched.
			if (!getExit()) {
				switch (msg.what) {
				case UPDATE_WAITING_TIME:
					// Ticks carry 0 to 59, so the remaining time is 59 minus the tick: tick 0
					// shows 59, tick 58 shows 1, and tick 59 gives 0, which restores the button's
					// normal look, text and clickability.
					int timeRemain = (WAITING_TIME - 1) - Integer.valueOf(String.valueOf(msg.obj)).intValue();
					if (timeRemain == 0) {
						btnGetAuthCode.setBackgroundResource(R.drawable.btn_get_verify_code);
						btnGetAuthCode.setClickable(true);
						btnGetAuthCode.setText(getResources().getString(R.string.text_get_authcode));
					} else {
						btnGetAuthCode.setText(timeRemain
								+ getResources().getString(R.string.text_get_authcode_remain_time));
					}
					break;
				case MESSAGE_TIMEOUT:
					btnGetAuthCode.setClickable(true);
					break;
				// 获取验证码结果
				case NetWorkUtil.CMD_GET_AUTHCODE:
					// 验证码只发到手机上，由服务器在注册时核对
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
					}
					break;
				default:
					break;
				}
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_active_account);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		_initTitleBar();
		// 登录账号聚焦事件
		EditText editText = (EditText) findViewById(R.id.et_login_account);
		// Focus on the login name field toggles a hint; see onFocusChange.
		editText.setOnFocusChangeListener(this);
		// 获取验证码
		btnGetAuthCode = (Button) findViewById(R.id.btn_get_authcode);
		btnGetAuthCode.setOnClickListener(this);
		TextView tv_deal = (TextView) findViewById(R.id.tv_deal);
		tv_deal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mCheckBox = (CheckBox) findViewById(R.id.ck_deal);
		mCheckBox.setOnCheckedChangeListener(this);

	}

	private void _initTitleBar() {
		// 标题
		TextView titleView = (TextView) findViewById(R.id.title_bar_text);

		// 左侧按钮
		Button leftBtn = (Button) findViewById(R.id.btn_title_left);
		leftBtn.setBackgroundResource(R.drawable.title_btn_back);
		leftBtn.setOnClickListener(this);

		// 右侧按钮
		Button rightBtn = (Button) findViewById(R.id.btn_title_right);
		rightBtn.setBackgroundColor(getTitleColor());

		titleView.setText(R.string.tittle_active_account);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.btn_get_authcode:
			// Only an empty or all-blank phone is rejected before a code is requested.
			String phone = ((EditText) findViewById(R.id.et_phone_number)).getText().toString().trim();
			if ("".equals(phone)) {
				showToast(R.string.msg_phone_empty);
			} else {
				// The button stays unclickable until the countdown reaches zero, which blocks
				// repeated requests within the 60 seconds.
				btnGetAuthCode.setClickable(false);
				btnGetAuthCode.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
				// The countdown starts before the request, so it runs whether or not the request
				// succeeds.
				startClock();
				new NetWorkUtil(mHandler).getAuthCode(((EditText) findViewById(R.id.et_phone_number)).getText().toString());
			}

			break;
		case R.id.btn_next:
			_checkValues();
			break;
		default:
			break;
		}
	}

	private void startClock() {
		new Thread() {
			public void run() {
				try {
					// Posts ticks 0 to 59, one every SLEEP_TIME ms, and stops early once the
					// handler's exit flag is set; an interrupt also ends the loop.
					for (int i = 0; i < WAITING_TIME; i++) {
						if (mHandler.getExit()) {
							break;
						}
						Message msg = Message.obtain();
						msg.obj = i;
						msg.what = UPDATE_WAITING_TIME;
						mHandler.sendMessage(msg);
						sleep(SLEEP_TIME);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Checks fields in a fixed order and shows the toast for the first failure only. A value is
	 * rejected if it is empty or has leading or trailing whitespace, e.g. " 123" has length 4 but
	 * trimmed length 3.
	 */
	private void _checkValues() {
		EditText et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		EditText et_authcode = (EditText) findViewById(R.id.et_authcode);
		EditText et_password = (EditText) findViewById(R.id.et_password);
		EditText et_password_again = (EditText) findViewById(R.id.et_password_again);
		EditText et_login_account = (EditText) findViewById(R.id.et_login_account);

		String phone = et_phone_number.getText().toString();
		String authCode = et_authcode.getText().toString();
		String password = et_password.getText().toString();
		String password2 = et_password_again.getText().toString();
		String user = et_login_account.getText().toString();

		if ("".equals(phone)) {
			showToast(R.string.msg_phone_empty);
		} else if (phone.trim().length() != phone.length()) {
			showToast(R.string.msg_phone_error);
		} else if ("".equals(authCode)) {
			showToast(R.string.msg_authcode_empty);
		} else if (authCode.length() != authCode.trim().length()) {
			showToast(R.string.msg_authcode_error);
		} else if ("".equals(user)) {
			showToast(R.string.msg_username_empty);
		} else if (user.length() != user.trim().length()) {
			showToast(R.string.msg_account_error);
		} else if (!user.matches("[\u4e00-\u9fa5a-zA-Z0-9]{2,15}") || user.length() > 15) {
			showToast(R.string.msg_username_illegal);
		} else if ("".equals(password)) {
			showToast(R.string.msg_password_empty);
		} else if (password.length() < 6) {
			showToast(R.string.msg_password_short);
		} else if (password.length() != password.trim().length()) {
			showToast(R.string.msg_password_error);
		} else {
			if (("".equals(password2))) {
				showToast(R.string.msg_password2_empty);
			} else {
				if (!password.equals(password2)) {
					showToast(R.string.msg_password_math_error);
				} else {
					Intent intent = new Intent(this, ActiveAccountActivityTwo.class);
					// These keys ("Phone", "checkword", "user", "password") are the ones
					// ActiveAccountActivityTwo reads back from the "data" extra.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("Phone", phone);
					map.put("checkword", authCode);
					map.put("user", user);
					map.put("password", password);
					intent.putExtra("data", map);
					// Started for a result so that a successful registration in step two closes
					// this screen as well.
					startActivityForResult(intent, START_REGISTER);
				}
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of step two leaves a result other than 1, so this screen stays open for
		// edits.
		if (resultCode == RESULT_OK && requestCode == START_REGISTER) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The hint is visible only while the login name field holds focus.
		if (v.hasFocus()) {
			TextView tv_prompt = (TextView) findViewById(R.id.tv_prompt);
			tv_prompt.setVisibility(View.VISIBLE);
		} else {
			TextView tv_prompt = (TextView) findViewById(R.id.tv_prompt);
			tv_prompt.setVisibility(View.INVISIBLE);
		}
	}

	public void onDestroy() {
		// Raising the exit flag before teardown makes the handler drop pending messages and ends
		// the clock thread at its next tick.
		mHandler.setExit(true);
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The next button is clickable only while the agreement box is ticked.
		if (!isChecked) {
			((Button) findViewById(R.id.btn_next)).setBackgroundResource(R.drawable.btn_sex_select_noamal);
			((Button) findViewById(R.id.btn_next)).setClickable(false);
		} else {
			((Button) findViewById(R.id.btn_next)).setBackgroundResource(R.drawable.btn_submit_selector);
			((Button) findViewById(R.id.btn_next)).setClickable(true);

		}
	}

}
