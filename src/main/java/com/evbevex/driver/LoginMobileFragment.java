/*
 * Runs sign-in by phone number and a checkword that the server sends on request. Typing in either
 * field runs onTextChanged, which turns the get-code and login buttons on or off from the phone
 * length, both fields' contents and mRemainSec. A get-code press starts a 120-second countdown
 * posted on mView and sends the request through NetWorkUtil. A login press sends phone and
 * checkword the same way. Both replies come back to mHandler, which picks the request by msg.what
 * and reads the JSON "result" field. A successful login saves the user and replaces the activity
 * with MainActivity.
 */
package com.evbevex.driver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.JsonUtil;
import com.evbevex.view.MyProgressDialog;

public class LoginMobileFragment extends Fragment implements View.OnClickListener, TextWatcher {
	
	private MyProgressDialog mProgressDialog;
	
	private Button mBtnGetCode;
	
	private Button mLogin;
	
	private View mView;
	
	/**
	 * Seconds left before another code may be requested; zero or less means no countdown is
	 * running, and onTextChanged only re-enables the get-code button in that case.
	 */
	private int mRemainSec;
	
	/**
	 * The context is not kept: a fragment the system recreates does not come through here, so the
	 * fragment asks for its activity when it needs one.
	 */
	public static LoginMobileFragment newInstance(Context context) {
		return new LoginMobileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_login_mobile, container, false);
		
		mProgressDialog = new MyProgressDialog(getActivity(), mHandler);
		
		// The field can still hold a count from an earlier view of this instance, and
		// onDestroyView has already removed the task that would have cleared it.
		mRemainSec = 0;
		
		mBtnGetCode = (Button) mView.findViewById(R.id.btn_get_authcode);
		mBtnGetCode.setOnClickListener(this);
		// Both buttons start disabled until onTextChanged sees valid input; clickability and
		// background are always changed together so the look matches the state.
		mBtnGetCode.setClickable(false);
		mBtnGetCode.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
		
		mLogin = (Button) mView.findViewById(R.id.btn_login);
		mLogin.setOnClickListener(this);
		mLogin.setClickable(false);
		mLogin.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
		
		EditText phone = (EditText)mView.findViewById(R.id.et_mobile);
		phone.addTextChangedListener(this);
		EditText password = (EditText)mView.findViewById(R.id.et_password);
		password.addTextChangedListener(this);
		
		return mView;
	}

	@Override
	public void onClick(View v) {
		String phone;
		switch (v.getId()) {
		case R.id.btn_get_authcode:
			startClock();
			phone = ((EditText)mView.findViewById(R.id.et_mobile)).getText().toString();

			// The 11-to-14 character bound is the one onTextChanged uses, so a 10-character entry
			// is refused here and never sent.
			if(phone.length()<11 || phone.length()>14)
			{
				showToast(R.string.toast_wrong_phone_num);
				break;
			}
			
			mProgressDialog.show();
			// The reply reaches mHandler with what set to CMD_GET_CHECKWORD.
			new NetWorkUtil(mHandler).getLoginCheckword(phone);
			
			// Stays disabled until the countdown reaches zero and clearClock turns it back on.
			mBtnGetCode.setClickable(false);
			mBtnGetCode.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			
			break;
		case R.id.btn_login:
			phone = ((EditText)mView.findViewById(R.id.et_mobile)).getText().toString();
			String checkword = ((EditText)mView.findViewById(R.id.et_password)).getText().toString();
			
			// The phone is not checked again here because the login button is only clickable while
			// the phone length is in range.
			if(checkword == null || checkword.length() == 0) {
				showToast(R.string.toast_invalid_code);
				break;
			}
			
			mProgressDialog.show();

			// The reply reaches mHandler with what set to CMD_LOGIN_BY_PHONE_CHECKWORD.
			new NetWorkUtil(mHandler).LoginByPhoneAndCheckword(phone, checkword);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removing any pending tick first keeps a single chain running, so a second press restarts at
	 * 120 instead of running two countdowns at double speed.
	 */
	private void startClock() {
		mRemainSec = 120;
		mView.removeCallbacks(mCountDownTask);
		mView.postDelayed(mCountDownTask, 1000);
	}

	/**
	 * Ends the countdown and turns the get-code button back on with its normal label.
	 */
	private void clearClock() {
		mRemainSec = 0;
		mView.removeCallbacks(mCountDownTask);
		mBtnGetCode.setBackgroundResource(R.drawable.btn_get_verify_code);
		mBtnGetCode.setClickable(true);
		mBtnGetCode.setText(getResources().getString(R.string.text_get_authcode));
	}
	
	// Counts down once per second until the verification code can be requested again
	private Runnable mCountDownTask = new Runnable(){
		@Override
		public void run() {
			// Pre-decrement: starting at 120, ticks show 119 down to 1, and the 120th tick reaches
			// 0 and calls clearClock, about 120 seconds after the press.
			if(--mRemainSec <= 0) {
				clearClock();
			} else {
				// The label is the remaining number followed by the count-down text, so 59 is
				// shown as "59" plus that string.
				mBtnGetCode.setText(mRemainSec + getResources().getString(R.string.text_count_down));
				mView.postDelayed(mCountDownTask, 1000);
			}
		}
	};
	
	/**
	 * Receives NetWorkUtil results: what names the request, arg1 the network status and obj the
	 * response body.
	 */
	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity has no screen to go to.
			if(getActivity() == null) {
				return;
			}
			// The dialog is dismissed for every reply before it is dispatched, whatever the
			// outcome.
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			
			case NetWorkUtil.CMD_GET_CHECKWORD:
				if(msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
					break;
				}
				
				try {
					JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
					// A missing "result" is read as SYSTEM_RESPONSE_ERROR.
					switch(json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
					case NetWorkUtil.RESULT_OK:
						showToast(R.string.msg_checkword_send_success);
						break;
					case 0:
						showToast(R.string.msg_phone_inactive);
						break;
					case NetWorkUtil.SYSTEM_ERROR:
						showToast(R.string.msg_system_error);
						break;
					default:
						showToast(R.string.msg_system_response_error);
						break;
					}
				} catch (Exception e) {
					showToast(R.string.msg_system_response_error);
					e.printStackTrace();
				}
				break;
			case NetWorkUtil.CMD_LOGIN_BY_PHONE_CHECKWORD:
				if(msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
					break;
				}
				
				try {
					JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
					switch(json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
					case 0:
						// For login, result 0 shows the server's own "msg" text instead of a fixed
						// string.
						Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
						break;
					case NetWorkUtil.RESULT_OK:
						// If a different user was stored, their data is cleared before the new
						// user is saved; an empty stored id means nothing to clear.
						String oldUserId = CarRentalDriverApplication.user.getUserId();
						String newUserId = json.getString("userid");
						if(!"".equals(oldUserId) && !newUserId.equals(oldUserId)) {
							CarRentalDriverApplication.user.removeAll();
						}
						
						CarRentalDriverApplication.saveUserInfo(json);
						
						Intent intent = new Intent(getActivity(), MainActivity.class);
						startActivity(intent);
						// The countdown posts to this view, so it is removed before the activity
						// finishes.
						mView.removeCallbacks(mCountDownTask);
						getActivity().finish();
						showToast(R.string.msg_login_success);
						break;
					case NetWorkUtil.SYSTEM_ERROR:
						showToast(R.string.msg_system_error);
						break;
					case -1:
						showToast(R.string.msg_checkword_timeout);
						break;
					default:
						showToast(R.string.msg_system_response_error);
						break;
					}
				} catch (Exception e) {
					showToast(R.string.msg_system_response_error);
					e.printStackTrace();
				}
				break;
			default:
				break;
		
			}
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Both fields are reread on every edit, rather than using s, because each button depends
		// on both of them.
		String temp = ((EditText)mView.findViewById(R.id.et_mobile)).getText().toString();
		if(temp == null || temp.length()<11 || temp.length()>14)
		{
			mBtnGetCode.setClickable(false);
			mBtnGetCode.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			mLogin.setClickable(false);
			mLogin.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			return;
		}
		else
		{
			// During a countdown the get-code button stays off even when the number becomes valid.
			if(mRemainSec <= 0)
			{
				mBtnGetCode.setClickable(true);
				mBtnGetCode.setBackgroundResource(R.drawable.get_verify_code_btn);
			}
			temp = ((EditText)mView.findViewById(R.id.et_password)).getText().toString();
			if(temp != null && temp.length()>0)
			{
				mLogin.setClickable(true);
				mLogin.setBackgroundResource(R.drawable.btn_submit_selector);
 			}
			else
			{
				mLogin.setClickable(false);
				mLogin.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
	
	private void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroyView() {
		// The countdown updates this view, so it stops with it.
		mView.removeCallbacks(mCountDownTask);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
        // The dialog is null if onCreateView never ran.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
		super.onDestroy();
	}

}
