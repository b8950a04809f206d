/*
 * Shows the driver's server orders in a pull-to-refresh list that loads ten orders at a time.
 * Requests go out through NetWorkUtil with mHandler as the callback. The handler parses the JSON
 * reply, either replaces or extends mList according to resetList, sorts the list by date and hands
 * it to setList. setList records each order's state in the database helper and refreshes the
 * adapter and list footer. Broadcasts, detail-screen results and messages from the host activity
 * patch single entries in the same list. onDestroy sets the exit flag on the handlers, so replies
 * that arrive later are ignored.
 */
package com.evbevex.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.adapter.ServerOrderAdapter;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.DataSetResultListener;
import com.evbevex.framework.MyHandler;
import com.evbevex.framework.onLoadMoreFinished;
import com.evbevex.framework.onRefreshFinished;
import com.evbevex.model.Order;
import com.evbevex.net.NetUtil;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.OrderUtils;
import com.evbevex.view.MyProgressDialog;
import com.evbevex.view.PullToRefreshLayout;
import com.evbevex.view.PullableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentServerOrder extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		PullToRefreshLayout.OnRefreshListener, DataSetResultListener {

	/**
	 * Orders on screen; onCreate hands this same list to the adapter, and the rest of the class
	 * edits it in place before notifying the adapter.
	 */
	private ArrayList<Order> mList;
	private PullableListView mListView;
	private TextView mTextView;
	private Dialog dialog;
	private ServerOrderReceiver mReceiver;
	/**
	 * Server offset of the last requested page. It steps by 10 for each load-more and goes back to
	 * 0 on refresh or on a new view.
	 */
	private int loadMoreIndex;
	/**
	 * When true, the next page reply clears mList before adding orders. When false, the reply is
	 * appended.
	 */
	private boolean resetList;
	private MyProgressDialog mProgressDialog;
	private DataSetResultListener mResultSet;
	private ServerOrderAdapter mAdapter;
	/**
	 * Message code posted 30 seconds after a pull. A successful page reply removes it; otherwise
	 * it ends any pending pull as timed out.
	 */
	private final int REFRESH_TIMEOUT = 1001;
	/**
	 * Each listener is set while a pull is in progress and cleared once it reports, so it reports
	 * at most once.
	 */
	private onRefreshFinished mRefreshListener;
	private onLoadMoreFinished mLoadMoreListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity, or the cast throws ClassCastException. Its handleMsg
		// receives messages from setMsg.
		mResultSet = (MainActivity) activity;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored under the same key in onCreate.
		outState.putSerializable("serverOrderList", mList);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mReceiver = new ServerOrderReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evbevex.driver.ACTION_ORDER_COMMITED");
		filter.addAction("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED");
		// Registered here and unregistered in onDestroy, so both actions update the list for the
		// fragment's whole life.
		getActivity().registerReceiver(mReceiver, filter);
		mProgressDialog = new MyProgressDialog(getActivity(), mHandler);

		if (savedInstanceState != null) {
			mList = (ArrayList<Order>) savedInstanceState
					.getSerializable("serverOrderList");
			// A restored list is kept for display only. The first reply replaces it.
			resetList = true;
		}

		if (mList == null) {
			mList = new ArrayList<Order>();
		}

		mAdapter = new ServerOrderAdapter(getActivity(), mList, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;

		if (v == null) {
			v = inflater.inflate(R.layout.fragment_server_order, null);
			PullToRefreshLayout refreshView = ((PullToRefreshLayout) v
					.findViewById(R.id.refresh_view));
			refreshView.setOnRefreshListener(this);
			mListView = (PullableListView) v.findViewById(R.id.content_view);
			mTextView = (TextView) v.findViewById(R.id.tv_text);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}

		updateNote();
		// Each new view reloads the first page, which replaces a list kept from an earlier view.
		resetList = true;
		loadMoreIndex = 0;
		getOrdersFromServer(loadMoreIndex);
		return v;
	}

	/**
	 * Besides showing the list, this stores every order code with its parsed state in the database
	 * helper. A non-numeric state throws NumberFormatException.
	 */
	public void setList(ArrayList<Order> list, int totalCount) {
		this.mList = list;
		for (Order order : list) {
			int orderState = Integer.parseInt(order.getOrderState());
			CarRentalDriverApplication.mDbHelper.insertServerOrder(
					order.getOrderCode(), orderState);

		}

		// mAdapter and mListView are null-checked because this method is public and can be called
		// outside the view lifecycle.
		if (mAdapter != null) {
			updateNote();
			mAdapter.setAdapterList(list);
		}

		// A totalCount of 0 leaves the footer unchanged, which handleMsg relies on. With 20 of 20
		// loaded the type becomes 2; with 10 of 25, or with the reply's default of -1, it becomes
		// 1.
		if (totalCount != 0) {
			if (mList.size() != 0 && mList.size() == totalCount
					&& mListView != null)
				mListView.setRefreshType(2);
			else if (mList.size() != 0 && mListView != null)
				mListView.setRefreshType(1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
		// The order is passed as a Serializable extra. Request code 1 brings the result back to
		// onActivityResult.
		intent.putExtra("data", mList.get(position));
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 10 carrying an orderInfo extra is handled. Any other result just goes
		// to super.
		if (resultCode == 10 && data != null
				&& data.getSerializableExtra("orderInfo") != null) {
			Order order = (Order) data.getExtras().getSerializable("orderInfo");
			Order localOrder = null;
			int index = 0;
			// The scan does not stop at the first match, so when order codes repeat the last match
			// is used.
			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).getOrderCode().equals(order.getOrderCode())) {
					localOrder = mList.get(i);
					index = i;

				}
			}

			if (localOrder != null) {
				int localOrderState = Integer.parseInt(localOrder.getOrderState());
				int serverOrderState = Integer.parseInt(order.getOrderState());

				// An unchanged state needs no redraw, so the method returns at once.
				if (localOrderState == serverOrderState)
					return;

				// An ended or cancelled order leaves this list. Any other new state replaces the
				// entry at its old index, which keeps its position.
				if ((serverOrderState == GlobalConsts.TYPE_END_SERVER || serverOrderState == GlobalConsts.TYPE_CANCELED)) {
					mList.remove(localOrder);
					mAdapter.notifyDataSetChanged();
				}

				if ((serverOrderState != localOrderState && serverOrderState != GlobalConsts.TYPE_END_SERVER && serverOrderState != GlobalConsts.TYPE_CANCELED)) {
					mList.remove(index);
					mList.add(index, order);
					mAdapter.notifyDataSetChanged();
				}

				updateNote();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent intent = new Intent(getActivity(), ConfirmOrderActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_no_extra_charge:
			Intent intent1 = new Intent(getActivity(),
					ConfirmOrderActivity.class);
			startActivityForResult(intent1, 1);
			break;
		case R.id.btn_positive:
			dialog.dismiss();
			break;
		case R.id.btn_negative:
			dialog.dismiss();
			break;
		default:
			break;
		}

	}

	private void showToast(int resID) {
		Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces every entry whose order code matches info, keeping its position.
	 */
	private void upateList(Order info) {
		for (int i = 0; i < mList.size(); i++) {
			if (info.getOrderCode().equals(mList.get(i).getOrderCode())) {
				mList.remove(i);
				mList.add(i, info);
				updateNote();
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * The empty-list note shows only while mList has no orders.
	 */
	private void updateNote() {
		if (mList.size() == 0) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * The progress dialog is created lazily, and show is skipped while it is already visible.
	 */
	private void showDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new MyProgressDialog(getActivity(), mHandler);
			mProgressDialog.show();
		} else if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	@Override
	public void onDestroy() {
		// Both handlers check this flag, so network replies that arrive after destroy do not touch
		// views.
		mAdapter.mHandler.setExit(true);
		mHandler.setExit(true);
		getActivity().unregisterReceiver(mReceiver);
		dismissDialog();
		super.onDestroy();
	}

	private void setMsg(int what, int arg1, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		mResultSet.handleMsg(msg);
	}

	private MyHandler mHandler = new MyHandler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Drop everything once onDestroy has set the exit flag.
			if (getExit())
				return;
			dismissDialog();
			switch (msg.what) {
			case NetWorkUtil.CMD_GET_ORDER_PAGE:// order list from server
				dismissDialog();
				if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
					try {
						JsonUtil json = new JsonUtil(
								String.valueOf(msg.obj));

						// A reply with no result field is treated as SYSTEM_RESPONSE_ERROR. Error
						// results do not remove REFRESH_TIMEOUT, so a pending pull ends through
						// the timeout instead.
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.RESULT_OK:
							JSONArray array = json
									.getJSONArray("orders");
							if (resetList)
								mList.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array
										.getJSONObject(i);
								if (object != null) {
									Order info = new Order(
											new JsonUtil(
													object.toString()));
									mList.add(info);
								}
							}

							// A missing totalCount becomes -1.
							int totalCount = json.getInt("totalCount", -1);

							OrderUtils.sortListDesByDate(mList);

							// Each listener fires once and is cleared, so the next pull makes
							// one for the layout it came from.
							mHandler.removeMessages(REFRESH_TIMEOUT);
							if (mRefreshListener != null) {
								mRefreshListener.onFinished(onRefreshFinished.REFRESH_SUCCESS);
								mRefreshListener = null;
							}

							if (mLoadMoreListener != null) {
								mLoadMoreListener.onFinished(onLoadMoreFinished.LOADMORE_SUCCESS);
								mLoadMoreListener = null;
							}

							OrderUtils.sortListDesByDate(mList);
							setList(mList, totalCount);
							break;
						case NetWorkUtil.SYSTEM_ERROR:
							showToast(R.string.msg_system_error);
							break;
						case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
							showToast(R.string.msg_system_response_error);
							break;
						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showToast(R.string.msg_network_error);

				}
				break;
			case NetWorkUtil.CMD_GET_ORDER_BY_ID:
				// received new serverOrder
				if (msg.arg1 == NetWorkUtil.NETWORK_OK) {

					try {
						JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
						switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.RESULT_OK:
							JSONObject object = json.getJSONObject("order");
							if (object != null) {
								Order info = new Order(new JsonUtil(object
										.toString()));
								// A newly fetched order goes to the top of the list without
								// re-sorting.
								mList.add(0, info);
								updateNote();
								mAdapter.notifyDataSetChanged();
							}
							break;

						default:
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showToast(R.string.msg_network_error);
				}
				break;
			case GlobalConsts.DIALOG_TIMEOUT:
				dismissDialog();
				showToast(R.string.msg_network_timeout);
				break;
			// Reached only when no successful page reply arrived within 30 seconds of a pull.
			case REFRESH_TIMEOUT:
				if (mRefreshListener != null) {
					mRefreshListener.onFinished(onRefreshFinished.REFRESH_TIMEOUT);
					mRefreshListener = null;
				}

				if (mLoadMoreListener != null) {
					mLoadMoreListener.onFinished(onLoadMoreFinished.LOADMORE_TIMEOUT);
					mLoadMoreListener = null;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Used for the first page of a new view. Unlike a pull it shows the progress dialog and posts
	 * no REFRESH_TIMEOUT. It uses the same status filter and page size as the pull handlers.
	 */
	private void getOrdersFromServer(int start) {
		showDialog();
		new NetWorkUtil(mHandler).getOrderPage(null, "2,3,4,6", start,
				10);
	}

	/**
	 * Removes a committed order by its code, or replaces an order whose state changed. Both update
	 * the list in place.
	 */
	public class ServerOrderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evbevex.driver.ACTION_ORDER_COMMITED".equals(action)) {
				String orderId = intent.getStringExtra("orderCode");
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).getOrderCode().equals(orderId)) {
						mList.remove(i);
						updateNote();
						mAdapter.setAdapterList(mList);
					}
				}
			} else if ("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED"
					.equals(action)) {
				Order info = (Order) intent.getSerializableExtra("orderInfo");
				upateList(info);
			}

		}
	}

	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// With no connection the pull ends at once with the failure code (1) and no request is
		// sent.
		if (!NetUtil.isNetworkConnected(getActivity())) {
			pullToRefreshLayout
					.refreshFinish(1);
		} else {
			resetList = true;
			loadMoreIndex = 0;
			mHandler.sendEmptyMessageDelayed(REFRESH_TIMEOUT, 30 * 1000);
			new NetWorkUtil(mHandler).getOrderPage(null, "2,3,4,6",
					loadMoreIndex, 10);

			// The listener is created only if none is pending, so repeated pulls share one and it
			// reports once.
			if (mRefreshListener == null) {
				mRefreshListener = new onRefreshFinished() {

					@Override
					public void onFinished(int result) {

						if (result == onRefreshFinished.REFRESH_SUCCESS) {
							pullToRefreshLayout
									.refreshFinish(0);

						} else {
							pullToRefreshLayout
									.refreshFinish(1);
						}

						updateNote();
					}
				};
			}
		}
	}

	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		if (!NetUtil.isNetworkConnected(getActivity())) {
			pullToRefreshLayout
					.refreshFinish(1);
		} else {

			// Paging example: the first load-more moves the offset from 0 to 10 and asks for
			// orders 11 to 20. The reply is appended because resetList is false.
			resetList = false;
			loadMoreIndex += 10;
			mHandler.sendEmptyMessageDelayed(REFRESH_TIMEOUT, 30 * 1000);
			new NetWorkUtil(mHandler).getOrderPage(null, "2,3,4,6",
					loadMoreIndex, 10);
			if (mLoadMoreListener == null) {
				mLoadMoreListener = new onLoadMoreFinished() {

					@Override
					public void onFinished(int result) {

						if (result == onLoadMoreFinished.LOADMORE_SUCCESS) {
							pullToRefreshLayout
									.refreshFinish(0);
						} else {
							pullToRefreshLayout
									.refreshFinish(1);
						}

					}
				};
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMsg(Message msg) {
		switch (msg.what) {

		case 0:
			switch (msg.arg1) {
			// Removes every order matching msg.obj, then calls setList with totalCount 0 so the
			// footer type stays as it is.
			case 6: {
				Order order = (Order) msg.obj;
				if (mList != null) {
					for (int i = 0; i < mList.size(); i++) {
						if (order.getOrderCode().equals(
								mList.get(i).getOrderCode())) {
							mList.remove(i);
						}
					}
				}
				setList(mList, 0);

				break;
			}

			}
			break;
		}
	}

}
