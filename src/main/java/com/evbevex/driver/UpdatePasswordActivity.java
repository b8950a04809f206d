/*
 * First step of changing the password: it takes a phone number, asks the server for a verification
 * code through NetWorkUtil, and on success opens UpdatePasswordActivityTwo with that number. The
 * Next button is disabled while the request runs and is re-enabled when mHandler gets the reply.
 * The second screen is started for a result, and this screen closes itself when it comes back with
 * result code 5.
 */
package com.evbevex.driver;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.JsonUtil;
import com.evbevex.view.MyProgressDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 修改密码
 */
public class UpdatePasswordActivity extends BaseActivity {
	private Button btnNext;
	private MyProgressDialog mProgressDialog;
	/**
	 * Request code for UpdatePasswordActivityTwo; onActivityResult checks only the result code,
	 * not this value.
	 */
	public static final int REQUEST_UPDATE_PASSWORD = 5;

	/** 请求验证码成功 */
	private final static int RESULT_OK = 1;
	/** 系统错误 */
	private final static int SYSTEM_ERROR = -2;
	/** SessionId过期 */
	private final static int SESSION_TIMEOUT = -3;
	/** 手机号未激活 */
	private final static int PHONE_INACTIVE = -1;
	/**
	 * Number sent with the request, kept so the reply handler can pass it to the next screen.
	 */
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_update_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		mProgressDialog = new MyProgressDialog(UpdatePasswordActivity.this,
				mHandler);
		_initTitleBar();
		((EditText) findViewById(R.id.et_phone))
				.setText(CarRentalDriverApplication.user.getPhone());
	}

	private void _initTitleBar() {
		Button btn_l = (Button) findViewById(R.id.btn_title_left);
		btn_l.setOnClickListener(this);
		btn_l.setBackgroundResource(R.drawable.title_btn_back);
		btnNext = (Button) findViewById(R.id.btn_title_right);
		btnNext.setBackgroundResource(getTitleColor());
		btnNext.setText(R.string.text_next);
		btnNext.setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_text))
				.setText(R.string.title_reset_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_right: // 点击"下一步"
			phone = ((EditText) findViewById(R.id.et_phone)).getText()
					.toString();
			// An empty field is rejected before any request is made.
			if ("".equals(phone)) {
				showToast(R.string.msg_phone_empty);
				return;
			}
			// Leading or trailing spaces make the trimmed length shorter, so " 123" (4 against 3)
			// is rejected; no other format check is made here.
			if (phone.length() != phone.trim().length()) {
				showToast(R.string.msg_phone_error);
				return;
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("phoneNum", phone);
			params.put("sessionid", CarRentalDriverApplication.user
					.getSessionId());

			mProgressDialog.show();
			new NetWorkUtil(mHandler).getResetPwdCheckword(params);
			// Next stays disabled until CMD_RESET_PASSWORD_CHECK arrives, so a second request
			// cannot start while one is pending.
			btnNext.setClickable(false);
			break;
		case R.id.btn_title_left:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 5 from the second step closes this step as well.
		if (resultCode == 5) {
			finish();
		}
	}

	/**
	 * handler
	 */
	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// exit is set in onDestroy, so late replies do not touch this screen.
			if (!this.getExit()) {
				switch (msg.what) {
				case NetWorkUtil.CMD_RESET_PASSWORD_CHECK: // 修改密码时请求验证码
					mProgressDialog.dismiss();
					btnNext.setClickable(true);
					// arg1 holds the HTTP status; any status other than 200 shows the network
					// error toast.
					if (msg.arg1 == HttpURLConnection.HTTP_OK) {
						try {
							JsonUtil json = new JsonUtil(msg.obj + "");
							// A missing result field reads as SYSTEM_RESPONSE_ERROR, which matches
							// none of the cases below.
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							// RESULT_OK here is this class's own constant 1, which hides
							// Activity.RESULT_OK, so this case matches a server result of 1.
							case RESULT_OK:
								Intent intent = new Intent(
										UpdatePasswordActivity.this,
										UpdatePasswordActivityTwo.class);
								intent.putExtra("phoneNum", phone);
								startActivityForResult(intent,
										REQUEST_UPDATE_PASSWORD);
								break;
							case SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							case PHONE_INACTIVE:
								// Both an inactive phone and a session timeout show the server's
								// msg text.
								showMsg(json.getString("msg"));
								break;
							case SESSION_TIMEOUT:
								showMsg(json.getString("msg"));
								break;
							}
						} catch (JSONException e) {
							// A reply that JsonUtil cannot parse ends here with the response-error
							// toast.
							showToast(R.string.msg_system_response_error);
							e.printStackTrace();
						}
					} else {
						showToast(R.string.msg_network_error);
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		mHandler.setExit(true);
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		super.onDestroy();
	}

}
