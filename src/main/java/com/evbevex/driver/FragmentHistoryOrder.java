/*
 * Shows an order-history list with pull-to-refresh and load-more, plus month and total service
 * statistics. Opening the view shows a progress dialog and requests the statistics. Only when they
 * arrive does the handler request the first page of ten orders; later pulls either reload from
 * offset 0 or fetch the next ten. All network replies come back through one handler, which fills
 * the shared order list, sorts it by completion date, and tells the waiting refresh or load-more
 * listener how the request ended, while a 30-second delayed message ends any pull that got no
 * successful page. The list, the filter and the statistic texts survive recreation through the
 * saved-instance bundle.
 */
package com.evbevex.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.evbevex.adapter.HistoryOrderAdapter;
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

public class FragmentHistoryOrder extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, PullToRefreshLayout.OnRefreshListener, DataSetResultListener {
	/**
	 * Order-state filter string sent with every page request; handleMsg replaces it, and it is
	 * saved and restored with the instance state.
	 */
	private String loadState = "0,5";
	private MyHandler mHandler;
	private PullableListView mListView;
	private ArrayList<Order> mList;
	private HistoryOrderAdapter mAdapter;
	private TextView mTextView;
	private onRefreshFinished mRefreshListener;
	private onLoadMoreFinished mLoadMoreListener;
	/**
	 * When true, the next successful page replaces the list; when false, it is appended. It is set
	 * before each page request.
	 */
	private boolean resetList;
	private static final int REFRESH_TIMEOUT = 1001;
	/**
	 * Offset for the next load-more request. Pages hold ten orders, so it is 10 after any reload
	 * and grows by 10 after each successful load-more.
	 */
	private int loadMoreIndex = 10;
	private MyProgressDialog mProgressDialog;
	
	private TextView tv_monthCount;
	private TextView tv_totalCount;
	private TextView tv_monthStation;
	private TextView tv_totalStation;
	/**
	 * These four hold statistic texts restored from the saved bundle until _initView copies them
	 * into their views.
	 */
	private String monServerCount;
	private String totalServerCount;
	private String monServerDis;
	private String totalServerDis;

	/**
	 * Unit labels beside each statistic; each is hidden while its value is unknown and shown once
	 * a value is set.
	 */
	private TextView tvMonSerTimes;
	private TextView tvTotalSerTimes;
	private TextView tvMonSerDis;
	private TextView tvTotalSerDis;
	
	public FragmentHistoryOrder() {
		// Every reply and the timeout run on this handler. Once onDestroy sets the exit flag, late
		// messages are dropped, so the views of a destroyed fragment are not touched. The dialog
		// is dismissed for every message, including the timeout.
		mHandler = new MyHandler() {
			public void handleMessage(Message msg) {
				if(!getExit()) {
					dismissDialog();
					switch(msg.what) {
					case NetWorkUtil.CMD_GET_ORDER_BY_ID:
						if(msg.arg1 == NetWorkUtil.NETWORK_OK) {
							try {
								JsonUtil mObj = new JsonUtil(String.valueOf(msg.obj));
								int result = mObj.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
								switch(result) {
								case NetWorkUtil.RESULT_OK:
									JSONObject jsonObj = mObj.getJSONObject("order");
									Order info = new Order(new JsonUtil(jsonObj.toString()));
									// The fetched order goes to the front, the list is re-sorted,
									// and with more than ten entries the last one is dropped. For
									// example, ten orders plus this one gives eleven, which is
									// trimmed back to ten.
									mList.add(0, info);
									OrderUtils.sortListAscByCompeleteDate(mList);
									if (mList.size() > 10) {
										mList.remove(mList.size() - 1);
									}
									updateNote();
									mAdapter.notifyDataSetChanged();
									break;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case NetWorkUtil.CMD_GET_STATISTICAL_INFO:
						if(msg.arg1 == NetWorkUtil.NETWORK_OK) {
							try {
								JsonUtil mObj = new JsonUtil(String.valueOf(msg.obj));
								int result = mObj.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
								switch(result) {
								case NetWorkUtil.RESULT_OK:
									JSONObject stat = mObj.getJSONObject("stat");
									Bundle b = new Bundle();
									b.putString("monthServerCount", stat.getString("monthNum"));
									b.putString("totalServerCount", stat.getString("Num"));
									b.putString("monthServerDis", stat.getString("monthStation"));
									b.putString("totalServerDis", stat.getString("Station"));
									setCountInfo(b);
									showDialog();
									// The first page is requested only after the statistics
									// arrive. The dialog is shown again because the handler
									// dismissed it at the start of this message. The page
									// replaces a list kept from an earlier view, and the next
									// load-more starts at 10.
									resetList = true;
									loadMoreIndex = 10;
									new NetWorkUtil(mHandler).getOrderPage(null, loadState, 0, 10);
									break;
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else {
							showToast(R.string.msg_network_error);
						}
						break;
					case NetWorkUtil.CMD_GET_ORDER_PAGE:
						if(msg.arg1 == NetWorkUtil.NETWORK_OK) {
							try {
								JsonUtil mObj = new JsonUtil(String.valueOf(msg.obj));
								int result = mObj.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
								switch(result) {
								case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
									showToast(R.string.msg_system_response_error);
									break;
								case NetWorkUtil.SYSTEM_ERROR:
									showToast(R.string.msg_system_error);
									break;
								case NetWorkUtil.RESULT_OK:
									JSONArray array = mObj.getJSONArray("orders");
									if(resetList) {
										mList.clear();
									}
									for(int i = 0; i < array.length(); i++) {
										JSONObject json = array.getJSONObject(i);
										if (json != null) {
											Order order = new Order(new JsonUtil(json.toString()));
											mList.add(order);
										}
									}
									// Defaults to -1 when the reply has no count. No list size can
									// match that, so setList then sets refresh type 1 for a
									// non-empty list.
									int totalCount = mObj.getInt("totalCount", -1);
									OrderUtils.sortListAscByCompeleteDate(mList);
									// A successful page cancels the pending timeout. Replies with
									// an error result leave the listeners and the timeout in
									// place, so that pull is ended later by REFRESH_TIMEOUT.
									mHandler.removeMessages(REFRESH_TIMEOUT);
									if(mRefreshListener != null) {
										mRefreshListener.onFinished(onRefreshFinished.REFRESH_SUCCESS);
										// Each listener is used once and then dropped.
										mRefreshListener = null;
									}
									if(mLoadMoreListener != null) {
										mLoadMoreListener.onFinished(onLoadMoreFinished.LOADMORE_SUCCESS);
										mLoadMoreListener = null;
									}
									setList(mList, totalCount);
									break;
								}
							} catch(Exception e) {
								e.printStackTrace();
							}
						} else {
							showToast(R.string.msg_network_error);
						}
						break;
					// Sent 30 seconds after a pull starts; it reports a timeout to whichever
					// listener is still waiting and then drops it.
					case REFRESH_TIMEOUT:
						if(mRefreshListener != null) {
							mRefreshListener.onFinished(onRefreshFinished.REFRESH_TIMEOUT);
							mRefreshListener = null;
						}
						if(mLoadMoreListener != null) {
							mLoadMoreListener.onFinished(onLoadMoreFinished.LOADMORE_TIMEOUT);
							mLoadMoreListener = null;
						}
						break;
					}
				}
			}
		};
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Saves the texts currently shown in the views rather than the fields, so statistics that
	 * arrived after creation are kept as well.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mList", mList);
		outState.putString("loadState", loadState);
		outState.putString("monServerCount", tv_monthCount.getText().toString());
		outState.putString("totalServerCount", tv_totalCount.getText().toString());
		outState.putString("monServerDis", tv_monthStation.getText().toString());
		outState.putString("totalServerDis", tv_totalStation.getText().toString());
	}
	
	/**
	 * The progress dialog is given the handler. A list restored from the bundle is kept; otherwise
	 * an empty one is made. The adapter wraps this list, so it must exist before onCreateView
	 * binds the adapter to the list view.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new MyProgressDialog(getActivity(), mHandler);
		if(savedInstanceState != null) {
			mList = (ArrayList<Order>) savedInstanceState.getSerializable("mList");
			loadState = savedInstanceState.getString("loadState", loadState);
			monServerCount = savedInstanceState.getString("monServerCount");
			totalServerCount = savedInstanceState.getString("totalServerCount");
			monServerDis = savedInstanceState.getString("monServerDis");
			totalServerDis = savedInstanceState.getString("totalServerDis");
		}
		if(mList == null) {
			mList = new ArrayList<Order>();
		}
		mAdapter = new HistoryOrderAdapter(getActivity(), mList);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// v is always null at this point, so the layout is inflated and wired on every call.
		if(v == null) {
			v = inflater.inflate(R.layout.fragment_history_order, null);
			_initView(v);
		}
		updateNote();
		showDialog();
		// Only the statistics are requested here; their reply then starts the first page load.
		new NetWorkUtil(mHandler).getStatisticalInfo();
		return v;
	}

	private void _initView(View v) {
		((PullToRefreshLayout) v.findViewById(R.id.refresh_view)).setOnRefreshListener(this);
		mListView = (PullableListView) v.findViewById(R.id.content_view);
		mListView.setRefreshType(1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mTextView = (TextView) v.findViewById(R.id.tv_text);
		
		tv_monthCount = (TextView) v.findViewById(R.id.tv_month_server_count);
		tv_totalCount = (TextView) v.findViewById(R.id.tv_total_server_count);
		tv_monthStation = (TextView) v.findViewById(R.id.tv_month_server_station);
		tv_totalStation = (TextView) v.findViewById(R.id.tv_total_server_station);
		
		tvMonSerTimes = (TextView)v.findViewById(R.id.tv_monSer_times);
		tvTotalSerTimes = (TextView)v.findViewById(R.id.tv_totalSer_times);
		tvMonSerDis = (TextView)v.findViewById(R.id.tv_monSer_dis);
		tvTotalSerDis = (TextView)v.findViewById(R.id.tv_totalSer_dis);
	
		
		// An empty or null restored value hides the unit label instead of showing a blank figure
		// next to it.
		if (!"".equals(monServerCount) && monServerCount != null) {
			tv_monthCount.setText(monServerCount);
			tvMonSerTimes.setVisibility(View.VISIBLE);
		} else
			tvMonSerTimes.setVisibility(View.GONE);
		if (!"".equals(totalServerCount) && totalServerCount != null) {
			tv_totalCount.setText(totalServerCount);
			tvTotalSerTimes.setVisibility(View.VISIBLE);
		} else
			tvTotalSerTimes.setVisibility(View.GONE);
		if (!"".equals(monServerDis) && monServerDis != null) {
			tv_monthStation.setText(monServerDis);
			tvMonSerDis.setVisibility(View.VISIBLE);
		} else
			tvMonSerDis.setVisibility(View.GONE);
		if (!"".equals(totalServerDis) && totalServerDis != null) {
			tv_totalStation.setText(totalServerDis);
			tvTotalSerDis.setVisibility(View.VISIBLE);
		} else
			tvTotalSerDis.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces the list reference and hands it to the adapter. A non-empty list that holds every
	 * order the server counted gets refresh type 2, and a non-empty list short of the total gets
	 * type 1. An empty list leaves the type as it was.
	 */
	private void setList(ArrayList<Order> list, int totalCount) {
		mList = list;
		if(mAdapter != null) {
			mAdapter.setList(list);
			updateNote();
		}
		if (mList.size() != 0 && mList.size() == totalCount && mListView != null) {
			mListView.setRefreshType(2);
		} else if (mList.size() != 0 && mListView != null) {
			mListView.setRefreshType(1);
		}
	}

	/**
	 * Fills the four statistic views from a bundle built either by the handler or by the sender of
	 * a handleMsg message.
	 */
	public void setCountInfo(Bundle b) {
		String monthServerCount = b.getString("monthServerCount");
		String totalServerCount = b.getString("totalServerCount");
		if (tv_monthCount != null) {
			tv_monthCount.setText(monthServerCount);
			tvMonSerTimes.setVisibility(View.VISIBLE);
		}
		
		if (tv_totalCount != null) {
			tv_totalCount.setText(totalServerCount);
			tvTotalSerTimes.setVisibility(View.VISIBLE);
		}
		
		// Drop the decimals; values longer than four digits are shown in units of ten thousand
		String monthServerStation = b.getString("monthServerDis");
		// Example: "123456.78" loses its decimals and becomes "123456". With six digits, the
		// leading "12" is kept, and the next digit, 3, is non-zero, so ".3" is added, giving
		// "12.3万". "50000.0" becomes "5万" because that digit is 0, and "980.5" becomes "980".
		if (monthServerStation.length()>0) {
			monthServerStation = monthServerStation.substring(0, monthServerStation.lastIndexOf("."));
			if (monthServerStation.length() > 4)
				monthServerStation = monthServerStation.substring(0, monthServerStation.length() - 4)+	(Integer.parseInt(monthServerStation.substring(monthServerStation.length() - 4, monthServerStation.length() - 3))>0?"."+monthServerStation.substring(monthServerStation.length() - 4, monthServerStation.length() - 3):"")+"万";
			if (tv_monthStation != null) {
				tv_monthStation.setText(monthServerStation);
				tvMonSerDis.setVisibility(View.VISIBLE);
			}
		} else {
			// An empty value is shown as 0, with its unit label visible.
			tv_monthStation.setText(String.valueOf(0));
			tvMonSerDis.setVisibility(View.VISIBLE);
		}
		
		String totalServerStation = b.getString("totalServerDis");
		if (totalServerStation.length()>0) {
			// This uses the same decimal trimming and ten-thousand scaling as the monthly value
			// above.
			totalServerStation = totalServerStation.substring(0, totalServerStation.lastIndexOf("."));
			if (totalServerStation.length() > 4 )
				totalServerStation = totalServerStation.substring(0, totalServerStation.length() - 4)	+	(Integer.parseInt(totalServerStation.substring(totalServerStation.length() - 4, totalServerStation.length() - 3))>0?"."+totalServerStation.substring(totalServerStation.length() - 4, totalServerStation.length() - 3):"")+"万";
			if (tv_totalStation != null) {
				tv_totalStation.setText(totalServerStation);
				tvTotalSerDis.setVisibility(View.VISIBLE);
			}
		} else {
			tv_totalStation.setText(String.valueOf(0));
			tvTotalSerDis.setVisibility(View.VISIBLE);
		}
	}	

	/**
	 * Passes the order at the clicked position in mList to the details screen as the "data" extra.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
		intent.putExtra("data", mList.get(position));
		startActivity(intent);
	}
	
	public void onClick(View view) {
	}
	
	public void onDestroy() {
		// The flag is set before the dialog is dismissed, so any reply arriving afterwards is
		// ignored by the handler.
		mHandler.setExit(true);
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Shows the empty-list note only while mList holds no orders.
	 */
	private void updateNote() {
		if(mList.size() == 0) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}
	}

	private void showToast(int resId) {
		Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
	}
	
	private void showDialog() {
		if(mProgressDialog != null) {
			mProgressDialog.show();
		}
	}
	
	private void dismissDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// Without a connection, the pull ends at once with code 1, the same code used for failure
		// and timeout. No request or timeout message is sent.
		if (! NetUtil.isNetworkConnected(getActivity())) {
			pullToRefreshLayout.refreshFinish(1);
			return;
		}
		// A refresh always reloads the first ten orders into a cleared list.
		resetList = true;
		new NetWorkUtil(mHandler).getOrderPage(null, loadState, 0, 10);
		mHandler.sendEmptyMessageDelayed(REFRESH_TIMEOUT, 30 * 1000);
		// A listener is made only if none is waiting, so repeated pulls share one. On success it
		// also resets loadMoreIndex to 10, so the next load-more follows the fresh first page.
		if(mRefreshListener == null) {
			mRefreshListener = new onRefreshFinished() {
				public void onFinished(int result) {
					if(result == onRefreshFinished.REFRESH_SUCCESS) {
						pullToRefreshLayout.refreshFinish(0);
						if(mList.size() == 0) {
							mTextView.setVisibility(View.VISIBLE);
						}
						loadMoreIndex = 10;
					} else {
						pullToRefreshLayout.refreshFinish(1);
					}
				}
			};
		}
	}

	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		if (! NetUtil.isNetworkConnected(getActivity())) {
			pullToRefreshLayout.refreshFinish(1);
			return;
		}
		// The next page is appended to the current list instead of replacing it.
		resetList = false;
		// Example: after the first page (offsets 0 to 9), this asks for ten orders from offset 10;
		// a successful load moves the index to 20.
		new NetWorkUtil(mHandler).getOrderPage(null, loadState, loadMoreIndex, 10);
		mHandler.sendEmptyMessageDelayed(REFRESH_TIMEOUT, 30 * 1000);
		if(mLoadMoreListener == null) {
			mLoadMoreListener = new onLoadMoreFinished() {
				public void onFinished(int result) {
					if(result == onLoadMoreFinished.LOADMORE_SUCCESS) {
						pullToRefreshLayout.refreshFinish(0);
						loadMoreIndex += 10;
					} else {
						pullToRefreshLayout.refreshFinish(1);
					}
				}
			};
		}
	}

	/**
	 * A message whose what is 2 carries either a new filter choice or statistics in a Bundle,
	 * depending on arg1.
	 */
	public void handleMsg(Message msg) {
		switch(msg.what) {
		case 2:
				// arg1 of 50 and above selects an order-state filter, lower values carry count info
				switch (msg.arg1) {
				case GlobalConsts.MSG_LOAD_ALL:
					loadState = "0,5";
					break;
				case GlobalConsts.MSG_LOAD_CANCELED:
					loadState = "0";
					break;
				case GlobalConsts.MSG_LOAD_FINISHED:
					loadState = "5";
					break;
				}
				// Any arg1 of 50 or above reloads from offset 0, so the next load-more starts at
				// 10. Values other than 50–52 keep the current filter.
				if (msg.arg1 >= 50) {
					resetList = true;
					loadMoreIndex = 10;
					showDialog();
					new NetWorkUtil(mHandler).getOrderPage(null, loadState, 0, 10);
				} else {
					Bundle b = (Bundle)msg.obj;
					setCountInfo(b);
				}
		}
	}

}
