/*
 * Shows incoming orders with a per-row countdown and accept and refuse buttons, and sends the
 * network reply for whichever button is pressed. getView reads the remaining seconds from
 * mDbHelper each time a row is drawn. While any visible row still has time, it schedules a
 * one-second redraw through startTick, so the countdown is just repeated getView calls. A click
 * stores the order and the choice in mCurrentOrder and isAccepted, shows the progress dialog and
 * sends the request. mHandler receives the reply, updates the database and the order state, and
 * reports removal or acceptance to the DataSetResultListener as Messages.
 */
package com.evbevex.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.R;
import com.evbevex.framework.DataSetResultListener;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.Order;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.OrderUtils;
import com.evbevex.view.MyProgressDialog;

import java.util.ArrayList;

/**
 * 新订单列表：每行显示用车类型、用车时间、起止地点和180秒内剩余的秒数，可抢单或拒单。
 * 超过180秒的订单按钮不可用，显示为已超时。
 */
public class NewOrderAdapter extends BaseAdapter {
	/**
	 * Flag values passed to Order.responseOrder for accept (1) and refuse (2).
	 */
	private static final int FLAG_ACCEPT = 1;
	private static final int FLAG_REFUSE = 2;
	private static final int TICK_TIME = 1000;// 倒计时刷新间隔

	private Context mContext;
	private ArrayList<Order> mList;
	private DataSetResultListener mListener;
	private MyProgressDialog mProgressDialog;
	// 正在回复的订单及是否为抢单；进度框显示期间只会有一个请求
	private Order mCurrentOrder;
	private boolean isAccepted;
	/**
	 * True while one delayed refresh is pending. getView runs for every visible row, and this flag
	 * keeps it from posting more than one refresh at a time.
	 */
	private boolean isTicking;

	public NewOrderAdapter(Context context, ArrayList<Order> list,
			DataSetResultListener listener) {
		this.mContext = context;
		this.mList = list;
		this.mListener = listener;
		// mHandler is assigned by its field initializer, which runs before this constructor body,
		// so it is already set when the dialog is built.
		this.mProgressDialog = new MyProgressDialog(context, mHandler);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.order_list_new_item, parent, false);
			holder = new ViewHolder();
			holder.tv_rental_type = (TextView) convertView.findViewById(R.id.tv_rental_type);
			holder.tv_rental_time = (TextView) convertView.findViewById(R.id.tv_rental_time);
			holder.tv_from_where = (TextView) convertView.findViewById(R.id.tv_from_where);
			holder.tv_to_where = (TextView) convertView.findViewById(R.id.tv_to_where);
			holder.tv_remain_time = (TextView) convertView.findViewById(R.id.tv_remain_time);
			holder.btn_accept_order = (Button) convertView.findViewById(R.id.btn_accept_order);
			holder.btn_refuse_order = (Button) convertView.findViewById(R.id.btn_refuse_order);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Order item = mList.get(position);
		holder.tv_rental_type.setText(OrderUtils.getRentalTypeStr(Integer
				.parseInt(item.getLeaseType())));
		// "yyyy-MM-dd HH:mm:ss" 只显示到分钟
		String beginDate = item.getBeginDate();
		if (beginDate != null && beginDate.lastIndexOf(":") > 0) {
			beginDate = beginDate.substring(0, beginDate.lastIndexOf(":"));
		}
		holder.tv_rental_time.setText(beginDate);
		holder.tv_from_where.setText(item.getBeginLocation());
		holder.tv_to_where.setText(item.getEndLocation());

		long remainTime = CarRentalDriverApplication.mDbHelper
				.getRemainSecondsOfNewOrder(item.getOrderCode());
		// A row with 0 or fewer seconds does not restart the tick. A recycled view shown for a
		// live order gets its buttons enabled again here.
		if (remainTime > 0) {
			holder.tv_remain_time.setText(mContext.getString(
					R.string.text_new_order_remain_time, remainTime));
			holder.btn_accept_order.setEnabled(true);
			holder.btn_refuse_order.setEnabled(true);
			startTick();
		} else {
			// 超时的订单不能再回复
			holder.tv_remain_time.setText(R.string.text_time_out);
			holder.btn_accept_order.setEnabled(false);
			holder.btn_refuse_order.setEnabled(false);
		}

		// Listeners are reset on every bind because the view may be recycled from another order.
		// Each anonymous class captures this row's item.
		holder.btn_accept_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				responseOrder(item, true);
			}
		});
		holder.btn_refuse_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				responseOrder(item, false);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tv_rental_type;
		TextView tv_rental_time;
		TextView tv_from_where;
		TextView tv_to_where;
		TextView tv_remain_time;
		Button btn_accept_order;
		Button btn_refuse_order;
	}

	/**
	 * 每秒刷新一次列表。只有显示中的行还有剩余时间时，getView 才会再次启动，
	 * 所以全部超时或列表不再显示后自动停止。
	 */
	private void startTick() {
		if (isTicking) {
			return;
		}
		isTicking = true;
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The flag is cleared before the redraw so that getView can post the next tick
				// during it. Once getExit() is true, the chain stops.
				isTicking = false;
				if (!mHandler.getExit()) {
					notifyDataSetChanged();
				}
			}
		}, TICK_TIME);
	}

	private void responseOrder(Order order, boolean accept) {
		// 点击时再检查一次，超时则只刷新显示
		if (CarRentalDriverApplication.mDbHelper.getRemainSecondsOfNewOrder(order
				.getOrderCode()) <= 0) {
			notifyDataSetChanged();
			return;
		}
		// Only one reply is tracked. These fields are overwritten on each click, and the handler
		// applies the result to whatever mCurrentOrder holds when the reply arrives.
		mCurrentOrder = order;
		isAccepted = accept;
		mProgressDialog.show();
		order.responseOrder(mHandler, order.getOrderCode(), accept ? FLAG_ACCEPT
				: FLAG_REFUSE);
	}

	private MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getExit()) {
				return;
			}
			// Every message dismisses the dialog. isWaiting records whether it was showing, so a
			// DIALOG_TIMEOUT that arrives after the reply produces no toast.
			boolean isWaiting = mProgressDialog != null && mProgressDialog.isShowing();
			if (isWaiting) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			// 抢单或拒单的回复
			case NetWorkUtil.CMD_DRIVER_RESPONSE_ORDER:
				// A network failure only shows a toast. No removal is reported, so the order stays
				// in the list and can be tried again while time remains.
				if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
					return;
				}
				try {
					JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
					// A missing result field reads as SYSTEM_RESPONSE_ERROR. Codes that are not
					// listed reach default and change nothing.
					switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
					case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
						showToast(R.string.msg_system_response_error);
						break;
					// 登录超时，由 MainActivity 提示重新登录
					case NetWorkUtil.SESSION_TIMEOUT:
						mContext.sendBroadcast(new Intent(GlobalConsts.ACTION_SESSION_TIMEOUT));
						break;
					case NetWorkUtil.SYSTEM_ERROR:
						showToast(R.string.msg_system_error);
						break;
					// 订单已不能回复：置为无效并移除
					case -1:
					case 0:
						CarRentalDriverApplication.mDbHelper.setNewOrderInvalid(mCurrentOrder
								.getOrderCode());
						mCurrentOrder.setOrderState(String.valueOf(GlobalConsts.TYPE_CANCELED));
						// The server's msg text is shown as it is. It is an empty string when
						// absent.
						showMsg(json.getString("msg"));
						setMsg(GlobalConsts.MSG_SET_NEWORDER_REMOVED, 0, mCurrentOrder);
						break;
					case NetWorkUtil.RESULT_OK:
						// 抢单和拒单都把新订单置为无效，只有抢到的订单存为状态2的服务订单
						CarRentalDriverApplication.mDbHelper.setNewOrderInvalid(mCurrentOrder
								.getOrderCode());
						showToast(R.string.msg_success);
						if (isAccepted) {
							mCurrentOrder.setOrderState(String.valueOf(GlobalConsts.TYPE_WAITING_FOR_SERVER));
							CarRentalDriverApplication.mDbHelper.insertServerOrder(
									mCurrentOrder.getOrderCode(), GlobalConsts.TYPE_WAITING_FOR_SERVER);
							// The listener receives the removal message before the accept message,
							// both carrying the same order, which is now in state
							// TYPE_WAITING_FOR_SERVER.
							setMsg(GlobalConsts.MSG_SET_NEWORDER_REMOVED, 0, mCurrentOrder);
							// 转到服务中订单
							setMsg(GlobalConsts.MSG_SET_RESPONSE_ORDER_RESULT_ACCEPT, 0, mCurrentOrder);
						} else {
							mCurrentOrder.setOrderState(String.valueOf(GlobalConsts.TYPE_CANCELED));
							setMsg(GlobalConsts.MSG_SET_NEWORDER_REMOVED, 0, mCurrentOrder);
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// A reply that is not valid JSON is only logged. The dialog has already been
					// dismissed above.
					e.printStackTrace();
				}
				break;
			// 请求超时
			case GlobalConsts.DIALOG_TIMEOUT:
				if (isWaiting) {
					showToast(R.string.msg_network_timeout);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Takes a pooled Message and passes it straight to the listener instead of sending it through
	 * a Handler, so it is handled synchronously on the current thread.
	 */
	private void setMsg(int what, int arg1, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		mListener.handleMsg(msg);
	}

	private void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	private void showMsg(String s) {
		Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
	}
}
