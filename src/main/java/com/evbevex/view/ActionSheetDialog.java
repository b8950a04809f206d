/*
 * Builds a Dialog anchored to the bottom of the screen that lists text options above a cancel row.
 * builder() must be called first, because it creates mDialog and the item container used by
 * setCancelable, setCanceledOnTouchOutside and show. addSheetItem only collects items, and show
 * turns them into views. Each tap dismisses the dialog and then calls that item's listener with
 * the item's 1-based position.
 */
package com.evbevex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.driver.R;
import com.evbevex.framework.DensityUtil;

import java.util.ArrayList;

/**
 * 从底部弹出的选项菜单：若干选项加一行“取消”。
 * 用法：new ActionSheetDialog(context).builder().addSheetItem(...).show()
 */
public class ActionSheetDialog {
	private Context mContext;
	private Dialog mDialog;
	private LinearLayout mSheetItems;
	private ArrayList<SheetItem> mItems = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.mContext = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.action_sheet_dialog, null);
		// Setting the minimum width to the screen's pixel width makes the content fill the
		// bottom-anchored window.
		view.setMinimumWidth(mContext.getResources().getDisplayMetrics().widthPixels);
		mSheetItems = (LinearLayout) view.findViewById(R.id.ll_sheet_items);
		view.findViewById(R.id.tv_sheet_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
		mDialog.setContentView(view);
		// 贴在屏幕底部，宽度占满
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		// Zero offsets keep the window flush with the bottom edge.
		lp.x = 0;
		lp.y = 0;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		mDialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
			OnSheetItemClickListener listener) {
		mItems.add(new SheetItem(text, color, listener));
		return this;
	}

	public void show() {
		setSheetItems();
		mDialog.show();
	}

	/** 按添加顺序生成选项，点击时回调的 which 从1开始 */
	private void setSheetItems() {
		// Clearing first lets show be called again without duplicating rows.
		mSheetItems.removeAllViews();
		// Row height of 48 dp, for example 72 px at density 1.5.
		int height = DensityUtil.dip2px(mContext, 48);
		for (int i = 0; i < mItems.size(); i++) {
			// Fixed per row when the view is created, so the third item added always reports 3.
			final int which = i + 1;
			final SheetItem item = mItems.get(i);
			if (i > 0) {
				// 选项之间的分隔线
				View line = new View(mContext);
				line.setBackgroundColor(0xFFDDDDDD);
				// The separator is 1 px high whatever the screen density.
				mSheetItems.addView(line, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			TextView tv = new TextView(mContext);
			tv.setText(item.name);
			tv.setTextSize(18);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(item.color.getColor());
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes even when the item has no listener.
					mDialog.dismiss();
					if (item.itemClickListener != null) {
						item.itemClickListener.onClick(which);
					}
				}
			});
			mSheetItems.addView(tv, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		SheetItemColor color;
		OnSheetItemClickListener itemClickListener;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = listener;
		}
	}

	public enum SheetItemColor {
		/**
		 * Black is the only color. getColor is private but still reachable from setSheetItems,
		 * because the enum is nested in this class.
		 */
		Black(0xFF333333);

		private int color;

		SheetItemColor(int color) {
			this.color = color;
		}

		private int getColor() {
			return color;
		}
	}
}
