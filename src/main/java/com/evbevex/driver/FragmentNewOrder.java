/*
 * Shows the new orders still waiting to be sent, rebuilding the list each time by checking every
 * locally stored order with status 1 against the server. getUnHandleOrder sends one lookup per
 * such order and counts them in mRequestCounter. The handler lowers the count on each reply, keeps
 * orders still in the waiting-to-send state and deletes the others from the local database. When
 * the count reaches zero it closes the progress dialog, ends any pull-to-refresh and notifies the
 * host activity. Order detail results and adapter messages remove orders from the same list.
 */
package com.evbevex.driver;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.adapter.NewOrderAdapter;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.DataSetResultListener;
import com.evbevex.framework.MyHandler;
import com.evbevex.framework.onRefreshFinished;
import com.evbevex.model.Order;
import com.evbevex.net.NetUtil;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.OrderUtils;
import com.evbevex.view.MyProgressDialog;
import com.evbevex.view.PullToRefreshLayout;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentNewOrder extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshLayout.OnRefreshListener, DataSetResultListener{

	private final int REFRESH_TIMEOUT = 1001;
	/**
	 * Static, so every instance of this fragment shares this list and it outlives a recreated
	 * view; the adapter is built over this same list object.
	 */
	private static ArrayList<Order> mList = new ArrayList<Order>();
	private NewOrderAdapter mAdapter;
	private ListView mListView;
	private MyProgressDialog mProgressDialog;
	private TextView tvText;
	private Dialog dialog;
	/**
	 * Replies still outstanding from the latest getUnHandleOrder round; zero means the round is
	 * done.
	 */
	private int mRequestCounter;
	/**
	 * Non-null only while a pull-to-refresh is pending, and nulled once reported so the refresh is
	 * finished at most once.
	 */
	private onRefreshFinished mRefreshListener;
	DataSetResultListener mResultSet;
	private MyHandler mHandler = new MHandler();
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per instance, with this fragment as its result listener.
		if(mAdapter == null){
			mAdapter = new NewOrderAdapter(getActivity(), mList, this);
		}
		
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = null;
		if(v == null){
			v = inflater.inflate(R.layout.fragment_new_order, null);
			PullToRefreshLayout ptrl = (PullToRefreshLayout)v.findViewById(R.id.refresh_view);
			ptrl.setOnRefreshListener(this);
			mListView= (ListView)v.findViewById(R.id.content_view);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			tvText = (TextView)v.findViewById(R.id.tv_empty_new_order);
			
		}
		// The host must be a MainActivity or this cast throws; setMsg sends results back to it.
		mResultSet = (MainActivity)getActivity();
		getUnHandleOrder();
		return v;
	}
	public void refreshNewOrders(){
		getUnHandleOrder();
		
	}
	private void getUnHandleOrder() {
		mRequestCounter = 0;
		if(NetUtil.isNetworkConnected(getActivity())){
			ArrayList<ContentValues> items = CarRentalDriverApplication.mDbHelper.getAllNewOrder();
			// The list is emptied before the requests go out and refilled reply by reply; when
			// offline it is left as it was.
			mList.clear();
			mAdapter.notifyDataSetChanged();
			updateNote();
			for(ContentValues item : items){
				// For example, three stored orders of which two have status 1 send two lookups and
				// leave the counter at 2, so the dialog stays until both replies arrive.
				if(item.getAsInteger("order_status") == 1){
					mRequestCounter++;
					new NetWorkUtil(mHandler).getOrderById(item.getAsString("order_id"));
				}
			}
			if(mRequestCounter >0){
				showDialog();
			}
		}else{
			showToast(R.string.msg_network_disconnected);
		}
	}
	class MHandler extends MyHandler{

		@Override
		public void handleMessage(Message msg) {
			// Once onDestroy sets the exit flag, every message is dropped so no view or dialog is
			// touched.
			if(!mHandler.getExit()){
			switch (msg.what) {
			
			case REFRESH_TIMEOUT:
				if(mRefreshListener != null){
					mRefreshListener.onFinished(onRefreshFinished.REFRESH_TIMEOUT);
					// Clearing it keeps a later final reply from reporting success as well.
					mRefreshListener = null;
				}
				break;
			case NetWorkUtil.CMD_GET_ORDER_BY_ID:
				// The reply counts toward completion before it is checked, so failed, error or
				// unparsable replies still let the round finish.
				mRequestCounter--;
				// 全部完成
				if (mRequestCounter <= 0) {
					// Clamped so surplus replies never leave the counter negative.
					mRequestCounter = 0;
					dismissDialog();
				}
				if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
					try {
						JsonUtil jsonUtil = new JsonUtil(String.valueOf(msg.obj));
						switch (jsonUtil.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
						case NetWorkUtil.RESULT_OK:
							JSONObject json = jsonUtil.getJSONObject("order");
							JsonUtil jOrder = new JsonUtil(json.toString());
							Order order = new Order(jOrder);
							if(Integer.valueOf(order.getOrderState()) != GlobalConsts.TYPE_WAITING_SEND){
								// order is no longer new, remove it from the database
								CarRentalDriverApplication.mDbHelper.deleteNewOrder(order.getOrderCode());
								
							}else{
								mList.add(order);
								if(mList.size() >1){
									// Sorting on every add keeps the list in ascending creation
									// order as replies arrive in any order.
									OrderUtils.sortListAscByCreateDate(mList);
									
								}
							}
							mAdapter.notifyDataSetChanged();
							updateNote();
							break;
						// Any other result code is ignored without a message.
						case NetWorkUtil.SYSTEM_ERROR:
							/** 错误提示 **/
							showToast(jsonUtil.getString("msg"));
							break;
						}
					} catch (Exception e) {
						// A parse failure only logs; the order is neither shown nor deleted.
						e.printStackTrace();
					}
				} else {
					showToast(R.string.msg_network_error);
				}
				// Only after the last reply is the refresh finished and the host told with message
				// 8.
				if(mRequestCounter == 0){
					if(mRefreshListener != null){
						mRefreshListener.onFinished(onRefreshFinished.REFRESH_SUCCESS);
						mRefreshListener=null;
					}
					mAdapter.notifyDataSetChanged();
					setMsg(GlobalConsts.MSG_NEWORDER_REFRESH, 0, null);
				}
				break;
			}
			}
		}
		
	}
	
	/**
	 * One dialog is reused per fragment and never shown twice at once.
	 */
	private void showDialog() {
		if (mProgressDialog == null)
			mProgressDialog = new MyProgressDialog(getActivity(), null);

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

	}

	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}
	private void updateNote(){
		if(mList.size() == 0){
			tvText.setVisibility(View.VISIBLE);
		}else{
			tvText.setVisibility(View.GONE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			dialog.dismiss();
			break;

		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
		// The details screen may return result code 9 or 10, both handled in onActivityResult.
		intent.putExtra("data", mList.get(position));
		startActivityForResult(intent,1);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 9 passes the accept message on to the host.
		if(resultCode == 9){
			//更新数据
			setMsg(GlobalConsts.MSG_SET_RESPONSE_ORDER_RESULT_ACCEPT, 0, null);
		}else if(resultCode == 10){
			Order order = (Order) data.getSerializableExtra("orderInfo");
			ContentValues value = CarRentalDriverApplication.mDbHelper.getNewOrder(order.getOrderCode());
			// A stored row means the order is still new, so only a list entry with the same code
			// but a different state is dropped; with no row left, any entry with that code is
			// removed.
			if(order == null || value != null){
				if(order != null){
					for(int i=0; i<mList.size(); i++){
						if(mList.get(i).getOrderCode().equals(order.getOrderCode()) && !mList.get(i).getOrderState().equals(order.getOrderState())){
							mList.remove(i);
							mAdapter.notifyDataSetChanged();
							// Breaking right after remove means the list is not iterated again
							// after it changed.
							break;
						}
					}
					
				}
			}else{
				for(Order item : mList){
					if(order.getOrderCode().equals(item.getOrderCode())){
						// Breaking after remove stops the for-each loop before it would throw
						// ConcurrentModificationException.
						mList.remove(item);
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
				updateNote();
				// Returns early, so super.onActivityResult is not called in this case.
				return;
			}
			
		}
		updateNote();
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void showToast(int resId){
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
	private void showToast(String text){
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onDestroy() {
		// The exit flag is set first so replies arriving during teardown are ignored.
		mHandler.setExit(true);
		dismissDialog();
		super.onDestroy();
	}
	private void setMsg(int what, int arg1, Object obj){
		// The message comes from the pool and goes synchronously to the host's handleMsg, not
		// through a queue.
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		msg.obj = obj;
		mResultSet.handleMsg(msg);
	}
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout)
	{
			if(!NetUtil.isNetworkConnected(getActivity())){
				// refreshFinish takes 1 for a failed or timed-out refresh and 0 for success.
				pullToRefreshLayout.refreshFinish(1);
			}else{
				// Timeout guard for this refresh; an earlier refresh's guard is dropped.
				mHandler.removeMessages(REFRESH_TIMEOUT);
				// 30 * 1000 ms gives 30 seconds before the handler reports a timeout.
				mHandler.sendEmptyMessageDelayed(REFRESH_TIMEOUT, 30 * 1000);
				// A listener from an unfinished refresh is kept rather than replaced.
				if(mRefreshListener == null){
					mRefreshListener = new onRefreshFinished() {
						
						@Override
						public void onFinished(int result) {
							if(result == onRefreshFinished.REFRESH_SUCCESS){
								pullToRefreshLayout.refreshFinish(0);
							}else{
								pullToRefreshLayout.refreshFinish(1);
							}
						}
					};
					
				}
				getUnHandleOrder();
				// No request was sent, either because no order has status 1 or because the network
				// dropped, so no reply will end the refresh and it is finished here.
				if(mRequestCounter == 0){
					mRefreshListener.onFinished(onRefreshFinished.REFRESH_SUCCESS);
					mRefreshListener = null;
				}
		}
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		
	}
	@Override
	public void handleMsg(Message msg) {
		// This fragment is the adapter's listener; accept results go straight on to the host,
		// while a removed order is taken out of the list by order code.
		switch (msg.what) {
		case GlobalConsts.MSG_SET_RESPONSE_ORDER_RESULT_ACCEPT:
			mResultSet.handleMsg(msg);
			break;
		case GlobalConsts.MSG_SET_NEWORDER_REMOVED:
			Order order = (Order) msg.obj;
			for(Order item : mList){
				if(item.getOrderCode().equals(order.getOrderCode())){
					mList.remove(item);
					break;
				}
			
			}
			mAdapter.notifyDataSetChanged();
			updateNote();
			break;
		default:
			break;
		}
		
	}

	
}
