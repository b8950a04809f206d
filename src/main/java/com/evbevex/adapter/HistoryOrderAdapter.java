/*
 * Binds a list of finished or cancelled Order objects to rows of order_list_history_item, and
 * reuses inflated rows through a ViewHolder kept in each row's tag. The list reference is held,
 * not copied, so callers replace it through setList, which also triggers a redraw. Each row shows
 * the lease type text from OrderUtils, a timestamp cut to minutes, the two locations and a state
 * label. The completed and cancelled labels come from local strings, and every other state falls
 * back to OrderUtils.
 */
package com.evbevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbevex.driver.R;
import com.evbevex.model.Order;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.OrderUtils;

import java.util.ArrayList;

/**
 * 历史订单列表：已完成和已取消的订单，显示用车类型、完成（或取消）时间、起止地点和状态。
 */
public class HistoryOrderAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Order> mList;

	public HistoryOrderAdapter(Context context, ArrayList<Order> list) {
		this.mContext = context;
		this.mList = list;
	}

	/**
	 * Swaps the backing list and redraws. The list must not be null, because getCount calls size()
	 * on it.
	 */
	public void setList(ArrayList<Order> list) {
		this.mList = list;
		this.notifyDataSetChanged();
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
		// The position serves as the id, so ids are not stable across setList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.order_list_history_item, parent, false);
			holder = new ViewHolder();
			holder.tv_rental_type = (TextView) convertView.findViewById(R.id.tv_rental_type);
			holder.tv_rental_time = (TextView) convertView.findViewById(R.id.tv_rental_time);
			holder.tv_rental_status = (TextView) convertView.findViewById(R.id.tv_rental_status);
			holder.tv_from_where = (TextView) convertView.findViewById(R.id.tv_from_where);
			holder.tv_to_where = (TextView) convertView.findViewById(R.id.tv_to_where);
			// Storing the holder in the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Order item = mList.get(position);
		// Lease type and order state are strings parsed with Integer.parseInt, so a non-numeric
		// value throws NumberFormatException out of getView.
		holder.tv_rental_type.setText(OrderUtils.getRentalTypeStr(Integer
				.parseInt(item.getLeaseType())));

		// 有完成时间用完成时间，否则用取消时间，只显示到分钟
		String date = item.getCompelteDate();
		if (date == null || "".equals(date)) {
			date = item.getCancelDate();
		}
		// Cuts at the last colon, so "14:05:33" becomes "14:05". When neither date is set, date
		// stays null or empty and is shown as it is.
		if (date != null && date.lastIndexOf(":") > 0) {
			date = date.substring(0, date.lastIndexOf(":"));
		}
		holder.tv_rental_time.setText(date);
		holder.tv_from_where.setText(item.getBeginLocation());
		holder.tv_to_where.setText(item.getEndLocation());
		holder.tv_rental_status.setText(getStateStr(Integer.parseInt(item.getOrderState())));
		return convertView;
	}

	/** OrderUtils 只有服务中各状态的文字，已完成和已取消在这里补上 */
	private String getStateStr(int state) {
		switch (state) {
		case GlobalConsts.TYPE_END_SERVER:
			return mContext.getString(R.string.text_order_state_completed);
		case GlobalConsts.TYPE_CANCELED:
			return mContext.getString(R.string.text_order_state_canceled);
		default:
			return OrderUtils.getRentalStateStr(state);
		}
	}

	class ViewHolder {
		TextView tv_rental_type;
		TextView tv_rental_time;
		TextView tv_rental_status;
		TextView tv_from_where;
		TextView tv_to_where;
	}
}
