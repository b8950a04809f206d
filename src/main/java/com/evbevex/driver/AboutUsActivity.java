/*
 * Shows the about page: a custom title bar with a back button, the app version and two underlined
 * text links. One click handler serves every view. The phone link opens a confirmation dialog
 * whose buttons are routed back into the same handler, and its confirm button dials through an
 * ACTION_CALL intent. The address link opens a web page, and the dialog is kept in a field so
 * later clicks can dismiss it.
 */
package com.evbevex.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;

/**
 * 关于我们
 */
public class AboutUsActivity extends Activity implements android.view.View.OnClickListener {

	/**
	 * Set only when the phone link is clicked; the dialog's confirm and cancel cases dismiss it,
	 * so they rely on that click having come first.
	 */
	private Dialog mDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and the title layout
		// is installed only after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_about_us);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		_initViews();

	}

	private void _initViews() {

		Button btnLeft = (Button) findViewById(R.id.btn_title_left);
		btnLeft.setBackgroundResource(R.drawable.btn_title_back);
		btnLeft.setOnClickListener(this);
		Button btnright = (Button) findViewById(R.id.btn_title_right);
		btnright.setBackgroundColor(getTitleColor());

		TextView txt = (TextView) findViewById(R.id.title_bar_text);
		txt.setText(R.string.title_about_us);

		// 客服电话下划线
		TextView tv_call_us = (TextView) findViewById(R.id.tv_call_us);
		// setFlags replaces all paint flags with the underline flag alone rather than adding it to
		// the existing ones.
		tv_call_us.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_call_us.setOnClickListener(this);

		// app版本号
		TextView tv_app_version = (TextView) findViewById(R.id.tv_app_version);
		// The version string from the application class gets a leading "v", so 1.2 shows as v1.2.
		tv_app_version.setText("v" + CarRentalDriverApplication.getVersion());

		// 地址下划线
		TextView tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_address.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.tv_call_us:
			// A fresh dialog is built on every click and replaces the field; its buttons reuse
			// this listener, so their clicks land in the cases below.
			mDialog = new AlertDialog.Builder(this).create();
			RelativeLayout dialogView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
			TextView textView = (TextView) dialogView.findViewById(R.id.tv_dialog_text);
			textView.setText("即将为您拨通星途客服");
			Button btnPositive = (Button) dialogView.findViewById(R.id.btn_positive_callPhone);
			btnPositive.setOnClickListener(this);
			Button btnNegative = (Button) dialogView.findViewById(R.id.btn_negative_callphone);
			btnNegative.setOnClickListener(this);
			mDialog.show();
			// The custom view is set after show() because AlertDialog builds its own content on
			// first show, which would replace a view set earlier.
			mDialog.getWindow().setContentView(dialogView);
			break;
		case R.id.btn_positive_callPhone:
			Intent in = new Intent();
			// ACTION_CALL dials at once instead of opening the dialer, and needs the CALL_PHONE
			// permission to succeed.
			in.setAction("android.intent.action.CALL");
			in.addCategory("android.intent.category.DEFAULT");
			in.setData(Uri.parse("tel:05550000000"));
			startActivity(in);
			mDialog.dismiss();
			break;
		// Opens the fixed web address in whichever app handles ACTION_VIEW for http links.
		case R.id.tv_address:
			Uri uri = Uri.parse("http://www.baidu.com");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.btn_negative_callphone:
			mDialog.dismiss();
			break;
		default:
			break;
		}

	}
}
