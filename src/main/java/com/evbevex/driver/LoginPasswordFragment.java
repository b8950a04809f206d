/*
 * Runs sign-in by phone number and password. Each edit to either field runs
 * checkMobileAndPassword, and the login button is on only while it passes. A click checks the
 * phone length again, shows the progress dialog and sends the login through NetWorkUtil. The reply
 * comes back to mHandler, which reads the JSON "result" field. On success it clears a previous
 * user's data when the id differs, saves the new user, opens MainActivity and finishes the current
 * activity.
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

public class LoginPasswordFragment extends Fragment implements View.OnClickListener, TextWatcher {
	
	private MyProgressDialog mProgressDialog;
	
	private Button mLogin;
	
	private View mView;
	
	/**
	 * The context is not used; the fragment takes no arguments.
	 */
	public static LoginPasswordFragment newInstance(Context context) {
		return new LoginPasswordFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_login_pw, container, false);
		
		mProgressDialog = new MyProgressDialog(getActivity(), mHandler);
		
		mLogin = (Button) mView.findViewById(R.id.btn_login);
		mLogin.setOnClickListener(this);
		mLogin.setClickable(false);
		// Disabled until onTextChanged finds a valid phone and a non-empty password.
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
		case R.id.btn_login:
			phone = ((EditText)mView.findViewById(R.id.et_mobile)).getText().toString();
			
			// Same 11-to-14 character bound as checkMobileAndPassword; this toast uses the long
			// duration, unlike showToast.
			if(phone.length()<11 || phone.length()>14)
			{
				Toast.makeText(getActivity(), getResources().getString(R.string.toast_wrong_phone_num), Toast.LENGTH_LONG).show();
				break;
			}
			
			String password = ((EditText)mView.findViewById(R.id.et_password)).getText().toString();
			
			if(password == null || password.length() == 0) {
				showToast(R.string.msg_password_empty);
				break;
			}
			mProgressDialog.show();
			// The reply reaches mHandler with what set to CMD_LOGIN_BY_PHONE_PASSWORD.
			new NetWorkUtil(mHandler).LoginByPhoneAndPassword(phone, password);
			
			break;
		default:
			break;
		}
	}
	
	private void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
	
	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity has no screen to go to.
			if(getActivity() == null) {
				return;
			}
			// Dismissed for every reply before dispatch, so the dialog closes on failures as well.
			if(mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			case NetWorkUtil.CMD_LOGIN_BY_PHONE_PASSWORD:
				if(msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
					break;
				}
				
				try {
					JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
					// A missing "result" is read as SYSTEM_RESPONSE_ERROR.
					switch(json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
					// Results -1 and 0 both show the server's own "msg" text.
					case -1:
						Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
						break;
					case 0:
						Toast.makeText(getActivity(), json.getString("msg"), Toast.LENGTH_SHORT).show();
						break;
					case NetWorkUtil.RESULT_OK:
						String oldUserId = CarRentalDriverApplication.user.getUserId();
						String newUserId = json.getString("userid");
						// An empty stored id means no earlier user, so nothing is removed; a
						// different non-empty id has its data cleared before the new user is
						// saved.
						if(!"".equals(oldUserId) && !newUserId.equals(oldUserId)) {
							CarRentalDriverApplication.user.removeAll();
						}
						
						CarRentalDriverApplication.saveUserInfo(json);
						
						Intent intent = new Intent(getActivity(), MainActivity.class);
						startActivity(intent);
						getActivity().finish();
						showToast(R.string.msg_login_success);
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
			default:
				break;
		
			}
		}
	};
	
	/**
	 * True only when the phone has 11 to 14 characters and the password has at least one; a
	 * 12-character number with a one-character password passes, and a 15-character number fails.
	 */
	private boolean checkMobileAndPassword() {
		String temp = ((EditText)mView.findViewById(R.id.et_mobile)).getText().toString();
		if(temp == null || temp.length()<11 || temp.length()>14)
		{
			return false;
		}
		temp = ((EditText)mView.findViewById(R.id.et_password)).getText().toString();
		if(temp == null || temp.length()<1)
		{
			return false;
		}
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Recomputed from both fields on every edit, so clearing either field turns the button off
		// again.
		if(checkMobileAndPassword())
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

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
