/*
 * Shows the service agreement page in a WebView under the shared custom title bar, with a back
 * button that finishes the activity.
 */
package com.evbevex.driver;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 服务协议
 */
public class AgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView and set with setFeatureInt
		// after it, or the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_agreement);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		WebView webView = (WebView) findViewById(R.id.webview);
		// 链接在本页面内打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("http://www.carrental.example/driver/user-agreement.html");
		_initTitleBar();
	}

	private void _initTitleBar() {
		// 标题
		TextView titleView = (TextView) findViewById(R.id.title_bar_text);
		titleView.setText(R.string.title_agreement);

		// 左侧按钮：返回
		Button leftBtn = (Button) findViewById(R.id.btn_title_left);
		leftBtn.setBackgroundResource(R.drawable.title_btn_back);
		// The activity is the listener, so taps on the back button reach the onClick override
		// below.
		leftBtn.setOnClickListener(this);

		// 右侧按钮不用
		Button rightBtn = (Button) findViewById(R.id.btn_title_right);
		rightBtn.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		default:
			break;
		}
	}
}
