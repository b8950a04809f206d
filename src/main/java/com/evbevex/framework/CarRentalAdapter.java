/*
 * Fills the side menu ListView from a list of maps, one per row, plus a parallel array of row
 * types. For each row, every key in mFrom is looked up and its value is bound to the view at the
 * same index in mTo. So from and to must be the same length, and every id must exist in
 * main_menu_list_item. Rows of type 0 also get the shared click listener on two title views. Other
 * rows have those listeners removed so taps reach the list.
 */
package com.evbevex.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbevex.driver.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 侧边菜单的列表适配器。每行按 from 中的键取值，绑定到 to 中对应 id 的视图：
 * Integer 为图片资源，String 为文字，没有值则隐藏该视图。
 * 行类型：0 用户行（在线状态和退出可点击），4 消息中心（红点），2 图标+标题+文字，3 图标+标题。
 */
public class CarRentalAdapter extends BaseAdapter {
	private static final int TYPE_USER = 0;
	/**
	 * Every value in rowTypes must be from 0 to 4, below this count, for ListView recycling to
	 * work.
	 */
	private static final int TYPE_COUNT = 5;

	private Context mContext;
	private ArrayList<HashMap<String, Object>> mList;
	/**
	 * One entry per row, indexed by position, so it must be at least as long as mList.
	 */
	private int[] mRowTypes;
	private String[] mFrom;
	private int[] mTo;
	private View.OnClickListener mListener;

	public CarRentalAdapter(Context context, ArrayList<HashMap<String, Object>> list,
			int[] rowTypes, String[] from, int[] to, View.OnClickListener listener) {
		this.mContext = context;
		this.mList = list;
		this.mRowTypes = rowTypes;
		this.mFrom = from;
		this.mTo = to;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return mRowTypes[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// All row types share one layout, so a recycled view of any type still has every id.
			// Only the values in the row's map differ.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.main_menu_list_item, parent, false);
		}
		HashMap<String, Object> item = mList.get(position);
		for (int i = 0; i < mFrom.length; i++) {
			bindView(convertView.findViewById(mTo[i]), item.get(mFrom[i]));
		}

		// 只有用户行的在线状态和退出可点击，其他行交给列表的点击事件
		boolean isUserRow = getItemViewType(position) == TYPE_USER;
		setClickable(convertView.findViewById(R.id.list_item_title2), isUserRow);
		setClickable(convertView.findViewById(R.id.list_item_title3), isUserRow);
		return convertView;
	}

	private void bindView(View v, Object value) {
		// A key missing from the row's map also gives null, which hides the view.
		if (value == null) {
			v.setVisibility(View.GONE);
			return;
		}
		v.setVisibility(View.VISIBLE);
		// An ImageView given a value that is not an Integer is cleared rather than hidden.
		if (v instanceof ImageView) {
			if (value instanceof Integer) {
				((ImageView) v).setImageResource((Integer) value);
			} else {
				((ImageView) v).setImageDrawable(null);
			}
		} else if (v instanceof TextView) {
			TextView tv = (TextView) v;
			if (value instanceof Integer) {
				// 图片（如未读消息的红点）显示在文字右边
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, (Integer) value, 0);
			} else {
				// Clears any drawable left by a recycled row before the text is shown.
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tv.setText(String.valueOf(value));
			}
		}
	}

	private void setClickable(View v, boolean clickable) {
		if (clickable) {
			v.setOnClickListener(mListener);
		} else {
			v.setOnClickListener(null);
			// setOnClickListener makes a view clickable, so clickable is reset explicitly when the
			// listener is removed.
			v.setClickable(false);
		}
	}
}
