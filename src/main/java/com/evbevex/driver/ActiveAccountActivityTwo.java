/*
 * Second step of account activation: takes the values passed by the first step, collects real
 * name, sex, fleet, car type and plate, and sends everything in one registration request. Sex is
 * picked in a bottom dialog whose highlighted row is tracked by text color and read back on
 * confirm. While the request runs a progress dialog is shown; mHandler closes it on any reply,
 * parses the JSON result code, and on success sets result 1 and finishes, which lets the first
 * step close too. onDestroy sets the handler's exit flag and dismisses the progress dialog.
 */
package com.evbevex.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.view.MyProgressDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活账号第二步
 */
public class ActiveAccountActivityTwo extends BaseActivity {

	/**
	 * Values of the "result" field in the registration reply: 1 success, 0 code expired, -1
	 * account already taken, -2 server error; any other value is ignored without a message.
	 */
	private static final int ACCOUNT_EXIST = -1;
	private static final int AUTHCODE_TIMEOUT = 0;
	private static final int RESULT_OK = 1;
	private static final int SYSTEM_ERROR = -2;

	private Dialog dialog;
	private TextView tv_man;
	private TextView tv_womman;
	/**
	 * 1 for male, 2 for female; it starts at 1, so the dialog opens with male highlighted until
	 * another choice is confirmed.
	 */
	int sex = 1;
	private MyProgressDialog mProgressDialog;
	private HashMap<String, String> mData;

	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (!getExit()) {
				// The progress dialog is closed first on every message, before the network status
				// is checked.
				if (mProgressDialog != null & mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// A network failure shows a generic error and skips parsing the reply.
				if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
				} else {
					switch (msg.what) {
					// 注册结果
					case NetWorkUtil.CMD_REGISTER_ACCOUNT:
						try {
							// The reply is a JSON object whose integer "result" picks the toast; a
							// reply that fails to parse is only logged, leaving the screen as it
							// was.
							JSONObject jSONObject = new JSONObject(String.valueOf(msg.obj));
							switch (jSONObject.getInt("result")) {
							case RESULT_OK:
								showToast(R.string.msg_register_ok);
								// This private RESULT_OK is 1, the value the first step checks
								// for, not Activity.RESULT_OK.
								setResult(RESULT_OK);
								finish();
								break;
							case AUTHCODE_TIMEOUT:
								showToast(R.string.msg_authcode_timeout);
								break;
							case ACCOUNT_EXIST:
								showToast(R.string.msg_account_exist);
								break;
							case SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					// 请求失败
					case GlobalConsts.DIALOG_TIMEOUT:

						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							showToast(R.string.msg_network_timeout);
						}
						break;
					default:
						break;
					}
				}

			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_active_account_two);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		_initTitleBar();
		// Built once with the handler and reused for every submit.
		mProgressDialog = new MyProgressDialog(this, mHandler);
		// 注册
		Button btnSubmin = (Button) findViewById(R.id.btn_submit);
		btnSubmin.setOnClickListener(this);
		// 选择性别
		TextView tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_sex.setOnClickListener(this);
		// 第一步验证获得的值
		mData = (HashMap<String, String>) getIntent().getSerializableExtra("data");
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
		// 选择性别
		case R.id.tv_sex:
			showDialog();
			break;
		// 确认性别
		case R.id.btn_confirm:
			// The choice is read back from the man row's text color: highlighted means male (1),
			// anything else female (2). These dialog cases fire only for views inside the sex
			// dialog, so tv_man and tv_womman are already set by showDialog.
			if (tv_man.getCurrentTextColor() == getResources().getColor(R.color.bg_tittle_type)) {
				sex = 1;
			} else {
				sex = 2;
			}
			dialog.dismiss();
			((TextView) findViewById(R.id.tv_sex)).setText(sex == 1 ? getResources().getString(
					R.string.text_male) : getResources().getString(R.string.text_female));
			((TextView) findViewById(R.id.tv_sex)).setTextColor(getResources().getColor(R.color.list_text_filled));
			break;
		// Tapping a row only swaps the highlight; sex changes on confirm, so closing the dialog
		// without confirming keeps the old value.
		case R.id.ll_man:
			tv_man.setTextColor(getResources().getColor(R.color.bg_tittle_type));
			tv_womman.setTextColor(getResources().getColor(R.color.text_filled));
			break;
		case R.id.ll_womman:
			tv_man.setTextColor(getResources().getColor(R.color.text_filled));
			tv_womman.setTextColor(getResources().getColor(R.color.bg_tittle_type));
			break;
		case R.id.btn_submit:
			String userName = ((EditText) findViewById(R.id.et_real_name)).getText().toString();
			String fleetName = ((EditText) findViewById(R.id.et_user_belong_fleet)).getText().toString().trim();
			String carType = ((EditText) findViewById(R.id.et_car_type)).getText().toString().trim();
			String carNumber = ((EditText) findViewById(R.id.et_car_number)).getText().toString().trim();
			// Fields are checked in order, and the first empty one gets its toast.
			if (("").equals(userName)) {
				showToast(R.string.msg_realname_empty);
			} else if ("".equals(sex)) {
				showToast(R.string.msg_sex_uncheck);
			} else if ("".equals(fleetName)) {
				showToast(R.string.msg_fleet_name_empty);
			} else if ("".equals(carType)) {
				showToast(R.string.msg_car_type_empty);
			} else if ("".equals(carNumber)) {
				showToast(R.string.msg_car_number_empty);
			} else {
				// The first step's keys are mapped to the names the registration request uses,
				// e.g. "Phone" goes out as "phoneNum"; sex is sent as the integer 1 or 2.
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("phoneNum", mData.get("Phone"));
				data.put("checkword", mData.get("checkword"));
				data.put("user", mData.get("user"));
				data.put("password", mData.get("password"));
				data.put("name", userName);
				data.put("sex", sex);
				data.put("cargroup", fleetName);
				data.put("Cartype", carType);
				data.put("carnum", carNumber);
				// The progress dialog is shown before the request, so the handler has one to
				// dismiss when the reply lands.
				mProgressDialog.show();
				new NetWorkUtil(mHandler).registerAccount(data);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 选择性别对话框
	 */
	private void showDialog() {
		// A new dialog is built on each open. It is shown before its content view is set, because
		// AlertDialog builds its own content on first show and would replace a view set earlier.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popuwindow_sex, null);
		tv_man = (TextView) dialogView.findViewById(R.id.tv_man);
		tv_womman = (TextView) dialogView.findViewById(R.id.tv_womman);
		// Restores the highlight from the last confirmed sex, so reopening shows the current
		// choice.
		switch (sex) {
		case 1:
			tv_man.setTextColor(getResources().getColor(R.color.bg_tittle_type));
			tv_womman.setTextColor(getResources().getColor(R.color.text_filled));
			break;
		case 2:
			tv_man.setTextColor(getResources().getColor(R.color.text_filled));
			tv_womman.setTextColor(getResources().getColor(R.color.bg_tittle_type));
			break;
		default:
			break;
		}
		LinearLayout ll_man = (LinearLayout) dialogView.findViewById(R.id.ll_man);
		ll_man.setOnClickListener(this);
		LinearLayout ll_womman = (LinearLayout) dialogView.findViewById(R.id.ll_womman);
		ll_womman.setOnClickListener(this);
		Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(this);
		dialog.setContentView(dialogView);
		if (isInputMethodOpen()) {
			hiddenInputWindow();
		}
	}

	protected void onDestroy() {
		mHandler.setExit(true);
		// Dismissing here avoids leaving a dialog attached to the window of a destroyed activity.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
