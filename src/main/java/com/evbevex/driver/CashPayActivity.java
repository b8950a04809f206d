/*
 * Records how an order's cost was settled and submits it to the server. onCreate restores the cost
 * ID and total from saved state, or from the launching intent on first start, then builds the
 * title bar and the form. The radio group sets isSettle to 0, 1 or 2 and shows the amount row only
 * for part payment, while onTextChanged normalizes what is typed there. Submitting sends the cash,
 * the cost ID and isSettle through NetWorkUtil with mHandler, and the reply closes the screen with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.evbevex.driver;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.JsonUtil;
import com.evbevex.view.MyProgressDialog;

public class CashPayActivity extends BaseActivity implements TextWatcher,
		RadioGroup.OnCheckedChangeListener {

	private Dialog dialog;
	private String costID;
	private String totalCost;
	private EditText etCash;
	private String isSettle;

	/**
	 * Keeps the cost ID and total across recreation under the same keys onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("costID", costID);
		outState.putString("cost", totalCost);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_income);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		if (savedInstanceState != null) {
			costID = savedInstanceState.getString("costID");
			totalCost = savedInstanceState.getString("cost");
		} else {
			costID = getIntent().getStringExtra("costID");
			totalCost = getIntent().getStringExtra("cost");
		}
		_initTitleBar();
		_initViews();
	}

	private void _initTitleBar() {
		Button button = (Button) findViewById(R.id.btn_title_left);
		button.setText(R.string.text_no_settle);
		button.setOnClickListener(this);

		Button btn_title_right = (Button) findViewById(R.id.btn_title_right);
		btn_title_right.setBackgroundColor(getTitleColor());

		TextView tv_Title = (TextView) findViewById(R.id.title_bar_text);
		tv_Title.setText(R.string.tittle_text_fund_account);
	}

	private void _initViews() {
		TextView tv_cost = (TextView) findViewById(R.id.tv_cost_total);
		tv_cost.setText("总金额：￥" + totalCost);

		etCash = (EditText) findViewById(R.id.et_cash_actually);
		etCash.addTextChangedListener(this);

		RadioGroup radiogroup_pay = (RadioGroup) findViewById(R.id.radiogroup_pay);
		radiogroup_pay.setOnCheckedChangeListener(this);

		RadioButton radiobtn_nothing_payed = (RadioButton) findViewById(R.id.radiobtn_nothing_payed);
		// Checking this button fires onCheckedChanged, which was registered just above, so
		// isSettle starts as "0" and the amount row is hidden.
		radiobtn_nothing_payed.setChecked(true);

		View ll_cash_actually = findViewById(R.id.ll_cash_actually);
		ll_cash_actually.setVisibility(View.INVISIBLE);

		View btn_cash_submit = findViewById(R.id.btn_cash_submit);
		btn_cash_submit.setOnClickListener(this);
		
		mProgressDialog = new MyProgressDialog(this, null);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cash_submit:
			String cash = etCash.getText().toString();
			// An empty amount is not sent directly: the user confirms in a dialog, and its confirm
			// button submits "0" with the same cost ID and isSettle.
			if (cash == null || cash.length() == 0) {
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btn_cancel_dialog:
							dialog.dismiss();
							break;
						case R.id.btn_yes:
							dialog.dismiss();
							mProgressDialog.show();
							new NetWorkUtil(mHandler).submitOrderCash(""+0,
									costID, isSettle);
							break;
						}
					}
				};
				dialog = DialogUtil.showDialog(
						this,
						R.layout.dialog_normal,
						getResources().getString(
								R.string.text_reminder_empty_cash),
						getResources().getString(R.string.text_btn_no_thanks),
						getResources().getString(R.string.text_btn_confirm),
						listener);
				return;
			}
			mProgressDialog.show();
			new NetWorkUtil(mHandler).submitOrderCash(cash, costID,isSettle);
			break;
		case R.id.btn_title_left:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
	
	private MyProgressDialog mProgressDialog;
	
	private MyHandler mHandler = new MyHandler() {

		public void handleMessage(Message msg) {
			// getExit turns true in onDestroy, so a reply that arrives after the screen is gone is
			// ignored.
			if (!getExit()) {
				switch (msg.what) {
				case NetWorkUtil.CMD_SUBMIT_ORDER_CASH: {
					mProgressDialog.dismiss();
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil jData = new JsonUtil(msg.obj + "");
							// A missing result defaults to SYSTEM_RESPONSE_ERROR, which cancels
							// the same way SYSTEM_ERROR does; any other result code leaves the
							// screen open.
							switch (jData.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.RESULT_OK:
								showMsg(jData.getString("msg"));
								// RESULT_OK tells the caller that the server accepted the
								// submission.
								setResult(RESULT_OK);
								finish();
								break;
							case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
								setResult(RESULT_CANCELED);
								finish();
								break;
							case NetWorkUtil.SYSTEM_ERROR:
								setResult(RESULT_CANCELED);
								finish();
								break;
							}
						} catch (Exception e) {
							// JSON that cannot be parsed shows an error toast and keeps the screen
							// open for another attempt.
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
	};
	
	/**
	 * Marking the handler exited stops late replies from touching the finished screen, and the
	 * progress dialog is dismissed if it is still showing.
	 */
	protected void onDestroy() {
		super.onDestroy();
		mHandler.setExit(true);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	};

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A lone "." becomes "0." with the cursor after the dot; setText re-enters this method
		// with the new text.
		if (s.toString().trim().substring(0).equals(".")) {
			s = "0" + s;
			etCash.setText(s);
			etCash.setSelection(2);
		}

		// A leading zero may only be followed by a dot, so "05" is cut back to "0".
		if (s.toString().startsWith("0") && s.toString().trim().length() > 1
				&& !s.toString().substring(1, 2).equals(".")) {
			etCash.setText(s.subSequence(0, 1));
			etCash.setSelection(1);
		} else if (s.toString().contains(".")) {
			// At most one digit is kept after the dot: in "12.34" the dot is at index 2 and two
			// digits follow it, so the text becomes "12.3".
			if (s.length() - 1 - s.toString().indexOf(".") > 1) {
				s = s.toString().subSequence(0,
						s.toString().indexOf(".") + 2);
				etCash.setText(s);
				etCash.setSelection(s.length());
			}
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The row is hidden first, so only the part-payment choice leaves it visible.
		LinearLayout cashActual = (LinearLayout) findViewById(R.id.ll_cash_actually);
		cashActual.setVisibility(View.INVISIBLE);
		switch (checkedId) {
		case R.id.radiobtn_nothing_payed:
			isSettle = String.valueOf(0);
			break;
		case R.id.radiobtn_all_payed:
			isSettle = String.valueOf(1);
			break;
		case R.id.radiobtn_part_payed:
			cashActual.setVisibility(View.VISIBLE);
			isSettle = String.valueOf(2);
			break;
		}
	}
}
