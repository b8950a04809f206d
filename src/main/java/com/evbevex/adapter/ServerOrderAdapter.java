/*
 * Shows the driver's active orders as list rows and drives each order through arrival, start,
 * pause, continue, finish and cancel. getView picks each row's labels and click handlers from the
 * order's numeric state. A click stores the chosen row in the shared fields index, item and
 * operation, then opens a dialog. Confirming that dialog in onClick sends a NetWorkUtil request
 * that replies to mHandler. mHandler parses the JSON reply, updates and persists the order's
 * state, replaces it in the list and redraws. Finishing or pausing opens a charge dialog whose
 * fields are totalled by the TextWatcher methods and then launches ConfirmOrderActivity through
 * the fragment.
 */
package com.evbevex.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.driver.ConfirmOrderActivity;
import com.evbevex.driver.FragmentServerOrder;
import com.evbevex.driver.R;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.Order;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.MyTimeUtil;
import com.evbevex.util.OrderUtils;
import com.evbevex.view.MyProgressDialog;

import java.util.ArrayList;

/**
 * One adapter instance is the click listener for every dialog button and the text watcher for
 * every charge field, so onClick tells sources apart only by view id.
 */
public class ServerOrderAdapter extends BaseAdapter implements OnClickListener,
		TextWatcher {

	private Context mContext;
	/**
	 * Codes for the pending step; a row click stores one in operation and the reminder's confirm
	 * button dispatches on it.
	 */
	private static final int OPERATION_PAUSE_ORDER = 4;
	private static final int OPERATION_IN_POSITION = 1;
	private static final int OPERATION_START_ORDER = 2;
	private static final int OPERATION_FINISH_ORDER = 3;
	private static final int OPERATION_CONTINUE_ORDER = 5;
	private int operation;

	private ArrayList<Order> mList;
	private FragmentServerOrder fragment;
	/**
	 * Sent to ConfirmOrderActivity as "confirmType": finish clicks set it to the finish type, and
	 * confirming a pause sets it to the stop type.
	 */
	private int confirmType;
	private Dialog dialog;
	private Dialog dialogOrderReminder;
	private MyProgressDialog mProgressDialog;
	/**
	 * Reassigned on every getView call, so it only holds the row most recently bound.
	 */
	private ViewHolder holder = null;
	/**
	 * Row position and order picked by the latest click; every handler reply and dialog button
	 * acts on these, whichever row the reply was sent for.
	 */
	private int index;
	private Order item;
	/**
	 * Set only from the latest road record after a pause succeeds; otherwise it keeps its last
	 * value (0 at first) and is sent as "distance".
	 */
	private int distanceCount;
	/**
	 * Time taken when a finish or pause is confirmed, passed on as "endDate".
	 */
	private String endDate;
	/**
	 * Bound only when initDialog runs with flag true; afterTextChanged reads all three, so they
	 * must come from the same dialog.
	 */
	private EditText etHighwayCharge;
	private EditText etParkCharge;
	private EditText etOtherCharge;
	private TextView totalCharge;
	/**
	 * Sum of the three amounts below, kept up to date by afterTextChanged and zeroed by
	 * _reSetCharge after each launch.
	 */
	private double extraCount;
	private double roadCost;
	private double parkCost;
	private double otherCost;

	public ServerOrderAdapter(final Context context, ArrayList<Order> list,
			FragmentServerOrder f) {
		this.mContext = context;
		this.mList = list;
		this.fragment = f;
		// Field initializers run before the constructor body, so mHandler is already built when it
		// is passed here.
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

	/**
	 * Keeps the given list itself as the backing list; later removals and replacements change the
	 * caller's list too.
	 */
	public void setAdapterList(ArrayList<Order> list) {
		this.mList = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.order_list_server_item, parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs for recycled rows as well, so the holder's view references are looked up again on
		// every bind.
		_initViews(holder, convertView);
		final Order itemInfo = mList.get(position);
		// Both state and lease type are numeric strings; a non-numeric value throws
		// NumberFormatException here and the row fails to bind.
		int status = Integer.parseInt(itemInfo.getOrderState());
		final int rental_type = Integer.parseInt(itemInfo.getLeaseType());
		// A state outside the three handled groups leaves labels, visibility and listeners as the
		// recycled view last had them.
		switch (status) {
		// waiting for the driver to arrive
		case GlobalConsts.TYPE_WAITING_FOR_SERVER:
			holder.tv_rental_status
					.setText(R.string.text_wait_position);
			holder.tv_in_position.setText(R.string.text_in_position);
			holder.ll_start_server.setVisibility(View.GONE);
			holder.tv_cancel_order.setText(R.string.text_cancel_order);
			holder.ll_cancelOrder_inPosition.setVisibility(View.VISIBLE);
			holder.tv_in_position.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recorded before any dialog opens because the confirm handlers in onClick
					// read only these fields, not the click position.
					index = position;
					item = mList.get(position);
					operation = OPERATION_IN_POSITION;
					// When another order is already running, a warning dialog shows instead of the
					// reminder and no request is sent.
					if (item.isAnotherOrderStarted(item)) {
						initDialog(mContext.getResources().getString(
								R.string.text_another_order_started),
								R.layout.dialog_remind_running_order, false);
					} else {
						showReminder(mContext.getResources().getString(
								R.string.text_ready_to_in_position));
					}
				}
			});
			holder.tv_cancel_order.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					index = position;
					item = mList.get(position);
					// The cancel dialog's btnPositive case in onClick sends the cancel request for
					// item; a successful reply removes the order from the list.
					initDialog("取消订单将会扣除您100个积分哦，您确定要取消吗？",
							R.layout.dialog_server_order, false);
				}
			});
			break;
		// driver in position
		case GlobalConsts.TYPE_ALREADY_IN_POSITION:
			holder.ll_cancelOrder_inPosition.setVisibility(View.GONE);
			holder.ll_start_server.setVisibility(View.VISIBLE);
			holder.btn_start_server.setText(R.string.text_start_server);
			holder.tv_rental_status.setText(R.string.text_already_in_position);
			holder.btn_start_server.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					index = position;
					item = mList.get(position);
					operation = OPERATION_START_ORDER;
					showReminder(mContext.getResources().getString(
							R.string.text_ready_to_start));
				}
			});
			break;
		// service started or paused
		case GlobalConsts.TYPE_IN_SERVING:
		case GlobalConsts.TYPE_STOPPED:
			// Airport pick-up and drop-off orders have no pause: the one button goes straight to
			// the charge dialog as a finish.
			if (rental_type == GlobalConsts.TYPE_AIRPORT_PICK || rental_type == GlobalConsts.TYPE_AIRPORT_SEND) {
				holder.ll_cancelOrder_inPosition.setVisibility(View.GONE);
				holder.ll_start_server.setVisibility(View.VISIBLE);
				holder.btn_start_server.setText(R.string.text_end_server);
				holder.btn_start_server.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						item = mList.get(position);
						confirmType = ConfirmOrderActivity.TYPE_CONFIRM_FINISH;
						// The finish time is taken at the click, before any charges are entered.
						endDate = MyTimeUtil.getCurrentTimeStr();
						initDialog(mContext.getResources().getString(
								R.string.text_order_finished),
								R.layout.dialog_server_order_finished, true);
					}
				});
			} else {
				holder.ll_start_server.setVisibility(View.GONE);
				holder.ll_cancelOrder_inPosition.setVisibility(View.VISIBLE);
				// tv_cancel_order works as a pause/continue toggle in this state, and
				// tv_in_position becomes the finish button.
				if (status == GlobalConsts.TYPE_STOPPED) {
					holder.tv_cancel_order
							.setText(R.string.text_continue_server);
				} else {
					holder.tv_cancel_order.setText(R.string.text_stop_server);
				}
				holder.tv_in_position.setText(R.string.text_end_server);
				holder.tv_cancel_order.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						index = position;
						item = mList.get(position);
						// Reads the state from the list at click time, so a pause or continue
						// applied by mHandler since the row was bound is respected.
						if (Integer.parseInt(item.getOrderState()) == GlobalConsts.TYPE_STOPPED) {
							if (item.isAnotherOrderStarted(item)) {
								initDialog(mContext.getResources().getString(
										R.string.text_another_order_started),
										R.layout.dialog_remind_running_order, false);
							} else {
								operation = OPERATION_CONTINUE_ORDER;
								showReminder(mContext.getResources().getString(
										R.string.text_ready_to_continue_order));
							}
						} else {
							operation = OPERATION_PAUSE_ORDER;
							showReminder(mContext.getResources().getString(
									R.string.text_ready_to_pause_order));
						}
					}
				});
				holder.tv_in_position.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						item = mList.get(position);
						index = position;
						// The reminder confirm for OPERATION_FINISH_ORDER sends no request; it
						// opens the charge dialog, which then uses this confirmType.
						confirmType = ConfirmOrderActivity.TYPE_CONFIRM_FINISH;
						operation = OPERATION_FINISH_ORDER;
						showReminder(mContext.getResources().getString(
								R.string.text_ready_to_finish_order));
					}
				});
			}
			holder.tv_rental_status.setText(OrderUtils
					.getRentalStateStr(status));
			break;
		default:
			break;
		}
		String beginDate = itemInfo.getBeginDate();
		// Cuts the text at its last colon, e.g. "08:05:30" shows as "08:05"; text with no colon
		// makes substring(0, -1) throw.
		holder.tv_rental_time.setText(beginDate.substring(0,
				beginDate.lastIndexOf(":")));
		holder.tv_rental_type.setText(OrderUtils.getRentalTypeStr(Integer
				.parseInt(itemInfo.getLeaseType())));
		holder.tv_from_where.setText(itemInfo.getBeginLocation());
		holder.tv_to_where.setText(itemInfo.getEndLocation());
		return convertView;
	}

	/**
	 * Caches the row's child views; it is stored as the view's tag so recycled rows can reach it.
	 */
	class ViewHolder {
		LinearLayout ll_cancelOrder_inPosition;
		LinearLayout ll_start_server;
		TextView tv_rental_type;
		TextView tv_rental_status;
		TextView tv_rental_time;
		TextView tv_from_where;
		TextView tv_to_where;
		TextView tv_cancel_order;
		TextView tv_in_position;
		Button btn_start_server;

		/**
		 * Makes the adapter the click listener for v and sets the shared item to info.
		 */
		public void setData(View v, Order info) {
			v.setOnClickListener(ServerOrderAdapter.this);
			item = info;
		}
	}

	private void _initViews(ViewHolder holder, View v) {
		holder.ll_cancelOrder_inPosition = (LinearLayout) v
				.findViewById(R.id.ll_cancelOrder_inPosition);
		holder.ll_start_server = (LinearLayout) v
				.findViewById(R.id.ll_start_server);
		holder.btn_start_server = (Button) v.findViewById(R.id.btn_start_server);
		holder.tv_cancel_order = (TextView) v
				.findViewById(R.id.tv_cancel_order);
		holder.tv_in_position = (TextView) v.findViewById(R.id.tv_in_position);
		holder.tv_rental_status = (TextView) v
				.findViewById(R.id.tv_rental_status);
		holder.tv_rental_time = (TextView) v.findViewById(R.id.tv_rental_time);
		holder.tv_rental_type = (TextView) v.findViewById(R.id.tv_rental_type);
		holder.tv_from_where = (TextView) v.findViewById(R.id.tv_from_where);
		holder.tv_to_where = (TextView) v.findViewById(R.id.tv_to_where);
	}

	/**
	 * The adapter is passed as the listener; onClick's button_positive and button_negative cases
	 * close this dialog, and touching outside does not.
	 */
	private void showReminder(String s) {
		dialogOrderReminder = DialogUtil.showOrderReminder(mContext, s, this);
		dialogOrderReminder.setCanceledOnTouchOutside(false);
	}

	private void showToast(int s) {
		Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Receives every request's reply. Each command first checks arg1 for network success, then
	 * reads the JSON "result" code and acts on the shared item.
	 */
	public MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			// Responses arriving after the handler is marked exited are dropped. Any handled
			// message but the timeout first closes the progress spinner.
			if (!mHandler.getExit()) {
				if (msg.what != GlobalConsts.DIALOG_TIMEOUT && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				switch (msg.what) {
				// 司机取消订单
				case NetWorkUtil.CMD_DRIVER_CANCEL_ORDER:
					// Returning here also skips the outer switch, so a failed request shows only
					// the network toast.
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
						return;
					}
					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						// A reply without "result" takes SYSTEM_RESPONSE_ERROR as its default and
						// shows the generic response-error toast.
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
							showToast(R.string.msg_system_response_error);
							break;
						case NetWorkUtil.SYSTEM_ERROR:
							showMsg(json.getString("msg"));
							break;
						// Result 0 is handled like SYSTEM_ERROR, showing the server's own "msg"
						// text.
						case 0:
							showMsg(json.getString("msg"));
							break;
						case NetWorkUtil.RESULT_OK:
							// Removes by object equality (List.remove(Object)), not by index, so
							// the row goes away even if positions shifted.
							mList.remove(item);
							notifyDataSetChanged();
							showToast(R.string.msg_success);
							break;
						default:
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				// service started
				case NetWorkUtil.CMD_DRIVER_STARTSERVER:
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
						return;
					}
					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
							showToast(R.string.msg_system_response_error);
							break;
						case NetWorkUtil.SYSTEM_ERROR:
							showMsg(json.getString("msg"));
							break;
						case NetWorkUtil.RESULT_OK:
							// Updates the in-memory state, persists it by order code, then redraws
							// before distance counting starts for this order.
							item.setOrderState(String.valueOf(GlobalConsts.TYPE_IN_SERVING));
							item.setServerOrderState(item.getOrderCode(),
									GlobalConsts.TYPE_IN_SERVING);
							updateUI(item);
							initDialog(mContext.getResources().getString(
									R.string.start_count_server_distance),
									R.layout.dialog_remind, false);
							CarRentalDriverApplication.startCountDistance(mContext,
									item.getOrderCode());
							break;
						default:
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				// driver in position
				case NetWorkUtil.CMD_DRIVER_IN_PLACE:
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
						return;
					}
					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
							showToast(R.string.msg_system_response_error);
							break;
						case NetWorkUtil.RESULT_OK:
							initDialog(mContext.getResources().getString(
									R.string.send_status_success),
									R.layout.dialog_remind, false);
							// Same update order as a start: local state, persisted state, then the
							// list row.
							item.setOrderState(String.valueOf(GlobalConsts.TYPE_ALREADY_IN_POSITION));
							item.setServerOrderState(item.getOrderCode(),
									GlobalConsts.TYPE_ALREADY_IN_POSITION);
							updateUI(item);
							break;
						default:
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				// request timed out
				case GlobalConsts.DIALOG_TIMEOUT:

					// The toast appears only if the spinner is still up, so a timeout that comes
					// after a reply has closed it stays silent.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						showToast(R.string.msg_network_timeout);
					}
					break;
				// order paused
				case NetWorkUtil.CMD_PAUSE_ORDER:
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
						return;
					}
					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_ERROR:
							showToast(R.string.msg_system_error);
							break;
						case NetWorkUtil.RESULT_OK:
							// The pause time is stored on the order before its state becomes
							// stopped.
							item.setPauseDate(MyTimeUtil.getCurrentTimeStr());
							item.setOrderState(String.valueOf(GlobalConsts.TYPE_STOPPED));
							item.setServerOrderState(item.getOrderCode(),
									GlobalConsts.TYPE_STOPPED);
							ContentValues cv = CarRentalDriverApplication.mDbHelper
									.getLatestRoadRecord(item.getOrderCode());
							// With no road record, distanceCount keeps its previous value.
							if (cv != null) {
								distanceCount = cv.getAsInteger("distance");
							}
							updateUI(item);
							// Opens the charge dialog; confirmType was already set to the stop
							// type when the pause was confirmed.
							initDialog(mContext.getResources().getString(
									R.string.text_order_stopped),
									R.layout.dialog_server_order_finished, true);
							CarRentalDriverApplication.stopCountDistance(item
									.getOrderCode());
							break;
						// Unlike cancel, start and arrival, any other result, including a missing
						// one, shows the generic error toast here.
						default:
							showToast(R.string.msg_system_response_error);
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				// order continued
				case NetWorkUtil.CMD_CONTINUE_ORDER:
					if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
						showToast(R.string.msg_network_error);
						return;
					}
					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.SYSTEM_ERROR:
							showToast(R.string.msg_system_error);
							break;
						case NetWorkUtil.RESULT_OK:
							item.setOrderState(String.valueOf(GlobalConsts.TYPE_IN_SERVING));
							// The continue time is stored and the order goes back to serving, then
							// distance counting resumes.
							item.setContinueDate(MyTimeUtil.getCurrentTimeStr());
							item.setServerOrderState(item.getOrderCode(),
									GlobalConsts.TYPE_IN_SERVING);
							updateUI(item);
							showToast(R.string.msg_success);
							CarRentalDriverApplication.startCountDistance(mContext,
									item.getOrderCode());
							break;
						default:
							showToast(R.string.msg_system_response_error);
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private void showMsg(String s) {
		Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Wires whichever of the five common buttons the layout contains. flag true requires the
	 * charge buttons and fields to exist, or findViewById returns null and this throws. Each call
	 * replaces the reference in dialog, so onClick can only dismiss the newest one.
	 */
	private void initDialog(String text, int layout, boolean flag) {
		LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(
				mContext).inflate(layout, null);
		// A null text skips the label lookup, so layouts without tv_dialog_text need null.
		if (text != null) {
			TextView tv = (TextView) dialogLayout
					.findViewById(R.id.tv_dialog_text);
			tv.setText(text);
		}
		Button btn = (Button) dialogLayout.findViewById(R.id.btn_positive);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (Button) dialogLayout.findViewById(R.id.btn_negative);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (Button) dialogLayout.findViewById(R.id.btnNegative);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (Button) dialogLayout.findViewById(R.id.btnPositive);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (Button) dialogLayout.findViewById(R.id.btnReminder);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		if (flag) {
			btn = (Button) dialogLayout.findViewById(R.id.btn_no_extra_charge);
			btn.setOnClickListener(this);
			btn = (Button) dialogLayout.findViewById(R.id.btn_confirm);
			btn.setOnClickListener(this);
			etHighwayCharge = (EditText) dialogLayout
					.findViewById(R.id.et_high_way_charge);
			etHighwayCharge.addTextChangedListener(this);
			etParkCharge = (EditText) dialogLayout
					.findViewById(R.id.et_park_charge);
			etParkCharge.addTextChangedListener(this);
			etOtherCharge = (EditText) dialogLayout
					.findViewById(R.id.et_other_charge);
			etOtherCharge.addTextChangedListener(this);
			totalCharge = (TextView) dialogLayout
					.findViewById(R.id.tv_total_extra_charge);
		}
		// The content is set after show(); clearing FLAG_ALT_FOCUSABLE_IM lets the EditTexts in
		// this custom view open the soft keyboard.
		dialog = new AlertDialog.Builder(mContext).create();
		dialog.show();
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setContentView(dialogLayout);
	}

	/**
	 * Replaces the entry at index by position. It needs index to still point at info's row; e.g.
	 * index 2 removes element 2 and inserts info back at 2.
	 */
	private void updateUI(Order info) {
		mList.remove(index);
		mList.add(index, info);
		this.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPositive:
			// btnPositive confirms cancelling: the request sends item's code with a fixed reason
			// string.
			dialog.dismiss();
			mProgressDialog.show();
			new NetWorkUtil(mHandler).driverCancelOrder(
					item.getOrderCode(), "无");
			break;
		case R.id.btnReminder:
			dialog.dismiss();
			break;
		case R.id.btnNegative:
			dialog.dismiss();
			break;
		case R.id.btn_negative:
			dialog.dismiss();
			break;
		case R.id.button_positive:
			// The reminder's confirm button; each request case shows the spinner first, and
			// mHandler closes it when the reply arrives.
			dialogOrderReminder.dismiss();
			switch (operation) {
			case OPERATION_IN_POSITION:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverInPlace(item.getOrderCode());
				break;
			case OPERATION_START_ORDER:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverStartServer(item.getOrderCode());
				break;
			// Finishing sends no request here; the request is left to ConfirmOrderActivity, which
			// gets the charges and endDate.
			case OPERATION_FINISH_ORDER:
				endDate = MyTimeUtil.getCurrentTimeStr();
				initDialog(mContext.getResources().getString(
						R.string.text_order_finished),
						R.layout.dialog_server_order_finished, true);
				break;
			case OPERATION_PAUSE_ORDER:
				endDate = MyTimeUtil.getCurrentTimeStr();
				mProgressDialog.show();
				// Set before the request so that the charge dialog opened on a successful pause
				// launches a stop confirmation.
				confirmType = ConfirmOrderActivity.TYPE_CONFIRM_STOP;
				new NetWorkUtil(mHandler).driverPauseOrder(item.getOrderCode());
				break;
			case OPERATION_CONTINUE_ORDER:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverContinueOrder(item
						.getOrderCode());
				break;
			}
			break;
		case R.id.button_negative:
			dialogOrderReminder.dismiss();
			break;
		// Sends the typed amounts; bridgeCost is always an empty string and extraCharge is the sum
		// of the other three.
		case R.id.btn_confirm:
			dialog.dismiss();
			Intent intent = new Intent(mContext, ConfirmOrderActivity.class);
			intent.putExtra("orderInfo", item);
			intent.putExtra("confirmType", confirmType);
			intent.putExtra("distance", distanceCount);
			// The fields take whole yuan (digits only), so the int casts keep every amount.
			intent.putExtra("extraCharge", (int) extraCount);
			intent.putExtra("parkCost", (int) parkCost);
			intent.putExtra("roadCost", (int) roadCost);
			intent.putExtra("bridgeCost", "");
			intent.putExtra("otherCost", (int) otherCost);
			intent.putExtra("endDate", endDate);
			// Request code 1 sends the result to the fragment, not to this adapter.
			fragment.startActivityForResult(intent, 1);
			// Zeroes the stored amounts so the next charge dialog starts from 0; each dialog is
			// inflated anew, so its fields start empty too.
			_reSetCharge();
			break;
		case R.id.btn_no_extra_charge:
			dialog.dismiss();
			Intent intentNo = new Intent(mContext, ConfirmOrderActivity.class);
			intentNo.putExtra("orderInfo", item);
			intentNo.putExtra("confirmType", confirmType);
			intentNo.putExtra("distance", distanceCount);
			// Sends zeros whatever was typed into the fields, then clears the stored amounts like
			// btn_confirm does.
			intentNo.putExtra("extraCharge", 0);
			intentNo.putExtra("parkCost", 0);
			intentNo.putExtra("roadCost", 0);
			intentNo.putExtra("bridgeCost", "");
			intentNo.putExtra("otherCost", 0);
			intentNo.putExtra("endDate", endDate);
			fragment.startActivityForResult(intentNo, 1);
			_reSetCharge();
			break;
		}
	}

	private void _reSetCharge() {
		roadCost = 0;
		parkCost = 0;
		otherCost = 0;
		extraCount = 0;
	}

	/**
	 * Left empty; only afterTextChanged is needed to keep the total current.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Any of the three fields triggers a full recompute. An empty field counts as 0; the fields take
	 * digits only. Example: 15, empty and 5 show "￥20.0".
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Each field is read afresh, so the stored amounts always match the current field text;
		// text that is not a number, such as ".", makes parseDouble throw.
		roadCost = "".equals(etHighwayCharge.getText().toString()) ? 0
				: Double.parseDouble(etHighwayCharge.getText().toString());
		parkCost = "".equals(etParkCharge.getText().toString()) ? 0 : Double
				.parseDouble(etParkCharge.getText().toString());
		otherCost = "".equals(etOtherCharge.getText().toString()) ? 0 : Double
				.parseDouble(etOtherCharge.getText().toString());
		// The order of the sum does not matter; btn_confirm later casts the stored double to int.
		extraCount = roadCost + otherCost + parkCost;
		totalCharge.setText("￥" + extraCount);
	}

}
