/*
 * Second screen of a password reset. It checks the two new-password fields, then posts the phone
 * number, session id, new password and checkword to the server, and reacts to the reply. onClick
 * sends the request through a NetWorkUtil bound to mHandler and shows mProgressDialog. mHandler
 * later gets the reply, dismisses the dialog and maps the JSON result code to a toast, a
 * back-to-login dialog or a finished activity. onDestroy flags mHandler so that a reply arriving
 * after the screen is gone is dropped.
 */
package com.evbevex.driver;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.JsonUtil;
import com.evbevex.view.MyProgressDialog;

import java.util.HashMap;

/**
 * 重置密码页面第二步
 */
public class UpdatePasswordActivityTwo extends BaseActivity {
	private MyProgressDialog mProgressDialog;
	/**
	 * These are the values of the reply's "result" field that the handler switches on; any other
	 * value shows nothing at all.
	 */
	private static final int RESULT_OK = 1;
	private static final int PASSWORD_ERROR = -1;
	private static final int SYSTEM_ERROR = -2;
	private static final int SESSION_TIMEOUT = -3;
	private static final int CHECKWORD_TIMEOUT = 0;
	/**
	 * Created only on a SESSION_TIMEOUT reply, and dismissed by onClick for either of that
	 * dialog's two buttons.
	 */
	private Dialog toLoginDialog;
	private MyHandler mHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// The flag is set in onDestroy, so late replies never touch a finished activity.
			if (!getExit()) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// arg1 carries the transport status, and any failure there gets the generic
				// network toast whatever the message type.
				if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
				} else {
					switch (msg.what) {
					case NetWorkUtil.CMD_RESET_PASSWORD:
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							// A reply without "result" falls back to SYSTEM_RESPONSE_ERROR. A JSON
							// parse failure is caught below and only logged, so the user sees
							// nothing but the closed progress dialog.
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case CHECKWORD_TIMEOUT:
								showToast(R.string.msg_checkword_timeout);
								break;
							case PASSWORD_ERROR:
								showToast(R.string.msg_old_password_error);
								break;
							case SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							case SESSION_TIMEOUT:
								// This activity is passed as the click listener, so the dialog's
								// buttons arrive in onClick as btn_cancel_dialog and btn_yes.
								toLoginDialog = DialogUtil.showDialog(UpdatePasswordActivityTwo.this,
										R.layout.dialog_normal,
										getResources().getString(R.string.msg_session_timeout), 
										getResources().getString(R.string.text_btn_cancel), 
										getResources().getString(R.string.text_btn_confirm), 
										UpdatePasswordActivityTwo.this);
								break;
							case RESULT_OK:
								// Result code 5 tells the caller the reset succeeded, and the
								// server's "msg" text is toasted after finish().
								setResult(5);
								finish();
								Toast.makeText(UpdatePasswordActivityTwo.this, json.getString("msg"), Toast.LENGTH_SHORT)
										.show();
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the custom title to be requested before setContentView and filled in
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_update_password_two);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		_initTitleBar();
		mProgressDialog = new MyProgressDialog(this, null);
	}

	private void _initTitleBar() {
		Button btn_back = (Button) findViewById(R.id.btn_title_left);
		btn_back.setOnClickListener(this);
		btn_back.setBackgroundResource(R.drawable.title_btn_back);
		Button btn_save = (Button) findViewById(R.id.btn_title_right);
		btn_save.setBackgroundResource(getTitleColor());
		btn_save.setText(R.string.text_btn_save);
		btn_save.setOnClickListener(this);
		((TextView) findViewById(R.id.title_bar_text)).setText(R.string.title_reset_password);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel_dialog:
			toLoginDialog.dismiss();
			break;
		case R.id.btn_yes://会话以超时，则删除所有订单数据，跳到登录页面
			toLoginDialog.dismiss();
			CarRentalDriverApplication.mDbHelper.deleteAllServerOrder();
			Intent in = new Intent(this, LoginActivity.class);
			startActivity(in);
			finish();
			break;
		case R.id.btn_title_right:
			String new_password1 = ((EditText) findViewById(R.id.et_new_password)).getText().toString();
			String new_password2 = ((EditText) findViewById(R.id.et_new_password_again)).getText().toString();
			String checkword = ((EditText) findViewById(R.id.et_checkword)).getText().toString();

			// Checks run in order and stop at the first failure: blank first field, blank second
			// field, then mismatch. Blank means empty after trim, but the match compares the
			// untrimmed text, so "abc " and "abc" are rejected as different.
			if ("".equals(new_password1.trim())) {
				showToast(R.string.text_newpassword_empty);
			} else if ("".equals(new_password2.trim())) {
				showToast(R.string.text_newpassword_empty_again);
			} else if (!new_password1.equals(new_password2)) {
				// On a mismatch both fields are cleared and focus goes back to the first one.
				showToast(R.string.text_password_not_match);
				((EditText) findViewById(R.id.et_new_password)).setText("");
				((EditText) findViewById(R.id.et_new_password_again)).setText("");
				((EditText) findViewById(R.id.et_new_password)).requestFocus();
			} else {
				// The phone number comes from the starting Intent's "phoneNum" extra, and the
				// checkword is sent as typed, with no local check.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("phoneNum", getIntent().getStringExtra("phoneNum"));
				params.put("sessionid", CarRentalDriverApplication.user.getSessionId());
				params.put("newPassword", new_password1);
				params.put("checkword", checkword);
				new NetWorkUtil(mHandler).resetPassword(params);
				// The dialog is shown after dispatch and is dismissed only by mHandler on a reply
				// or by onDestroy.
				mProgressDialog.show();
			}
			break;
		case R.id.btn_title_left:
			finish();
			break;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// The flag is set before dismissing, so any reply still queued for mHandler is ignored.
		mHandler.setExit(true);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
