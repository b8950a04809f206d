/*
 * Shows pushed new orders from the local database over the lock screen so the driver can accept or
 * refuse one. onCreate and onNewIntent read the pending rows and request each order's details;
 * each reply reaches mHandler, which fills the single-order view, adds a list row and restarts the
 * countdown. The countdown thread posts ticks tagged with mClockNumber, so only the newest clock
 * updates the accept button. A button click sends a response whose reply, also on mHandler, marks
 * the order invalid and either opens MainActivity or closes. mInvalidNumber counts orders that
 * cannot be shown, and the screen finishes once it reaches the number of loaded rows.
 */
package com.evbevex.driver;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evbevex.db.DBHelper;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.Order;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.OrderUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示推送的新订单，供司机抢单或拒单
 * 
 */
public class FloatActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Rows loaded from the database; their count is the limit mInvalidNumber is compared against,
	 * so the list and the counter are always reloaded together.
	 */
	ArrayList<ContentValues> mNewOrders;

	private Button btnAcceptOrder, btnRefuseOrder;

	private static final int UPDATE_UI = 50;
	/**
	 * Number of countdown ticks; at one tick per SLEEP_TIME of 1000 ms this gives 180 seconds.
	 */
	private static int MAX_TIME = 180;// 倒计时时间
	private static int SLEEP_TIME = 1000;// 休眠时间（倒计时间隔）

	private String mCurrentOrderID;// 当前回复订单的ID
	/**
	 * Volatile because the countdown thread reads it in its loop condition while the UI thread
	 * increments it.
	 */
	private volatile int mClockNumber;// 当前倒计时的编号，新的倒计时开始后旧的停止
	/**
	 * Set in onClick before the response is sent, so the reply handler can tell a refuse reply
	 * from an accept reply.
	 */
	private boolean isAccepted;
	private DBHelper mDbHelper;

	private LinearLayout layoutSingleOrder;

	/**
	 * Null until the first detail reply arrives, which is why onClick ignores both buttons before
	 * then; each later reply replaces it.
	 */
	private Order mOrderInfo;

	/**
	 * 计算无效的订单个数
	 */
	private int mInvalidNumber;

	// 保持屏幕常亮
	PowerManager.WakeLock mWakeLock;
	// 发送的handler
	private MyHandler mHandler = new MyHandler() {
		public void handleMessage(Message msg) {

			// After onDestroy sets exit, late network replies and clock ticks are dropped so they
			// never touch the finished activity.
			if (getExit())
				return;

			switch (msg.what) {

			case UPDATE_UI:
				// 已被新倒计时取代的旧倒计时，其消息不再处理
				if (msg.arg1 != mClockNumber)
					break;

				// msg.obj is the tick index from startClock, 0 to MAX_TIME-1. Tick 0 gives 179
				// seconds left and tick 179 gives 0, so the label counts 179 down to 1 and the
				// last tick ends the countdown.
				int time = MAX_TIME - Integer.parseInt(String.valueOf(msg.obj))
						- 1;
				// 倒计时结束后，关闭Activity，并刷新数据
				if (time == 0) {
					// The unanswered order is marked invalid in the database before the screen
					// closes.
					mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
					finish();
					break;
				}
				String acceptText = getResources().getString(
						R.string.text_accept_order);
				String label = acceptText + "(还剩" + time + "秒)";

				// 设置颜色，并更新ui
				SpannableStringBuilder style = new SpannableStringBuilder(label);
				// Only the number is colored: in a label ending "(还剩42秒)", begin is just after 剩
				// and end is at 秒, so the span covers "42".
				int begin = label.indexOf("剩") + 1;
				int end = label.indexOf("秒");
				style.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.text_color_red)), begin, end,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				btnAcceptOrder.setText(style);
				break;

			// 抢单回复
			case NetWorkUtil.CMD_DRIVER_RESPONSE_ORDER:
				// 拒单后收到回复，关闭当前Activity
				if (!isAccepted) {
					finish();
					break;
				}

				// The buttons are re-enabled before the result is checked, so after a network or
				// system error the driver can try again while the countdown keeps running.
				btnAcceptOrder.setClickable(true);
				btnRefuseOrder.setClickable(true);
				btnAcceptOrder
						.setBackgroundResource(R.drawable.btn_new_message_accept_order_selector);
				btnRefuseOrder
						.setBackgroundResource(R.drawable.btn_new_message_refuse_order_selector);

				// 根据http请求返回值，判断结果
				// 请求未成功，提示网络错误
				if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
					showToast(R.string.msg_network_error);
					break;
				}
				// 请求成功，判断剩余结果
				try {
					String jsonstr = (String) msg.obj;
					JsonUtil json = new JsonUtil(jsonstr);

					// A missing result key falls back to SYSTEM_RESPONSE_ERROR, which only shows a
					// toast.
					int result = json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
					switch (result) {
					// 超时
					case NetWorkUtil.SESSION_TIMEOUT:
						showToast(R.string.msg_session_timeout);
						finish();
						break;
					// 系统错误
					case NetWorkUtil.SYSTEM_ERROR:
						showToast(R.string.msg_system_error);
						break;
					// 还有其它错误
					case 0:
					case -1:
						mDbHelper.setNewOrderInvalid(mCurrentOrderID);
						showMsg(json.getString("msg"));

						finish();
						break;
					case NetWorkUtil.RESULT_OK:
						// 抢单成功后，启动MainActivity
						mDbHelper.setNewOrderInvalid(mCurrentOrderID);

						if (isAccepted) {
							Intent intent = new Intent(FloatActivity.this,
									MainActivity.class);
							intent.putExtra("newOrderAccepted", true);
							// The extra tells MainActivity the order was taken; the keyguard is
							// then dismissed so MainActivity is visible without unlocking.
							intent.addFlags(0x30020000);
							startActivity(intent);

							disableKeyGuard();
						}
						finish();
						break;

					case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
						showToast(R.string.msg_system_response_error);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// 查找订单
			case NetWorkUtil.CMD_GET_ORDER_BY_ID:
				// 请求失败时累计无效订单数，全部无效则关闭界面
				if (msg.arg1 != NetWorkUtil.NETWORK_OK) {
					// A failed detail request counts as one unusable order; when every loaded
					// order has failed, nothing can be shown.
					mInvalidNumber++;
					if (mInvalidNumber >= mNewOrders.size()) {
						finish();
					}

					break;
				}
				try {
					String jsonStr = String.valueOf(msg.obj);
					JsonUtil json = new JsonUtil(jsonStr);
					int result = json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
					if (result == NetWorkUtil.RESULT_OK) {
						JSONObject order = json.getJSONObject("order");
						if (order == null) {

							mInvalidNumber++;
						} else {
							// getOrderInfo replaces the shown order, getData appends a list row,
							// and startClock begins a fresh full-length countdown whose new number
							// silences the previous clock.
							getOrderInfo(order);
							getData(order.toString());
							FloatActivity.this.startClock();
						}
					} else {
						mInvalidNumber++;
					}
				} catch (Exception e) {
					mInvalidNumber++;
					e.printStackTrace();
				}
				// Checked after every reply: with three loaded orders whose three replies all
				// fail, the third failure raises the count to 3 and closes the screen.
				if (mInvalidNumber >= mNewOrders.size()) {
					finish();
				}
				break;

			}
		}

	};

	private ArrayList<HashMap<String, Object>> mList;
	private ListView mListView;
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 锁屏状态下也可以显示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_float);
		mDbHelper = new DBHelper(this);
		// Views and mList must exist before requests are sent, because the replies write into
		// them.
		_initView();
		mNewOrders = mDbHelper.getAllNewOrder();
		mInvalidNumber = 0;

		// 遍历数据库对象
		for (ContentValues item : mNewOrders) {

			// 订单未接单，查找订单
			if (item.getAsInteger("order_status") == 1) {

				// 查询订单信息。
				new NetWorkUtil(mHandler).getOrderById(item
						.getAsString("order_id"));
			}
		}

		// 唤醒屏幕并保持常亮
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, and ON_AFTER_RELEASE keeps it
		// on briefly after onDestroy releases the lock.
		mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.FULL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "bright");
		mWakeLock.acquire();
	}

	/**
	 * 数据初始化及SimpleAdapter设置以及Listener设置
	 */
	private void _initView() {

		mList = new ArrayList<HashMap<String, Object>>();
		layoutSingleOrder = (LinearLayout) findViewById(R.id.ll_single_order);
		mListView = (ListView) findViewById(R.id.listView_multi_order);
		mListView.setOnItemClickListener(this);
		// The adapter is bound to mList, so getData only has to append a row and call
		// notifyDataSetChanged.
		mAdapter = new SimpleAdapter(FloatActivity.this, mList,
				R.layout.list_push_new_order_item, new String[] {
						"rental_type", "rental_time", "start", "end" },
				new int[] { R.id.tv_rental_type, R.id.tv_rental_time,
						R.id.tv_start, R.id.tv_end });
		mListView.setAdapter(mAdapter);
		// The list stays hidden until a second order arrives; a single order uses
		// layoutSingleOrder.
		mListView.setVisibility(View.GONE);

		RelativeLayout cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
		cancel.setOnClickListener(this);

		btnAcceptOrder = (Button) findViewById(R.id.btn_accept_order);
		btnRefuseOrder = (Button) findViewById(R.id.btn_refuse_order);
		btnRefuseOrder
				.setBackgroundResource(R.drawable.btn_refuse_order_normal);
		btnAcceptOrder
				.setBackgroundResource(R.drawable.btn_accept_order_normal);

		btnRefuseOrder.setOnClickListener(this);
		btnAcceptOrder.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Activity已存在时，重新加载新订单。
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Unlike onCreate, this also drops orders whose remaining accept time has run out,
		// counting them invalid immediately.
		mNewOrders = mDbHelper.getAllNewOrder();
		mInvalidNumber = 0;
		// Rows are cleared so the list is rebuilt only from the new replies.
		mList.clear();
		// 遍历数据库对象
		for (ContentValues item : mNewOrders) {

			// 获取订单剩余可接单秒数
			long acceptRemainTime = mDbHelper.getRemainSecondsOfNewOrder(item
					.getAsString("order_id"));
			// 订单未过期且未接单，查找订单
			if ((item.getAsInteger("order_status") == 1)
					&& (acceptRemainTime > 0)) {

				// 查询订单信息。
				new NetWorkUtil(mHandler).getOrderById(item
						.getAsString("order_id"));
			} else {
				mInvalidNumber++;
			}
		}
		// 全部订单都已过期或已处理，没有可显示的订单
		if (mInvalidNumber >= mNewOrders.size()) {
			finish();
		}
	}

	/**
	 * 新产生一个线程，开始倒计时，每秒发送一次更新。新的倒计时开始或Activity退出时停止
	 */
	private void startClock() {
		// Incrementing the shared counter numbers this clock and makes any older clock stop at its
		// next loop check, while its queued ticks are ignored by the handler.
		final int number = ++mClockNumber;
		new Thread() {
			@Override
			public void run() {
				try {
					int i = 0;
					// The loop ends after MAX_TIME ticks, on exit, or once a newer clock starts.
					// Pressing accept or refuse does not stop it: an accept that fails leaves the
					// countdown running, and a successful reply closes the screen.
					while (i < MAX_TIME && !mHandler.getExit() && number == mClockNumber) {
						Message msg = Message.obtain();
						msg.what = UPDATE_UI;
						msg.arg1 = number;
						msg.obj = i;
						mHandler.sendMessage(msg);
						// The first tick is sent before sleeping so the label appears at once;
						// later ticks follow every SLEEP_TIME milliseconds.
						Thread.sleep(SLEEP_TIME);

						i++;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cancel:
			finish();
			break;
		case R.id.btn_refuse_order:
			// 订单信息尚未返回时不能回复
			if (mOrderInfo == null)
				break;
			mCurrentOrderID = mOrderInfo.getOrderCode();
			isAccepted = false;
			btnAcceptOrder.setClickable(false);
			btnRefuseOrder.setClickable(false);
			btnAcceptOrder
					.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			btnRefuseOrder
					.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);

			// The refuse response is sent and the order invalidated locally at once, whatever the
			// reply.
			new NetWorkUtil(mHandler).responseOrder(_setResponseParams(NetWorkUtil.DRIVER_RESPONSE_REFUSE));

			// 拒绝抢单，将当前订单置为无效
			mDbHelper.setNewOrderInvalid(mCurrentOrderID);
			break;
		case R.id.btn_accept_order:
			if (mOrderInfo == null)
				break;
			mCurrentOrderID = mOrderInfo.getOrderCode();
			isAccepted = true;

			// 点击抢单后，按钮不可用
			btnAcceptOrder.setClickable(false);
			btnRefuseOrder.setClickable(false);
			btnAcceptOrder
					.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);
			btnRefuseOrder
					.setBackgroundResource(R.drawable.btn_get_verify_code_pressed);

			// The order is only invalidated once the reply comes back with result OK, 0 or -1.
			new NetWorkUtil(mHandler).responseOrder(_setResponseParams(NetWorkUtil.DRIVER_RESPONSE_ACCEPT));
			// 抢单回复后在Handler中将订单置为无效
			break;
		default:
			break;
		}
	}

	private void disableKeyGuard() {
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Dismisses the lock screen so the activity started next can be seen directly.
		KeyguardManager.KeyguardLock keyguardLock = mKeyguardManager
				.newKeyguardLock("");
		keyguardLock.disableKeyguard();
	}

	/**
	 * Builds the responseOrder body from the shown order's code, the accept or refuse flag, and
	 * the car id stored with that order's database row; mOrderInfo must not be null, which onClick
	 * checks first.
	 */
	private HashMap<String, Object> _setResponseParams(int flag) {

		String orderID = mOrderInfo.getOrderCode();
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("orderID", orderID);
		params.put("flag", flag);

		// 获取当前订单对应的车辆ID
		String carID = mDbHelper.getNewOrder(orderID).getAsString("car_id");
		params.put("carID", carID);

		return params;
	}

	private void getData(String jsonString) {

		try {
			JsonUtil json = new JsonUtil(jsonString);
			HashMap<String, Object> item = new HashMap<String, Object>();
			// A missing leaseType is passed on as -1.
			String rental_type = OrderUtils.getRentalTypeStr(json.getInt(
					"leaseType", -1));
			item.put("rental_type", rental_type);

			String beginTime = json.getString("beginDate");
			// Cuts at the last colon to drop the seconds, so "08:30:00" becomes "08:30".
			item.put("rental_time", beginTime.substring(0,
					beginTime.lastIndexOf(":")));

			item.put("rental_price", json.getString("prospectPrice"));
			item.put("start", json.getString("beginLocation"));
			item.put("end", json.getString("endLocation"));

			mList.add(item);

			// From the second order on, the list replaces the single-order layout and the header
			// shows how many orders there are.
			if (mList.size() >= 2) {
				// 更新“新订单个数”
				String template = getResources().getString(
						R.string.text_float_new_order);
				String countText = template.substring(0, 2) + mList.size() + "笔"
						+ template.substring(1, template.length());
				((TextView) findViewById(R.id.tv_neworder_count)).setText(countText);

				mListView.setVisibility(View.VISIBLE);

				mAdapter.notifyDataSetChanged();
				layoutSingleOrder.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Setting exit stops countdown threads at their next check and makes the handler drop
		// later messages; the wake lock acquired in onCreate is released here.
		mHandler.setExit(true);
		mWakeLock.release();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 若点击ListView中的某条订单，则直接进入MainActivity
		disableKeyGuard();

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(0x10220000);
		startActivity(intent);
		finish();
	}

	/**
	 * 获取响应的订单JSON数据信息
	 */
	private void getOrderInfo(JSONObject order) {

		try {
			JsonUtil json = new JsonUtil(order.toString());
			// mOrderInfo is set before the views, so the buttons target this order even if filling
			// a later field fails.
			mOrderInfo = new Order(json);

			String rental_type = OrderUtils.getRentalTypeStr(Integer
					.parseInt(json.getString("leaseType")));
			((TextView) findViewById(R.id.tv_rental_type))
					.setText(rental_type);

			String beginTime = mOrderInfo.getBeginDate();
			((TextView) findViewById(R.id.tv_rental_time)).setText(beginTime
					.substring(0, beginTime.lastIndexOf(":")));

			((TextView) findViewById(R.id.tv_start)).setText(mOrderInfo
					.getBeginLocation());
			((TextView) findViewById(R.id.tv_end)).setText(mOrderInfo
					.getEndLocation());
			String leaveMessage = getResources().getString(R.string.text_leave_message);
			((TextView) findViewById(R.id.tv_message))
					.setText(leaveMessage + "无");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
