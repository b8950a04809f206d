/*
 * Shows a menu popup with offline and online entries directly below an anchor view, with one
 * listener receiving clicks from both. The window is kept in a static field, overwritten on every
 * call, and returned so the caller can dismiss it.
 */
package com.evbevex.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbevex.driver.R;

public class PopuWindowUtil {
	private static PopupWindow popupWindow;

	// 在某个控件下方展现popuWindow
	public static PopupWindow showPopuWindowDown(View v, Context context,
			View.OnClickListener listener) {
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.popuwindow_menu, null);
		TextView tv_offline = (TextView) layout.findViewById(R.id.tv_offline);
		tv_offline.setOnClickListener(listener);
		TextView tv_online = (TextView) layout.findViewById(R.id.tv_online);
		tv_online.setOnClickListener(listener);
		// Sized to the anchor's width and twice its height; both read as 0 if the anchor has not
		// been laid out yet.
		popupWindow = new PopupWindow(layout, v.getWidth(), v.getHeight() * 2);

		// 需要设置一下此参数，点击外边可消失
		popupWindow.setFocusable(true);
		// 设置点击窗口外边窗口消失
		popupWindow.setOutsideTouchable(true);
		// 设置此参数获得焦点，否则无法点击
		popupWindow.setTouchable(true);

		// A non-null background is what lets outside touches dismiss the window on older platform
		// versions.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 显示位置
		int[] location = new int[2];
		v.getLocationOnScreen(location);

		popupWindow.showAsDropDown(v);
		return popupWindow;
	}
}
