/*
 * Shows one rental order on a map with its driving route, and runs the driver's side of the order:
 * accept or refuse a new order, report arrival, and start, pause, continue, finish or cancel the
 * service. The order arrives as a serialized extra, and its current state decides which buttons
 * and labels _initView shows. Every button leads into onClick, which either opens a confirmation
 * dialog or sends a NetWorkUtil request. The replies reach mHandler on the main thread, which
 * updates the in-memory Order, the local database and the buttons, and may broadcast the change or
 * finish with a result code. Fields such as operation, flag, confirmType, endDate and the charge
 * totals carry a choice from one click to the later dialog button or network reply that acts on
 * it.
 */
package com.evbevex.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.driver.BaseActivity;
import com.evbevex.driver.ConfirmOrderActivity;
import com.evbevex.driver.LoginActivity;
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

import java.util.HashMap;

/**
 * 确认地图信息
 */
public class CheckMapActivity extends BaseActivity implements
		BaiduMap.OnMapClickListener, OnGetRoutePlanResultListener,
		TextWatcher {

	/**
	 * Accept or refuse code last sent by responseOrder; the CMD_DRIVER_RESPONSE_ORDER reply and
	 * the btn_ok handler read it to know which of the two was answered.
	 */
	private int flag;

	/**
	 * Distance passed to ConfirmOrderActivity; it is assigned only from the latest road record in
	 * the pause reply, so until a pause succeeds it stays 0.
	 */
	private int distanceCount;

	/**
	 * Sum of the three extra charges, recomputed by afterTextChanged on every edit and truncated
	 * to int when sent.
	 */
	private double extraCount;

	/**
	 * Time string taken when the driver confirms finishing or pausing, forwarded to
	 * ConfirmOrderActivity as the service end time.
	 */
	private String endDate;

	/**
	 * Highway charge parsed from etHighwayCharge; 0 while that field is empty.
	 */
	private double roadCost;

	/**
	 * Other charge parsed from etOtherCharge; 0 while that field is empty.
	 */
	private double otherCost;

	/**
	 * Parking charge parsed from etParkCharge; 0 while that field is empty.
	 */
	private double parkCost;

	// 司机到位请求标识
	private static final int OPERATION_IN_POSITION = 1;
	// 司机开始服务请求标识
	private static final int OPERATION_START_ORDER = 2;
	// 司机结束服务请求标识
	private static final int OPERATION_FINISH_ORDER = 3;
	// 司机暂停服务请求标识
	private static final int OPERATION_PAUSE_ORDER = 4;
	// 司机继续服务请求标识
	private static final int OPERATION_CONTINUE_ORDER = 5;
	// 订单接单超时
	private static final int ORDER_ACCEPT_TIMEOUT = 100;
	// 当前操作类型
	private int operation;

	/**
	 * ConfirmOrderActivity mode (finish or stop), set just before the charge dialog opens and read
	 * when btn_confirm or btn_no_extra_charge launches that activity.
	 */
	private int confirmType;

	/**
	 * Call-passenger dialog; kept so its two buttons, which route through onClick, can dismiss it.
	 */
	private Dialog callPhoneDialog;

	/**
	 * Most recent dialog built by initDialog or DialogUtil.getDialog; each new dialog replaces
	 * this reference, so the dismiss handlers always act on the latest one.
	 */
	Dialog dialog;

	/**
	 * toLoginDialog appears on a session timeout reply, and dialogOrderReminder is the yes/no
	 * confirmation from showReminder whose positive button runs the pending operation.
	 */
	private Dialog toLoginDialog, dialogOrderReminder;
	// 地图
	private MapView mMapView = null;

	/**
	 * Map controller taken from mMapView; the route overlay and the map click listener attach to
	 * it.
	 */
	private BaiduMap mBaidumap = null;

	/**
	 * Busy indicator shown before each request and before the route search; mHandler and
	 * onGetDrivingRouteResult dismiss it.
	 */
	private MyProgressDialog mProgressDialog;
	// 路线方案索索引
	private RoutePlanSearch mSearch = null;

	/**
	 * First driving route line of the last successful search.
	 */
	private RouteLine route = null;

	/**
	 * Order being shown; its state string is parsed on every click and rewritten by each
	 * successful reply, and it is returned to the caller on finish.
	 */
	private Order mOrderInfo;

	/**
	 * Text fields filled once in _initView from the order's lease type, begin date and locations.
	 */
	private TextView rental_status, tv_start_where, tv_to_where, rental_time,
			totalCharge;

	/**
	 * Charge inputs that exist only after initDialog has run with finish set to true.
	 */
	private EditText etHighwayCharge, etParkCharge, etOtherCharge;

	/**
	 * Shared database helper, read from the application at construction; it tracks new-order
	 * countdowns, car IDs and server order rows.
	 */
	private DBHelper mDbHelper = CarRentalDriverApplication.mDbHelper;

	/**
	 * The custom title feature must be requested before setContentView, and the title layout
	 * installed after it, or the window rejects it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_check_map);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);

		Intent intent = getIntent();
		// Every other method reads mOrderInfo; it must be present as "orderInfo", or the first
		// parse in _initView fails.
		mOrderInfo = (Order) intent.getSerializableExtra("orderInfo");
		// 初始化标题栏
		_initTitleBar();
		// 初始化布局控件
		_initView();
		// 开始路径规划
		_startRouteSearch();
	}

	/**
	 * Uses the shared click handler for the back button, so btn_title_left in onClick handles it;
	 * the right title button only gets the title colour as its background.
	 */
	private void _initTitleBar() {
		TextView title = (TextView) findViewById(R.id.title_bar_text);
		Button back = (Button) findViewById(R.id.btn_title_left);
		back.setBackgroundResource(R.drawable.title_btn_back);
		back.setOnClickListener(this);

		Button right = (Button) findViewById(R.id.btn_title_right);
		right.setBackgroundColor(getTitleColor());

		title.setText(R.string.title_check_map);
	}

	/**
	 * 订单接单超时视图
	 */
	private void setOrderTimeOutView() {
		((TextView) findViewById(R.id.tv_in_position))
				.setBackgroundResource(R.color.btn_disabled);
		((TextView) findViewById(R.id.tv_in_position)).setText(getResources()
				.getString(R.string.text_remove));
		((TextView) findViewById(R.id.tv_in_position))
				.setOnClickListener(CheckMapActivity.this);
		((TextView) findViewById(R.id.tv_refuse_order))
				.setBackgroundResource(R.color.btn_disabled);
		((TextView) findViewById(R.id.tv_refuse_order)).setText(getResources()
				.getString(R.string.text_time_out));
		((TextView) findViewById(R.id.tv_refuse_order)).setClickable(false);
	}

	/**
	 * 开始计时器
	 */
	private void startClock() {
		// A background thread polls the database once a second until the countdown for this order
		// reaches 0 or the order leaves the waiting-to-send state, for example after a successful
		// accept. Only if the order is still waiting does it post ORDER_ACCEPT_TIMEOUT, so the
		// timeout view is applied on the main thread by mHandler.
		new Thread() {

			@Override
			public void run() {
				try {
					while (mDbHelper.getRemainSecondsOfNewOrder(mOrderInfo
							.getOrderCode()) > 0
							&& mOrderInfo.getOrderState().equals(
									String.valueOf(GlobalConsts.TYPE_WAITING_SEND))) {
						Thread.sleep(1000);
					}

					if (mOrderInfo.getOrderState().equals(String.valueOf(GlobalConsts.TYPE_WAITING_SEND))) {
						mHandler.sendEmptyMessage(ORDER_ACCEPT_TIMEOUT);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}.start();
	}

	/**
	 * Chooses the button set from the order state, then binds the shared views, map and route
	 * search. It ends by showing the progress dialog that the route result dismisses. mSearch is
	 * created here, so this must run before _startRouteSearch.
	 */
	private void _initView() {
		int orderState = Integer.parseInt(mOrderInfo.getOrderState());
		switch (orderState) {
		case GlobalConsts.TYPE_WAITING_SEND:
			// A countdown already at 0 means the accept window has passed, so the order opens
			// straight into the timeout view and no clock is started.
			if (mDbHelper.getRemainSecondsOfNewOrder(mOrderInfo.getOrderCode()) == 0) {
				setOrderTimeOutView();
			} else {
				((TextView) findViewById(R.id.tv_in_position))
						.setText(getResources().getString(
								R.string.text_accept_order));
				((TextView) findViewById(R.id.tv_refuse_order))
						.setText(getResources().getString(
								R.string.text_refuse_order));
				((TextView) findViewById(R.id.tv_in_position))
						.setOnClickListener(CheckMapActivity.this);
				((TextView) findViewById(R.id.tv_refuse_order))
						.setOnClickListener(CheckMapActivity.this);
				startClock();
			}

			break;
		// Accepted but not yet at the pickup: the left button reports arrival and the right one
		// cancels.
		case GlobalConsts.TYPE_WAITING_FOR_SERVER:
			((TextView) findViewById(R.id.tv_in_position)).setText(getResources().getString(R.string.text_in_position));
			((TextView) findViewById(R.id.tv_refuse_order)).setText(getResources().getString(R.string.text_cancel_order));
			break;
		// After arrival only the single wide button is shown, and it starts the service.
		case GlobalConsts.TYPE_ALREADY_IN_POSITION:
			((LinearLayout) findViewById(R.id.ll_in_position))
					.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.ll_right))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_inposition_new_order))
					.setText(getResources().getString(
							R.string.text_start_server));
			break;
		case GlobalConsts.TYPE_IN_SERVING:
		case GlobalConsts.TYPE_STOPPED:
			// Lease types "3" and "4" keep the single wide button as the end-service control.
			// Other types use the two-button row, where the right button pauses or continues
			// depending on whether the state is in-serving or stopped.
			if (mOrderInfo.getLeaseType().equals("3")
					|| mOrderInfo.getLeaseType()
							.equals("4")) {
				((LinearLayout) findViewById(R.id.ll_in_position))
						.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.ll_right))
						.setVisibility(View.GONE);
				((TextView) findViewById(R.id.tv_inposition_new_order))
						.setText(getResources().getString(
								R.string.text_end_server));
			} else {
				((LinearLayout) findViewById(R.id.ll_in_position))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.ll_right))
						.setVisibility(View.VISIBLE);

				((TextView) findViewById(R.id.tv_in_position))
						.setText(getResources().getString(
								R.string.text_end_server));
				if (orderState == GlobalConsts.TYPE_IN_SERVING) {
					((TextView) findViewById(R.id.tv_refuse_order))
							.setText(getResources().getString(
									R.string.text_stop_server));
				} else {
					((TextView) findViewById(R.id.tv_refuse_order))
							.setText(getResources().getString(
									R.string.text_continue_server));
				}
			}
			break;
		}

		// These lookups run after the switch; the listener calls below rebind all four buttons
		// whatever state was chosen.
		rental_status = (TextView) findViewById(R.id.rental_state);
		tv_start_where = (TextView) findViewById(R.id.tv_start_where);
		tv_to_where = (TextView) findViewById(R.id.tv_to_where);
		rental_time = (TextView) findViewById(R.id.rental_time);

		((TextView) findViewById(R.id.tv_in_position))
				.setOnClickListener(CheckMapActivity.this);
		((TextView) findViewById(R.id.tv_refuse_order))
				.setOnClickListener(CheckMapActivity.this);
		((TextView) findViewById(R.id.tv_inposition_new_order))
				.setOnClickListener(CheckMapActivity.this);
		((TextView) findViewById(R.id.tv_call_passenger))
				.setOnClickListener(CheckMapActivity.this);
		mMapView = (MapView) findViewById(R.id.map);

		mBaidumap = mMapView.getMap();
		mBaidumap.setOnMapClickListener(this);

		// 初始化路线方案索索引
		mSearch = RoutePlanSearch.newInstance();
		// This activity receives the route results through onGetDrivingRouteResult.
		mSearch.setOnGetRoutePlanResultListener(this);

		rental_status.setText(OrderUtils.getRentalTypeStr(Integer
				.parseInt(mOrderInfo.getLeaseType())));
		String dateText = mOrderInfo.getBeginDate();
		// Drops the text after the last colon, for example "10:30:45" becomes "10:30". The begin
		// date must contain a colon, since substring(0, -1) throws.
		String time = dateText.substring(0, dateText.lastIndexOf(":"));
		rental_time.setText(time);
		tv_start_where.setText(String.valueOf(mOrderInfo.getBeginLocation()));
		tv_to_where.setText(String.valueOf(mOrderInfo.getEndLocation()));
		mProgressDialog = new MyProgressDialog(this, mHandler);
		mProgressDialog.show();
	}

	/**
	 * 开始路径规划
	 */
	private void _startRouteSearch() {
		// Plans a driving route from (X1, Y1) to (X2, Y2), passed as LatLng latitude and
		// longitude. The answer arrives later in onGetDrivingRouteResult.
		if (mOrderInfo != null) {
			// 设置起终点坐标
			LatLng stPoi = new LatLng(mOrderInfo.getX1(), mOrderInfo.getY1());
			LatLng enPoi = new LatLng(mOrderInfo.getX2(), mOrderInfo.getY2());
			// 驾车路线规划
			PlanNode startNode = PlanNode.withLocation(stPoi);
			PlanNode endNode = PlanNode.withLocation(enPoi);
			mSearch.drivingSearch(new DrivingRoutePlanOption().from(startNode)
					.to(endNode));
		}
	}

	/**
	 * Sends the accept or refuse answer with the order code, the car ID stored for that order's
	 * message, and the flag. The reply comes back to mHandler as CMD_DRIVER_RESPONSE_ORDER.
	 */
	private void responseOrder(int flag) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("orderID", mOrderInfo.getOrderCode());
		map.put("carID", mDbHelper.getMessageCarId(mOrderInfo.getOrderCode()));
		map.put("flag", flag);
		new NetWorkUtil(mHandler).responseOrder(map);
	}

	/**
	 * Returns the current order to the caller under "orderInfo" with the given result code, then
	 * closes.
	 */
	private void FinishActivity(int resultCode) {
		Intent intent = new Intent();
		intent.putExtra("orderInfo", mOrderInfo);
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void onClick(android.view.View v) {
		// The state is parsed again on each click, so the branches below always follow the latest
		// state set by a network reply.
		int orderState = Integer.parseInt(mOrderInfo.getOrderState());
		switch (v.getId()) {
		case R.id.tv_call_passenger:
			LayoutInflater inflaterCallPhone = LayoutInflater
					.from(CheckMapActivity.this);
			RelativeLayout layoutCallPhone = (RelativeLayout) inflaterCallPhone
					.inflate(R.layout.dialog_menu, null);
			TextView hint = (TextView) layoutCallPhone
					.findViewById(R.id.tv_dialog_text);
			hint.setText("即将为您拨通乘车人电话");
			Button btnPositive = (Button) layoutCallPhone
					.findViewById(R.id.btn_positive_callPhone);
			btnPositive.setOnClickListener(this);
			Button btnNegative = (Button) layoutCallPhone
					.findViewById(R.id.btn_negative_callphone);
			btnNegative.setOnClickListener(this);
			// The dialog is shown before its content is set, because the window content of an
			// AlertDialog is replaced only after show creates it.
			callPhoneDialog = new AlertDialog.Builder(CheckMapActivity.this).create();
			callPhoneDialog.show();
			callPhoneDialog.getWindow().setContentView(layoutCallPhone);
			break;
		case R.id.tv_in_position:
			// Arrival is confirmed through showReminder, whose positive button sends
			// driverInPlace. If another order is already running, only a warning is shown and
			// operation has no effect.
			if (orderState == GlobalConsts.TYPE_WAITING_FOR_SERVER) {
				operation = OPERATION_IN_POSITION;
				if (mOrderInfo.isAnotherOrderStarted(mOrderInfo)) {
					initDialog(
							getResources().getString(
									R.string.text_another_order_started),
							R.layout.dialog_remind_running_order, false);
				} else {
					showReminder(getResources().getString(
							R.string.text_ready_to_in_position));
				}
			} else if (orderState == GlobalConsts.TYPE_WAITING_SEND) {
				// In the timeout view this same button removes the expired order locally and
				// returns result code 10. Otherwise it accepts the order, and flag is stored first
				// so the reply handler knows the answer.
				if (mDbHelper.getRemainSecondsOfNewOrder(mOrderInfo
						.getOrderCode()) == 0) {
					mDbHelper.deleteNewOrder(mOrderInfo.getOrderCode());
					FinishActivity(10);
				} else {
					mProgressDialog.show();
					flag = NetWorkUtil.DRIVER_RESPONSE_ACCEPT;
					responseOrder(NetWorkUtil.DRIVER_RESPONSE_ACCEPT);
				}
			} else if (orderState == GlobalConsts.TYPE_IN_SERVING || orderState == GlobalConsts.TYPE_STOPPED) {
				// Finishing asks for confirmation first; button_positive then records endDate and
				// opens the extra-charge dialog.
				confirmType = ConfirmOrderActivity.TYPE_CONFIRM_FINISH;
				operation = OPERATION_FINISH_ORDER;
				showReminder(getResources().getString(
						R.string.text_ready_to_finish_order));
			}
			break;
		case R.id.tv_refuse_order:
			if (orderState == GlobalConsts.TYPE_WAITING_SEND) {
				// Refusing is sent only while the countdown is still running; after the timeout
				// the click does nothing.
				if (mDbHelper.getRemainSecondsOfNewOrder(mOrderInfo
						.getOrderCode()) != 0) {
					mProgressDialog.show();
					flag = NetWorkUtil.DRIVER_RESPONSE_REFUSE;
					responseOrder(NetWorkUtil.DRIVER_RESPONSE_REFUSE);
				}
			} else if (orderState == GlobalConsts.TYPE_WAITING_FOR_SERVER) {
				// The cancel dialog's btnPositive sends driverCancelOrder.
				initDialog(
						"取消订单将会扣除您100个积分哦，您确定要取消吗？",
						R.layout.dialog_server_order, false);
			} else if (orderState == GlobalConsts.TYPE_STOPPED) {
				// Continuing a paused order is blocked while another order is running; otherwise
				// it is confirmed and sent by button_positive.
				if (mOrderInfo.isAnotherOrderStarted(mOrderInfo)) {
					initDialog(
							getResources().getString(
									R.string.text_another_order_started),
							R.layout.dialog_remind_running_order, false);
				} else {
					operation = OPERATION_CONTINUE_ORDER;
					showReminder(getResources().getString(
							R.string.text_ready_to_continue_order));
				}
			} else if (orderState == GlobalConsts.TYPE_IN_SERVING) {
				operation = OPERATION_PAUSE_ORDER;
				showReminder(getResources().getString(
						R.string.text_ready_to_pause_order));
			}
			break;
		case R.id.tv_inposition_new_order:
			// For any state other than in-serving, the wide button starts the service directly,
			// without a reminder. While serving, it records the end time and opens the charge
			// dialog without text.
			if (orderState != GlobalConsts.TYPE_IN_SERVING) {
				if (mOrderInfo.isAnotherOrderStarted(mOrderInfo)) {
					initDialog(
							getResources().getString(
									R.string.text_another_order_running),
							R.layout.dialog_remind_running_order, false);
				} else {
					mProgressDialog.show();
					new NetWorkUtil(mHandler).driverStartServer(mOrderInfo
							.getOrderCode());
				}
			} else {
				confirmType = ConfirmOrderActivity.TYPE_CONFIRM_FINISH;
				endDate = MyTimeUtil.getCurrentTimeStr();
				initDialog(null, R.layout.dialog_server_order_finished, true);
			}
			break;
		// Sends the typed charges as ints, so fractions are cut off, for example a parking charge
		// of 12.9 arrives as 12. Request code 10 is answered in onActivityResult.
		case R.id.btn_confirm:
			dialog.dismiss();
			Intent intent = new Intent(this, ConfirmOrderActivity.class);
			intent.putExtra("orderInfo", mOrderInfo);
			intent.putExtra("confirmType", confirmType);
			intent.putExtra("distance", distanceCount);
			intent.putExtra("extraCharge", (int) extraCount);
			intent.putExtra("parkCost", (int) parkCost);
			intent.putExtra("roadCost", (int) roadCost);
			intent.putExtra("bridgeCost", "");
			intent.putExtra("otherCost", (int) otherCost);
			intent.putExtra("endDate", endDate);
			startActivityForResult(intent, 10);
			break;
		case R.id.btn_negative:
			dialog.dismiss();
			break;
		case R.id.btn_negative_callphone:
			callPhoneDialog.dismiss();
			break;
		case R.id.btn_positive_callPhone:
			callPhoneDialog.dismiss();
			Intent in = new Intent();
			// ACTION_CALL dials at once rather than opening the dialer; the platform requires the
			// CALL_PHONE permission for it.
			in.setAction(Intent.ACTION_CALL);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.setData(Uri.parse("tel:" + mOrderInfo.getPassmagerPhone()));
			startActivity(in);
			break;
		case R.id.btn_ok:
			dialog.dismiss();
			// After a successful refuse, closing the result dialog also closes this screen with
			// result code 10; after an accept it only dismisses.
			if (flag == NetWorkUtil.DRIVER_RESPONSE_REFUSE) {
				FinishActivity(10);
			}
			break;
		case R.id.btn_cancel_dialog:
			toLoginDialog.dismiss();
			break;
		// The session-timeout dialog's confirm button clears every stored server order and sends
		// the user to login.
		case R.id.btn_yes:
			toLoginDialog.dismiss();
			CarRentalDriverApplication.mDbHelper.deleteAllServerOrder();
			Intent in1 = new Intent(this, LoginActivity.class);
			startActivity(in1);
			finish();
			break;
		case R.id.button_negative:
			dialogOrderReminder.dismiss();
			break;
		case R.id.button_positive:
			dialogOrderReminder.dismiss();
			// Runs whatever onClick stored in operation before showReminder, so operation must be
			// set before every showReminder call.
			switch (operation) {
			case OPERATION_IN_POSITION:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverInPlace(mOrderInfo
						.getOrderCode());
				break;
			case OPERATION_START_ORDER:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverStartServer(mOrderInfo
						.getOrderCode());
				break;
			case OPERATION_FINISH_ORDER:
				endDate = MyTimeUtil.getCurrentTimeStr();
				initDialog(getResources().getString(R.string.text_order_finished),
                        R.layout.dialog_server_order_finished, true);
				break;
			case OPERATION_PAUSE_ORDER:
				// The pause end time and the stop mode are recorded now, because the pause reply
				// opens the charge dialog that ConfirmOrderActivity later uses.
				endDate = MyTimeUtil.getCurrentTimeStr();
				confirmType = ConfirmOrderActivity.TYPE_CONFIRM_STOP;
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverPauseOrder(mOrderInfo
						.getOrderCode());
				break;
			case OPERATION_CONTINUE_ORDER:
				mProgressDialog.show();
				new NetWorkUtil(mHandler).driverContinueOrder(mOrderInfo
						.getOrderCode());
				break;
			}
			break;
		case R.id.btnReminder:
			dialog.dismiss();
			break;
		case R.id.btnNegative:
			dialog.dismiss();
			break;
		// Confirms the cancel dialog; the reason sent is the literal "无".
		case R.id.btnPositive:
			dialog.dismiss();
			mProgressDialog.show();
			new NetWorkUtil(mHandler).driverCancelOrder(mOrderInfo
					.getOrderCode(), "无");
			break;
		// Skips the typed charges and sends zeros, with the same distance, mode and end time as
		// btn_confirm.
		case R.id.btn_no_extra_charge:
			dialog.dismiss();
			Intent intent1 = new Intent(this, ConfirmOrderActivity.class);
			intent1.putExtra("orderInfo", mOrderInfo);
			intent1.putExtra("confirmType", confirmType);
			intent1.putExtra("distance", distanceCount);
			intent1.putExtra("extraCharge", 0);
			intent1.putExtra("parkCost", 0);
			intent1.putExtra("roadCost", 0);
			intent1.putExtra("bridgeCost", "");
			intent1.putExtra("otherCost", 0);
			intent1.putExtra("endDate", endDate);
			startActivityForResult(intent1, 10);
			break;
		// The title back button gives result code 8 with the current order, the same as the
		// hardware back key.
		case R.id.btn_title_left:
			Intent inte = new Intent();
			inte.putExtra("orderInfo", mOrderInfo);
			setResult(8, inte);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 10 from ConfirmOrderActivity is forwarded up, with the order it
		// returned, and closes this screen; data must then be non-null. Any other code leaves this
		// screen open.
		if (resultCode == 10) {
			Order orderInfo = (Order) data.getSerializableExtra("orderInfo");
			Intent intent = new Intent();
			intent.putExtra("orderInfo", orderInfo);
			setResult(10, intent);
			finish();
		}
	}

	// 设置是否使用默认图标
	private boolean useDefaultIcon;

	/**
	 * Route overlay whose start and end markers are the icon_st and icon_en drawables when
	 * useDefaultIcon is true, and null when it is false.
	 */
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_st);
			}
			return null;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			if (useDefaultIcon) {
				return BitmapDescriptorFactory
						.fromResource(R.drawable.icon_en);
			}
			return null;
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// The progress dialog shown at the end of _initView is dismissed whatever the outcome.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			// An ambiguous-route error gets its own "too close" message; every other failure,
			// including a null result, gets the generic no-result message.
			if (result != null && result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				showToast(R.string.msg_too_close);
			} else {
				showToast(R.string.msg_no_result);
			}
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			route = result.getRouteLines().get(0);
			// The distance is divided by 1000 for the kilometre label and the duration by 60 for
			// minutes, both in integer division. For example 12500 and 1530 give "约25分钟  12公里".
			String s = route.getDistance() / 1000 + "公里";
			int minute = route.getDuration() / 60;
			((TextView) findViewById(R.id.tv_distance_time)).setText("约"
					+ minute + "分钟  " + s);
			MyDrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaidumap);
			// The overlay also receives marker clicks, and zoomToSpan fits the camera to the whole
			// route after it is added.
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
		}
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
	}

	@Override
	public void onMapClick(LatLng point) {
		// Any tap on the map closes an open info window.
		mBaidumap.hideInfoWindow();
	}

	@Override
	public boolean onMapPoiClick(MapPoi poi) {
		return false;
	}

	@Override
	protected void onPause() {
		// The MapView must follow the activity lifecycle; its pause, resume and destroy are
		// forwarded here.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Sets the exit flag before tearing down the views, so network replies that arrive after
		// destruction are ignored by handleMessage.
		mHandler.setExit(true);
		mSearch.destroy();
		mMapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread and handles the timeout of the accept countdown and every
	 * NetWorkUtil reply. Each reply checks arg1 for network success, then switches on the JSON
	 * "result", defaulting to SYSTEM_RESPONSE_ERROR when it is missing. It is a field initializer,
	 * so it exists before onCreate passes it to MyProgressDialog.
	 */
	private MyHandler mHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (!getExit()) {
				// Every reply except DIALOG_TIMEOUT closes the busy indicator. The timeout case
				// closes it itself, so its toast appears only when the dialog was still open.
				if (msg.what != GlobalConsts.DIALOG_TIMEOUT && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				switch (msg.what) {
				case GlobalConsts.DIALOG_TIMEOUT:// 网络超时
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						showToast(R.string.msg_network_timeout);
					}
					break;
				case NetWorkUtil.CMD_DRIVER_IN_PLACE:// 司机到位响应
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
								showToast(R.string.msg_system_response_error);
								break;
							case NetWorkUtil.SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							case NetWorkUtil.RESULT_OK:
								// The state is changed in memory and in the stored server order,
								// then broadcast so other screens see the arrival, and the single
								// start-service button is shown.
								mOrderInfo
										.setOrderState(String
												.valueOf(GlobalConsts.TYPE_ALREADY_IN_POSITION));
								mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(),
										GlobalConsts.TYPE_ALREADY_IN_POSITION);
								Intent intent = new Intent(
										"com.evbevex.driver.ACTION_ORDERSTATE_CHANGED");
								intent.putExtra("orderInfo", mOrderInfo);
								sendBroadcast(intent);

								((LinearLayout) findViewById(R.id.ll_right))
										.setVisibility(View.GONE);
								((LinearLayout) findViewById(R.id.ll_in_position))
										.setVisibility(View.VISIBLE);
								((TextView) findViewById(R.id.tv_inposition_new_order))
										.setText(getResources()
												.getString(
														R.string.text_start_server));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						showToast(R.string.msg_network_error);
					}
					break;
				case ORDER_ACCEPT_TIMEOUT:
					setOrderTimeOutView();
					break;
				case NetWorkUtil.CMD_DRIVER_STARTSERVER:// 开始服务响应
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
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
								// On start the order moves to in-serving with a start time, the
								// buttons switch to the end or pause layout by lease type, and
								// distance counting begins for this order code.
								mOrderInfo
										.setOrderState(String
												.valueOf(GlobalConsts.TYPE_IN_SERVING));
								mOrderInfo.setStartExcuteDate(MyTimeUtil
										.getCurrentTimeStr());
								mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(),
										GlobalConsts.TYPE_IN_SERVING);
								int leaseType = Integer.parseInt(mOrderInfo
										.getLeaseType());
								if (leaseType == GlobalConsts.TYPE_AIRPORT_PICK
										|| leaseType == GlobalConsts.TYPE_AIRPORT_SEND) {
									((TextView) findViewById(R.id.tv_inposition_new_order))
											.setText(getResources()
													.getString(
															R.string.text_end_server));
								} else {
									((LinearLayout) findViewById(R.id.ll_in_position))
											.setVisibility(View.GONE);
									((LinearLayout) findViewById(R.id.ll_right))
											.setVisibility(View.VISIBLE);

									((TextView) findViewById(R.id.tv_in_position))
											.setText(getResources()
													.getString(
															R.string.text_end_server));
									((TextView) findViewById(R.id.tv_refuse_order))
											.setText(getResources()
													.getString(
															R.string.text_stop_server));
								}

								initDialog("开始统计服务路程",
										R.layout.dialog_remind, false);
								CarRentalDriverApplication.startCountDistance(
										CheckMapActivity.this, mOrderInfo.getOrderCode());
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
				case NetWorkUtil.CMD_DRIVER_RESPONSE_ORDER:// 接单/拒单响应
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
								showToast(R.string.msg_system_response_error);
								break;
							// An expired session offers a trip to login; its buttons are handled
							// by btn_cancel_dialog and btn_yes in onClick.
							case NetWorkUtil.SESSION_TIMEOUT:
								toLoginDialog = DialogUtil.showDialog(
										CheckMapActivity.this,
										R.layout.dialog_normal, getResources()
												.getString(
														R.string.msg_session_timeout),
										getResources().getString(
												R.string.text_btn_cancel),
										getResources().getString(
												R.string.text_btn_confirm),
										CheckMapActivity.this);
								break;
							// A result of -1 marks the new order invalid, shows the server message
							// and closes with result code 9.
							case -1:
								mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
								showMsg(json.getString("msg"));
								FinishActivity(9);
								break;
							case NetWorkUtil.RESULT_OK:
								((TextView) findViewById(R.id.tv_in_position))
										.setText(getResources().getString(
												R.string.text_in_position));
								((TextView) findViewById(R.id.tv_refuse_order))
										.setText(getResources().getString(
												R.string.text_cancel_order));
								// Both accept and refuse mark the new order invalid and its
								// message handled, which stops the countdown loop and keeps the
								// order from being offered again.
								mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
								mDbHelper.setMessageHandled(mOrderInfo.getOrderCode());
								if (flag == NetWorkUtil.DRIVER_RESPONSE_ACCEPT) {
									dialog = DialogUtil
									.getDialog(
											CheckMapActivity.this,
											R.layout.dialog_new_order,
											R.drawable.icon_accept_success_dialog,
											"您已接单成功，奖励您100个积分",
											"好的",
											CheckMapActivity.this);
									mOrderInfo.setOrderState(String
											.valueOf(GlobalConsts.TYPE_WAITING_FOR_SERVER));
									mOrderInfo.setServerOrderState(
											mOrderInfo.getOrderCode(),
											GlobalConsts.TYPE_WAITING_FOR_SERVER);
								} else if (flag == NetWorkUtil.DRIVER_RESPONSE_REFUSE) {
									dialog = DialogUtil
									.getDialog(
											CheckMapActivity.this,
											R.layout.dialog_new_order,
											R.drawable.icon_refuse_succe_dialog,
											"您拒绝了此单，将扣除您100个积分",
											"知道了",
											CheckMapActivity.this);
									// The refuse dialog cannot be closed by an outside tap, so
									// btn_ok is the way out and it closes the screen.
									dialog.setCanceledOnTouchOutside(false);
									mOrderInfo.setOrderState(String
											.valueOf(GlobalConsts.TYPE_CANCELED));
									((TextView) findViewById(R.id.tv_in_position))
											.setVisibility(View.GONE);
									((TextView) findViewById(R.id.tv_refuse_order))
											.setVisibility(View.GONE);
								}
								break;
							// A result of 0 treats the order as canceled, marks it invalid and
							// closes with result code 9.
							case 0:
								mOrderInfo
										.setOrderState(String
												.valueOf(GlobalConsts.TYPE_CANCELED));
								mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
								showMsg(json.getString("msg"));
								FinishActivity(9);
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
				case NetWorkUtil.CMD_PAUSE_ORDER:// 暂停服务响应
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							case NetWorkUtil.RESULT_OK:
								// A successful pause stores the pause time, switches the right
								// button to continue, and opens the charge dialog. It reads the
								// last recorded distance for ConfirmOrderActivity and stops
								// distance counting.
								mOrderInfo.setPauseDate(MyTimeUtil
										.getCurrentTimeStr());
								mOrderInfo.setOrderState(String
										.valueOf(GlobalConsts.TYPE_STOPPED));
								((TextView) findViewById(R.id.tv_refuse_order))
										.setText(R.string.text_continue_server);
								initDialog(getResources().getString(
										R.string.text_order_stopped),
										R.layout.dialog_server_order_finished,
										true);
								ContentValues values = mDbHelper
										.getLatestRoadRecord(mOrderInfo
												.getOrderCode());
								if (values != null) {
									distanceCount = values
											.getAsInteger("distance");
								}
								CarRentalDriverApplication
										.stopCountDistance(mOrderInfo
												.getOrderCode());
								mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(),
										GlobalConsts.TYPE_STOPPED);
								break;
							default:
								break;
							}
						} catch (Exception e) {
							showToast(R.string.msg_system_response_error);
							e.printStackTrace();
						}
					} else {
						showToast(R.string.msg_network_error);
					}
					break;

				case NetWorkUtil.CMD_CONTINUE_ORDER:// 继续服务响应
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							case NetWorkUtil.SYSTEM_ERROR:
								showToast(R.string.msg_system_error);
								break;
							case NetWorkUtil.RESULT_OK:
								// Continuing restores in-serving with a continue time, switches
								// the button back to pause, and restarts distance counting.
								showToast(R.string.msg_success);
								mOrderInfo.setOrderState(String
										.valueOf(GlobalConsts.TYPE_IN_SERVING));
								mOrderInfo.setContinueDate(MyTimeUtil
										.getCurrentTimeStr());
								mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(),
										GlobalConsts.TYPE_IN_SERVING);
								((TextView) findViewById(R.id.tv_refuse_order))
										.setText(R.string.text_stop_server);
								CarRentalDriverApplication
										.startCountDistance(CheckMapActivity.this,
												mOrderInfo.getOrderCode());
								break;
							default:
								break;
							}
						} catch (Exception e) {
							showToast(R.string.msg_system_response_error);
							e.printStackTrace();
						}
					} else {
						showToast(R.string.msg_network_error);
					}
					break;
				case NetWorkUtil.CMD_DRIVER_CANCEL_ORDER:
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil json = new JsonUtil(String.valueOf(msg.obj));
							switch (json.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
							// A result of 0 only shows the server message; the order stays as it
							// was.
							case 0:
								showMsg(json.getString("msg"));
								break;
							// A successful cancel removes the stored server order and returns
							// result code 9.
							case NetWorkUtil.RESULT_OK:
								showToast(R.string.msg_success);
								mOrderInfo.setOrderState(String
										.valueOf(GlobalConsts.TYPE_CANCELED));
								mDbHelper
										.deleteServerOrder(mOrderInfo.getOrderCode());
								FinishActivity(9);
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
				}
			}
		}
	};

	// 按返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns result code 8 with the current order instead of the default back
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("orderInfo", mOrderInfo);
			setResult(8, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inflates viewId and shows it as the shared dialog. The text is set only when dialogString is
	 * non-null, and each optional button is wired only if the layout has it. With finish set to
	 * true the layout must contain the two charge buttons, the three charge fields and the total
	 * view, which are bound here for afterTextChanged.
	 */
	private void initDialog(String dialogString, int viewId, boolean finish) {
		LayoutInflater inflater = LayoutInflater.from(CheckMapActivity.this);
		LinearLayout layout = (LinearLayout) inflater
				.inflate(viewId, null);
		if (dialogString != null) {
			TextView textDialog = (TextView) layout
					.findViewById(R.id.tv_dialog_text);
			textDialog.setText(dialogString);
		}

		Button btnPositive = (Button) layout.findViewById(R.id.btn_positive);
		if (btnPositive != null) {
			btnPositive.setOnClickListener(this);
		}

		Button btnNegative = (Button) layout.findViewById(R.id.btn_negative);
		if (btnNegative != null) {
			btnNegative.setOnClickListener(this);
		}
		Button btnNegative2 = (Button) layout.findViewById(R.id.btnNegative);
		if (btnNegative2 != null) {
			btnNegative2.setOnClickListener(this);
		}
		Button btnPositive2 = (Button) layout.findViewById(R.id.btnPositive);
		if (btnPositive2 != null) {
			btnPositive2.setOnClickListener(this);
		}
		Button btnReminder = (Button) layout.findViewById(R.id.btnReminder);
		if (btnReminder != null) {
			btnReminder.setOnClickListener(this);
		}
		if (finish) {
			((Button) layout.findViewById(R.id.btn_no_extra_charge))
					.setOnClickListener(CheckMapActivity.this);
			((Button) layout.findViewById(R.id.btn_confirm))
					.setOnClickListener(CheckMapActivity.this);
			etHighwayCharge = (EditText) layout.findViewById(R.id.et_high_way_charge);
			etHighwayCharge.addTextChangedListener(this);
			etParkCharge = (EditText) layout.findViewById(R.id.et_park_charge);
			etParkCharge.addTextChangedListener(this);
			etOtherCharge = (EditText) layout.findViewById(R.id.et_other_charge);
			etOtherCharge.addTextChangedListener(this);
			totalCharge = (TextView) layout
					.findViewById(R.id.tv_total_extra_charge);
		}
		dialog = new AlertDialog.Builder(CheckMapActivity.this).create();
		dialog.show();
		// Clearing this flag lets the charge fields in the dialog bring up the soft keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setContentView(layout);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Any edit in one of the three fields re-reads all three and shows the new total. For example,
	 * "15", an empty field and "2.5" give 17.5, shown as "￥17.5". An empty field counts as 0.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		roadCost = "".equals(etHighwayCharge.getText().toString()) ? 0
				: Double.parseDouble(etHighwayCharge.getText().toString());
		parkCost = "".equals(etParkCharge.getText().toString()) ? 0 : Double
				.parseDouble(etParkCharge.getText().toString());
		otherCost = "".equals(etOtherCharge.getText().toString()) ? 0 : Double
				.parseDouble(etOtherCharge.getText().toString());
		extraCount = roadCost + otherCost + parkCost;
		totalCharge.setText("￥" + extraCount);
	}

	/**
	 * 显示提醒信息
	 * 
	 * @param text
	 */
	private void showReminder(String text) {
		// The reminder's two buttons reach onClick as button_positive and button_negative, and an
		// outside tap cannot dismiss it. The pending operation therefore runs only on an explicit
		// confirm.
		dialogOrderReminder = DialogUtil.showOrderReminder(CheckMapActivity.this,
				text, this);
		dialogOrderReminder.setCanceledOnTouchOutside(false);
	}
}
