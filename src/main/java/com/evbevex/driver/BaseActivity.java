/*
 * Common base for activities. It implements View.OnClickListener with an empty handler, so
 * subclasses can pass this as a listener, and it offers short toasts and soft keyboard helpers.
 */
package com.evbevex.driver;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Activity基类：点击监听、提示信息、软键盘
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	/** 子类按需覆盖 */
	@Override
	public void onClick(View v) {
	}

	protected void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** 软键盘是否打开 */
	protected boolean isInputMethodOpen() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isActive();
	}

	/** 隐藏软键盘 */
	protected void hiddenInputWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		// When nothing has focus, the decor view's window token is used, so the keyboard can still
		// be hidden.
		if (view == null) {
			view = getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
