/*
 * Shows one driver order and moves it through its life cycle: answering a new order before a
 * countdown runs out, reporting arrival, and starting, pausing, continuing and finishing service.
 * For ended or canceled orders it shows the order's cost details instead. onCreate picks a layout
 * from the order state and may fetch fresh order or cost data. onResume binds the buttons for the
 * current state and plans a driving route from the current location to the order's start point.
 * Touch and click handlers confirm an action in a dialog and then send a NetWorkUtil request; each
 * reply reaches mHandler, which updates mOrderInfo, the local database, the views and the distance
 * counting. Two background threads post countdown and elapsed-time refreshes to the same handler,
 * and finishResult hands the order back to the caller.
 */
package com.evbevex.driver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.framework.DensityUtil;
import com.evbevex.framework.MyHandler;
import com.evbevex.map.CheckMapActivity;
import com.evbevex.map.MyLocation;
import com.evbevex.model.Order;
import com.evbevex.net.NetUtil;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.DialogUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.MyTimeUtil;
import com.evbevex.util.OrderUtils;
import com.evbevex.view.MyProgressDialog;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own action buttons through onTouch and receives the driving-route result from the
 * search started in startLocation. It also watches the three charge fields of the finish dialog.
 * Clicks from the title bar and from every dialog built here are routed to onClick.
 */
public class OrderDetailsActivity extends BaseActivity implements View.OnTouchListener, OnGetRoutePlanResultListener,
        TextWatcher {
    /**
     * Created again in startLocation on each resume while the network is connected; its result
     * arrives in onGetDrivingRouteResult.
     */
    private RoutePlanSearch mSearch = null;
    /**
     * Hold the planned route length and driving time from the current position to the order's
     * start point, or "未知" when planning fails.
     */
    private TextView tv_distance;
    private TextView tv_duration;
    /**
     * Line showing distance driven and service time, with both numbers in green; only
     * DATE_REFRESHED, the order reply, the start and continue replies and a result code 8 change
     * its text.
     */
    private TextView tv_time_distance;
    private MyProgressDialog mProgressDialog;

    /**
     * The order on screen, restored from the saved state or the "data" intent extra. It is
     * replaced whole by the server copy, by a returned activity result, or on restore. Its state
     * string selects the layout, the buttons, the button meanings and whether the worker threads
     * keep running.
     */
    private Order mOrderInfo;

    /**
     * Left action button; depending on state it cancels, pauses or continues, and it is hidden for
     * airport orders once they are in position.
     */
    private TextView tvStopContinueServer;
    private TextView tvEndServer;
    /**
     * Set by the countdown thread, so the onResume call to _initView, which runs again on every
     * resume, starts no second countdown.
     */
    private boolean isClockStarted;
    /**
     * Set in onTouch just before the response request is sent, then read by the reply and by the
     * btn_ok click to tell an accept from a refuse.
     */
    private boolean isAccepted;
    private TextView tv_remain_time;
    /**
     * Holds the most recent dialog from initDialog or DialogUtil.getDialog; each new dialog
     * replaces the reference, so dismiss() in onClick closes the latest one.
     */
    private Dialog dialog;
    private LinearLayout layoutStopContinue;
    private LinearLayout layoutAcceptRefuse;
    private LinearLayout layoutRefused;
    private LinearLayout layoutAccepted;
    /**
     * Seconds left to answer a new order, read from the database in onCreate for TYPE_WAITING_SEND
     * only; zero or less disables both answer buttons in _initView.
     */
    private int remainTime;
    private Dialog toLoginDialog;
    /**
     * Confirmation dialog from showReminder; its positive button runs whatever operation holds.
     */
    private Dialog dialogOrderReminder;

    /**
     * Message codes posted by the elapsed-time thread (DATE_REFRESHED, every ten seconds) and by
     * the countdown thread (UPDATE_UI, every second).
     */
    private static final int DATE_REFRESHED = 99;
    private static final int UPDATE_UI = 100;

    /**
     * Distance from the latest road record, saved when a pause succeeds and passed as "distance"
     * to ConfirmOrderActivity; it stays 0 if no pause succeeded in this instance.
     */
    private int distanceCount;
    /**
     * Action chosen in onTouch and carried out only when the driver presses button_positive in the
     * reminder dialog; holds one of the OPERATION_ constants below.
     */
    private int operation;
    private static final int OPERATION_IN_POSITION = 1;
    private static final int OPERATION_START_ORDER = 2;
    private static final int OPERATION_FINISH_ORDER = 3;
    private static final int OPERATION_PAUSE_ORDER = 4;
    private static final int OPERATION_CONTINUE_ORDER = 5;
    /**
     * True once an elapsed-time thread has started, false again after a successful pause; onResume
     * starts a thread only while it is false.
     */
    private boolean isStartCountDistance;

    private DBHelper mDbHelper;
    /**
     * Current time taken when the driver confirms a pause or a finish, passed on as "endDate" to
     * ConfirmOrderActivity.
     */
    private String endDate;
    /**
     * ConfirmOrderActivity type: set to TYPE_CONFIRM_FINISH in onTouch for a finish, or to
     * TYPE_CONFIRM_STOP when a pause is confirmed in onClick.
     */
    private int confirmType;
    /**
     * Bound only when initDialog is called with hasChargeFields true; afterTextChanged reads all
     * three on every edit.
     */
    private EditText etHighwayCharge;
    private EditText etParkCharge;
    private EditText etOtherCharge;
    /**
     * Recomputed together in afterTextChanged: the highway field feeds roadCost, and extraCount is
     * the sum of the three charges.
     */
    private double extraCount;
    private double roadCost;
    private double parkCost;
    private double otherCost;
    private TextView totalCharge;
    private Dialog callPhoneDialog;
    /**
     * Cost views of the history layout, bound in _initHistoryView and filled by the
     * CMD_GET_ORDER_COST reply.
     */
    private TextView tv_account_paid;
    private TextView tv_run_distance;
    private TextView tv_coast_time;
    private TextView tv_extra_coast;
    private String overKmDes;
    private String overHourDes;

    /**
     * Single receiver for network replies and for the two worker threads, so mOrderInfo and the
     * views change only inside handleMessage.
     */
    private MyHandler mHandler = new MyHandler() {

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy calls setExit(true), late replies and thread messages are dropped,
            // and the elapsed-time loop ends.
            if (!getExit()) {
                // Every reply closes the progress dialog first, because each network call in this
                // class shows it before sending the request. A timeout closes it in its own case.
                if (msg.what != GlobalConsts.DIALOG_TIMEOUT && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                switch (msg.what) {
                    case UPDATE_UI: {
                        // The countdown sends the loop index, starting at 0. With remainTime 30,
                        // the first message shows 29 and the last one (index 29) shows 0.
                        int elapsedSeconds = Integer.parseInt(String.valueOf(msg.obj));
                        int secondsLeft = remainTime - elapsedSeconds - 1;
                        tv_remain_time.setText(String.valueOf(secondsLeft));
                    }
                        break;

                    case DATE_REFRESHED: {// 刷新服务时长和行驶里程
                        // Takes the newest stored distance for this order; when the record has no
                        // "distance" value, 0 is shown, and the minutes come from getDuration.
                        ContentValues map = mDbHelper.getLastRoadMap(mOrderInfo.getOrderCode());
                        if (map.getAsInteger("distance") != null) {
                            int distance = map.getAsInteger("distance");
                            tv_time_distance.setText(setTextSpan(distance, getDuration()));
                        } else {
                            tv_time_distance.setText(setTextSpan(0, getDuration()));
                        }
                    }
                        break;

                    case GlobalConsts.DIALOG_TIMEOUT:// 网络超时返回
                        // The toast appears only if the progress dialog is still up, so a reply
                        // that already closed it suppresses the timeout message.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            showToast(R.string.msg_network_timeout);
                        }
                        break;
                    case NetWorkUtil.CMD_DRIVER_IN_PLACE:// 司机端向乘客端发送状态信息回调
                        // Each reply case shows a network-error toast when arg1 is not NETWORK_OK.
                        // A JSON parse failure is printed only, and a result code not listed in
                        // the inner switch is ignored without a message.
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                        showToast(R.string.msg_system_response_error);
                                        break;
                                    case NetWorkUtil.RESULT_OK:// 发送状态信息成功
                                        // Arrival accepted: the left button is hidden and the
                                        // right button becomes start service. The new state is
                                        // kept both in the order object and, through
                                        // setServerOrderState, for the stored server order.
                                        initDialog("您已成功发送状态", R.layout.dialog_remind, false);
                                        tvStopContinueServer.setVisibility(View.GONE);
                                        tvEndServer.setText(getResources().getString(R.string.text_start_server));
                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_ALREADY_IN_POSITION));

                                        mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(), GlobalConsts.TYPE_ALREADY_IN_POSITION);
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(R.string.msg_network_error);
                        }
                        break;
                    case NetWorkUtil.CMD_DRIVER_RESPONSE_ORDER:// 接单或拒单的回调
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));

                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SESSION_TIMEOUT:
                                        // This dialog's btn_cancel_dialog and btn_yes are handled
                                        // in onClick; yes deletes all stored server orders and
                                        // opens LoginActivity.
                                        toLoginDialog = DialogUtil.showDialog(OrderDetailsActivity.this,
                                                R.layout.dialog_normal, getResources()
                                                .getString(R.string.msg_session_timeout), getResources().getString(
                                                R.string.text_btn_cancel), getResources().getString(R.string.text_btn_confirm),
                                                OrderDetailsActivity.this);
                                        break;
                                    // Codes -1 and 0 mean the order can no longer be answered. It
                                    // is marked invalid locally and set to canceled, the server
                                    // message is shown, and the screen closes with result 10.
                                    case -1:
                                    case 0: {
                                        mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_CANCELED));
                                        showMsg(mJson.getString("msg"));
                                        finishResult(10);
                                    }
                                        break;

                                    case NetWorkUtil.SYSTEM_ERROR:
                                        showToast(R.string.msg_system_error);
                                        break;

                                    case NetWorkUtil.RESULT_OK:
                                        // Marked invalid in the new-order table for both answers.
                                        // An accept also stores a server order in the
                                        // waiting-for-service state, while a refuse sets the state
                                        // string "0". The dialog's btn_ok, handled in onClick,
                                        // then closes the screen with result 9 or 10.
                                        mDbHelper.setNewOrderInvalid(mOrderInfo.getOrderCode());
                                        if (isAccepted) {
                                            dialog = DialogUtil.getDialog(OrderDetailsActivity.this, R.layout.dialog_new_order,
                                                    R.drawable.icon_accept_success_dialog, "您已接单成功，奖励您100个积分",
                                                    "好的", OrderDetailsActivity.this);
                                            layoutAccepted.setVisibility(View.VISIBLE);
                                            layoutAcceptRefuse.setVisibility(View.GONE);
                                            mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_WAITING_FOR_SERVER));
                                            mDbHelper.insertServerOrder(mOrderInfo.getOrderCode(), GlobalConsts.TYPE_WAITING_FOR_SERVER);
                                        } else {
                                            dialog = DialogUtil.getDialog(OrderDetailsActivity.this, R.layout.dialog_new_order,
                                                    R.drawable.icon_refuse_succe_dialog, "您拒绝了此单，将扣除您100个积分",
                                                    "知道了", OrderDetailsActivity.this);
                                            layoutRefused.setVisibility(View.VISIBLE);
                                            layoutAcceptRefuse.setVisibility(View.GONE);
                                            mOrderInfo.setOrderState("0");
                                        }
                                        break;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(R.string.msg_network_error);
                        }
                        break;
                    case NetWorkUtil.CMD_DRIVER_STARTSERVER:// 开始执行服务
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                        showToast(R.string.msg_system_response_error);
                                        break;
                                    case NetWorkUtil.SYSTEM_ERROR:
                                        showMsg(mJson.getString("msg"));
                                        break;
                                    case NetWorkUtil.RESULT_OK:// 为成功
                                        int orderType = Integer.parseInt(mOrderInfo.getLeaseType());
                                        // Airport pickup and drop-off orders get no pause or
                                        // continue button, so only other order types show the
                                        // pause text here.
                                        if (orderType != GlobalConsts.TYPE_AIRPORT_PICK && orderType != GlobalConsts.TYPE_AIRPORT_SEND) {
                                            tvEndServer.setText(getResources().getString(R.string.text_end_server));
                                            tvStopContinueServer.setVisibility(View.VISIBLE);
                                            tvStopContinueServer.setText(getResources().getString(
                                                    R.string.text_stop_server));
                                        }
                                        tvEndServer.setText(getResources().getString(R.string.text_end_server));
                                        tv_time_distance.setVisibility(View.VISIBLE);
                                        tv_time_distance.setText(setTextSpan(0, 0));

                                        initDialog("开始统计服务路程", R.layout.dialog_remind, false);

                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_IN_SERVING));

                                        // The start time must be set before UpdateDisTextView
                                        // runs, because getDuration measures elapsed minutes from
                                        // it while no continue date exists.
                                        mOrderInfo.setStartExcuteDate(MyTimeUtil.getCurrentTimeStr());
                                        // 更新数据库中订单状态
                                        mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(), GlobalConsts.TYPE_IN_SERVING);
                                        // 更新服务时长和行驶里程
                                        UpdateDisTextView();
                                        // 发出广播通知订单状态变化
                                        notifyDataChanged("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED", mOrderInfo);

                                        // 开始统计行驶里程
                                        CarRentalDriverApplication
                                                .startCountDistance(OrderDetailsActivity.this, mOrderInfo.getOrderCode());
                                        break;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(R.string.msg_network_error);
                        }
                        break;
                    case NetWorkUtil.CMD_GET_ORDER_BY_ID:// 获取订单详情
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                        showToast(R.string.msg_system_response_error);
                                        break;
                                    case NetWorkUtil.RESULT_OK:
                                        // The server copy replaces mOrderInfo entirely. The flight
                                        // code is read separately for the two airport types, and
                                        // the flight number row is made visible only for airport
                                        // pickup.
                                        JSONObject car = mJson.getJSONObject("order");
                                        mOrderInfo = new Order(new JsonUtil(car.toString()));

                                        String orderType = mOrderInfo.getLeaseType();
                                        if (orderType.equals(String.valueOf(GlobalConsts.TYPE_AIRPORT_PICK))
                                                || orderType.equals(String.valueOf(GlobalConsts.TYPE_AIRPORT_SEND))) {
                                            mOrderInfo.setFtCode(car.getString("ftCode"));
                                            if (orderType.equals(String.valueOf(GlobalConsts.TYPE_AIRPORT_PICK))) {
                                                ((TextView) findViewById(R.id.tv_order_flight_number)).setText(getResources()
                                                        .getString(R.string.text_flight_number)
                                                        + mOrderInfo.getFtCode());
                                                ((TextView) findViewById(R.id.tv_order_flight_number))
                                                        .setVisibility(View.VISIBLE);
                                                ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // A stopped order hides the distance line; an order in
                                        // service shows the stored distance and the minutes since
                                        // start or continue.
                                        int orderState = Integer.parseInt(mOrderInfo.getOrderState());
                                        if (orderState == GlobalConsts.TYPE_STOPPED) {
                                            tv_time_distance.setVisibility(View.INVISIBLE);
                                        } else if (orderState == GlobalConsts.TYPE_IN_SERVING) {
                                            tv_time_distance.setVisibility(View.VISIBLE);
                                            ContentValues map = mDbHelper.getLastRoadMap(mOrderInfo.getOrderCode());
                                            int distance = map.getAsInteger("distance");

                                            tv_time_distance.setText(setTextSpan(distance, getDuration()));

                                        }
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(R.string.msg_network_error);
                        }
                        break;

                    case NetWorkUtil.CMD_GET_ORDER_COST:// 获取订单的费用明细
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_ERROR:
                                        showMsg(mJson.getString("msg"));
                                        break;
                                    case NetWorkUtil.RESULT_OK:
                                        // Each cost item's fields are strings summed as doubles.
                                        // For example, two items with totalCost "30" and "12.5"
                                        // show "￥42.5". These locals shadow the charge fields of
                                        // the same names, so this summing leaves
                                        // afterTextChanged's values untouched.
                                        JSONArray costsArray = mJson.getJSONArray("costs");
                                        double totalCost = 0, parkCost = 0, bridgeCost = 0, roadCost = 0, otherCost = 0, orignCost = 0;
                                        double station = 0;
                                        double useTime = 0;
                                        for (int i = 0; i < costsArray.length(); i++) {
                                            JSONObject costsItem = costsArray.getJSONObject(i);
                                            totalCost = totalCost
                                                    + Double.valueOf(costsItem.getString("totalCost"));
                                            parkCost = parkCost + Double.valueOf(costsItem.getString("parkCost"));
                                            bridgeCost = bridgeCost + Double.valueOf(costsItem.getString("bridgeCost"));
                                            otherCost = otherCost + Double.valueOf(costsItem.getString("otherCost"));
                                            orignCost = orignCost + Double.valueOf(costsItem.getString("orignCost"));
                                            station = station + Double.valueOf(costsItem.getString("station"));
                                            useTime = useTime + Double.valueOf(costsItem.getString("useTime"));
                                            roadCost = roadCost + Double.valueOf(costsItem.getString("roadCost"));
                                        }
                                        tv_account_paid.setText("￥" + totalCost);
                                        tv_run_distance.setText("行驶：" + station + "公里");
                                        // useTime is truncated to whole minutes. Examples: 45
                                        // gives "45分钟"; 125 gives hour 2 and 125 % 120 = 5, so
                                        // "2小时5分钟"; 1530 gives "1天1小时30分钟". Exactly 1440 takes the
                                        // middle branch and shows "24小时".
                                        int coastTime = (int) useTime;
                                        if (coastTime < 60) {
                                            tv_coast_time.setText("耗时：" + coastTime + "分钟");
                                        } else if (coastTime > 24 * 60) {
                                            int day = coastTime / (24 * 60);
                                            int hour = coastTime % (24 * 60) / 60;
                                            int minute = coastTime % 60;
                                            String coastTimeStr = "" + (day == 0 ? "" : (day + "天")) + (hour == 0 ? "" : (hour + "小时"))
                                                    + (minute == 0 ? "" : minute + "分钟");
                                            tv_coast_time.setText("耗时：" + coastTimeStr);
                                        } else {
                                            int hour = coastTime / 60;
                                            int minute = coastTime % (hour * 60);
                                            tv_coast_time.setText("耗时：" + hour + "小时" + (minute == 0 ? "" : minute + "分钟"));
                                        }

                                        // 附加费用描述
                                            String bridgeCostDes = bridgeCost == 0.0 ? "" : (bridgeCost + "元过桥费  ");
                                            // The bridge cost keeps its double form, so 5.0 reads
                                            // "5.0元过桥费", while the others are cut to whole
                                            // numbers, so 12.0 reads "12元过路费". When all four are
                                            // zero, "无" is shown.
                                            String roadCostDes = roadCost == 0.0 ? "" : ((int) roadCost + "元过路费  ");
                                            String parkCostDes = parkCost == 0.0 ? "" : ((int) parkCost + "元停车费  ");
                                            String otherCostDes = otherCost == 0.0 ? "" : ((int) otherCost + "元其它费用");

                                        ((TextView) findViewById(R.id.tv_extra_coast_des)).setText("附加费：");
                                        tv_extra_coast
                                                .setText(""
                                                        .equals(bridgeCostDes + roadCostDes + parkCostDes + otherCostDes) ? "无"
                                                        : bridgeCostDes + roadCostDes + parkCostDes + otherCostDes);
                                        break;

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(R.string.msg_network_error);

                        }
                        break;
                    case NetWorkUtil.CMD_PAUSE_ORDER:// 驾驶员完成/暂停服务，调用后台接口改变订单状态，并提示可签单、结束统计服务历程
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_ERROR:
                                        showToast(R.string.msg_system_error);
                                        break;

                                    case NetWorkUtil.RESULT_OK:// 为成功
                                        // Pause accepted: the left button now continues, and the
                                        // charge dialog opens. Its confirm buttons lead to
                                        // ConfirmOrderActivity with the TYPE_CONFIRM_STOP type and
                                        // end date set when the pause was confirmed.
                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_STOPPED));
                                        tvStopContinueServer.setText(R.string.text_continue_server);
                                        initDialog(getResources().getString(R.string.text_order_stopped),
                                                R.layout.dialog_server_order_finished, true);
                                        tv_time_distance.setVisibility(View.INVISIBLE);

                                        notifyDataChanged("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED", mOrderInfo);

                                        mOrderInfo.setPauseDate(MyTimeUtil.getCurrentTimeStr());
                                        // 记录已经走过的路程
                                        ContentValues map = mDbHelper.getLatestRoadRecord(mOrderInfo.getOrderCode());
                                        // When no road record exists, distanceCount keeps its
                                        // previous value.
                                        if (map != null) {
                                            distanceCount = map.getAsInteger("distance");
                                        }

                                        // 结束统计本次服务行驶里程
                                        CarRentalDriverApplication.stopCountDistance(mOrderInfo.getOrderCode());
                                        // Clearing the flag lets onResume start a new elapsed-time
                                        // thread if the order is later in service again.
                                        isStartCountDistance = false;
                                        // 更新服务状态
                                        mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(), GlobalConsts.TYPE_STOPPED);

                                        break;
                                    default:
                                        showToast(R.string.msg_system_response_error);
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
                    case NetWorkUtil.CMD_CONTINUE_ORDER:// 驾驶员继续服务，调用后台接口改变订单状态，并提示继续统计服务历程
                        if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                            try {
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.SYSTEM_ERROR:
                                        showToast(R.string.msg_system_error);
                                        break;
                                    case NetWorkUtil.RESULT_OK:// 为成功
                                        showToast(R.string.msg_success);
                                        // Continue accepted: the continue date becomes the base of
                                        // getDuration, so service time restarts from zero. The
                                        // line reads 0 until the first refresh arrives.
                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_IN_SERVING));
                                        mOrderInfo.setContinueDate(MyTimeUtil.getCurrentTimeStr());
                                        mOrderInfo.setServerOrderState(mOrderInfo.getOrderCode(), GlobalConsts.TYPE_IN_SERVING);
                                        tvStopContinueServer.setText(R.string.text_stop_server);

                                        notifyDataChanged("com.evbevex.driver.ACTION_ORDERSTATE_CHANGED", mOrderInfo);

                                        // 更新服务时长和行驶里程
                                        tv_time_distance.setVisibility(View.VISIBLE);
                                        tv_time_distance.setText(setTextSpan(0, 0));

                                        mOrderInfo.setContinueDate(MyTimeUtil.getCurrentTimeStr());

                                        // 更新服务时长和行驶里程
                                        UpdateDisTextView();
                                        // 开始统计行驶里程
                                        CarRentalDriverApplication
                                                .startCountDistance(OrderDetailsActivity.this, mOrderInfo.getOrderCode());
                                        break;
                                    default:
                                        showToast(R.string.msg_system_response_error);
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
                                JsonUtil mJson = new JsonUtil(String.valueOf(msg.obj));
                                switch (mJson.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {
                                    case NetWorkUtil.RESULT_OK:
                                        // Cancel accepted: the stored server order is deleted and
                                        // the screen closes with result 10. Result 0 only shows
                                        // the server's message.
                                        showToast(R.string.msg_success);
                                        mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_CANCELED));
                                        mDbHelper.deleteServerOrder(mOrderInfo.getOrderCode());
                                        finishResult(10);
                                        break;
                                    case 0:
                                        showMsg(mJson.getString("msg"));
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "data" key as the intent extra, so onCreate reads the order the
        // same way from either source.
        outState.putSerializable("data", mOrderInfo);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the custom title layout itself is applied in
        // _initTitleBar afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        mProgressDialog = new MyProgressDialog(this, null);
        if (savedInstanceState != null) {
            mOrderInfo = (Order) savedInstanceState.getSerializable("data");
        } else {
            mOrderInfo = (Order) getIntent().getSerializableExtra("data");
        }
        mDbHelper = CarRentalDriverApplication.mDbHelper;
        int orderState = Integer.parseInt(mOrderInfo.getOrderState());
        // 根据新的订单或者是详情订单页面加载页面
        switch (orderState) {
            case GlobalConsts.TYPE_WAITING_SEND:
                // A new order is not fetched again; only its remaining answer time is read from
                // the database for the countdown.
                remainTime = (int) mDbHelper.getRemainSecondsOfNewOrder(mOrderInfo.getOrderCode());
                setContentView(R.layout.activity_order_details_neworder); // 未接单布局
                break;
            case GlobalConsts.TYPE_WAITING_FOR_SERVER:
            case GlobalConsts.TYPE_ALREADY_IN_POSITION:
            case GlobalConsts.TYPE_IN_SERVING:
            case GlobalConsts.TYPE_STOPPED:
                setContentView(R.layout.activity_order_details_neworder);
                // Active orders are fetched again from the server; the reply is handled in the
                // CMD_GET_ORDER_BY_ID case.
                mProgressDialog.show();
                new NetWorkUtil(mHandler).getOrderById(mOrderInfo.getOrderCode());
                break;
            case GlobalConsts.TYPE_CANCELED:
            case GlobalConsts.TYPE_END_SERVER:
                setContentView(R.layout.activity_order_details_history);
                // The history rows are built from the order as passed in, and the cost request
                // then fills in the totals.
                _initHistoryView();
                mProgressDialog.show();
                new NetWorkUtil(mHandler).getOrderCost(mOrderInfo.getOrderCode());
                break;
        }
        _initTitleBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int orderState = Integer.parseInt(mOrderInfo.getOrderState());
        // Only new and active orders get the action views and a route estimate; _initView runs on
        // every resume and binds all listeners again.
        if (orderState != GlobalConsts.TYPE_END_SERVER && orderState != GlobalConsts.TYPE_CANCELED) {
            _initView();
            startLocation();
            // A refresh thread starts only if none has started yet, for example after returning to
            // a screen opened for an order already in service.
            if (orderState == GlobalConsts.TYPE_IN_SERVING && !isStartCountDistance) {
                UpdateDisTextView();
            }
        }
    }

    /**
     * 更新服务里程数及服务时长的UI
     */
    private void UpdateDisTextView() {
        // The state is read once before the loop, so the thread posts DATE_REFRESHED every ten
        // seconds until the handler is marked exited in onDestroy or the sleep is interrupted.
        new Thread() {

            @Override
            public void run() {
                isStartCountDistance = true;
                int orderStatus = Integer.parseInt(mOrderInfo.getOrderState());
                try {
                    while (orderStatus == GlobalConsts.TYPE_IN_SERVING && !mHandler.getExit()) {
                        mHandler.sendEmptyMessage(DATE_REFRESHED);
                        Thread.sleep(10 * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();

    }

    /**
     * 根据订单的费用模板，获取超出部分的价格
     */
    private void getExtraCostDes() {

        // Chooses a price request by lease type. Day and half-day orders use the lease type,
        // airport orders use the flight code, and station orders use the station code; other types
        // use the car type and order unit. The replies go to mHandler.
        String carType = mOrderInfo.getHopeCarType();
        int orderType = Integer.parseInt(mOrderInfo.getLeaseType());
        String areaCode = mOrderInfo.getOrderUnitId();
        if (orderType == GlobalConsts.TYPE_DAY || orderType == GlobalConsts.TYPE_HALF_DAY) {
            new NetWorkUtil(mHandler).getDialyOnePriceSystem(carType, mOrderInfo.getLeaseType(), areaCode);
        } else if (orderType == GlobalConsts.TYPE_AIRPORT_PICK || orderType == GlobalConsts.TYPE_AIRPORT_SEND) {
            String airLineCode = mOrderInfo.getFtCode();
            new NetWorkUtil(mHandler).getAirAboutPrice(airLineCode, carType, areaCode);
        } else if (orderType == GlobalConsts.TYPE_STATION_PICK || orderType == GlobalConsts.TYPE_STATION_SEND) {
            String stCode = mOrderInfo.getStCode();
            new NetWorkUtil(mHandler).getStationOnePrice(stCode, carType, areaCode);
        } else {
            new NetWorkUtil(mHandler).getOrderCarPriceSystem(carType, mOrderInfo.getOrderUnitId());
        }
    }

    /**
     * Builds the rows in this order: order code, flight number (airport pickup with a non-empty
     * code), end or cancel time, order type, start, end and remark. Each row is added as a
     * TextView under ll_order_information.
     */
    private void _initHistoryView() {
        tv_account_paid = (TextView) findViewById(R.id.tv_account_paid);
        tv_run_distance = (TextView) findViewById(R.id.tv_run_distance);
        tv_coast_time = (TextView) findViewById(R.id.tv_coast_time);
        tv_extra_coast = (TextView) findViewById(R.id.tv_extra_coast);

        ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("value", "订单编号：" + mOrderInfo.getOrderCode());
        dataList.add(hashMap);

        int orderTyepe = Integer.parseInt(mOrderInfo.getLeaseType());
        if (orderTyepe == GlobalConsts.TYPE_AIRPORT_PICK && mOrderInfo.getFtCode() != null
                && !"".equals(mOrderInfo.getFtCode())) {
            HashMap<String, Object> hashMapFlight = new HashMap<String, Object>();
            hashMapFlight.put("value", "航班号：" + mOrderInfo.getFtCode());
            dataList.add(hashMapFlight);
        }

        String completeDate = mOrderInfo.getCompelteDate();
        String cancelDate = mOrderInfo.getCancelDate();
        // The completion time wins over the cancel time. Both are cut at their last ':', so a time
        // ending "12:30:45" shows as "12:30".
        if (!"".equals(completeDate)) {

            HashMap<String, Object> hashMapDate = new HashMap<String, Object>();
            hashMapDate.put("value", "服务结束时间：" + completeDate.substring(0, completeDate.lastIndexOf(":")));
            dataList.add(hashMapDate);
        } else if (cancelDate != null && !"".equals(cancelDate)) {
            HashMap<String, Object> hashMapStart = new HashMap<String, Object>();
            hashMapStart.put("value", "取消时间：" + cancelDate.substring(0, cancelDate.lastIndexOf(":")));
            dataList.add(hashMapStart);
        }

        HashMap<String, Object> hashMapOrderType = new HashMap<String, Object>();
        hashMapOrderType
                .put("value", "订车类型：" + OrderUtils.getRentalTypeStr(Integer.parseInt(mOrderInfo.getLeaseType())));
        dataList.add(hashMapOrderType);

        HashMap<String, Object> hashMapStartPosition = new HashMap<String, Object>();
        hashMapStartPosition.put("value", "起点：" + mOrderInfo.getBeginLocation());
        dataList.add(hashMapStartPosition);
        HashMap<String, Object> hashMapEndPosition = new HashMap<String, Object>();
        hashMapEndPosition.put("value", "终点：" + mOrderInfo.getEndLocation());
        dataList.add(hashMapEndPosition);
        HashMap<String, Object> hashMapRemark = new HashMap<String, Object>();
        String remark = "";
        // An empty or null remark is shown as "无".
        if ("".equals(mOrderInfo.getRemark())) {
            remark = "无";
        } else {
            remark = mOrderInfo.getRemark();
        }
        hashMapRemark.put("value", "留言：" + (remark == null ? "无" : remark));
        dataList.add(hashMapRemark);
        LinearLayout layout = ((LinearLayout) findViewById(R.id.ll_order_information));

        int dp12 = DensityUtil.dip2px(this, 12);
        int dp16 = DensityUtil.dip2px(this, 16);

        for (int i = 0; i < dataList.size(); i++) {
            TextView textView = new TextView(this);
            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.gravity = Gravity.CENTER_VERTICAL;
            param.width = WindowManager.LayoutParams.MATCH_PARENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            textView.setLayoutParams(param);
            // The first row gets 16dp top padding and the last one 16dp bottom padding; every
            // other gap is 12dp.
            if (i == 0) {
                textView.setPadding(dp12, dp16, 0, 0);
            } else if (i == dataList.size() - 1) {
                textView.setPadding(dp12, dp12, 0, dp16);
            } else {
                textView.setPadding(dp12, dp12, 0, 0);
            }
            textView.setTextSize(16);
            textView.setText((String) (dataList.get(i).get("value")));
            textView.setTextColor(getResources().getColor(R.color.text_filled));
            layout.addView(textView);
        }

        ((TextView) findViewById(R.id.tv_passenger)).setText(mOrderInfo.getPassmager());
        ((TextView) findViewById(R.id.tv_contact_number)).setText(mOrderInfo.getPassmagerPhone());

    }

    private void _initTitleBar() {
        // Applied after setContentView; the back button is handled in onClick, which closes with
        // result 10.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar); // 自定义标题栏
        Button backBtn = (Button) findViewById(R.id.btn_title_left);
        backBtn.setBackgroundResource(R.drawable.btn_title_back);
        backBtn.setOnClickListener(this);
        Button rightBtn = (Button) findViewById(R.id.btn_title_right);
        rightBtn.setBackgroundResource(getTitleColor());
        ((TextView) findViewById(R.id.title_bar_text)).setText(R.string.title_activity_order_details);
    }

    /**
     * 初始化控件
     */
    private void _initView() {

        tv_distance = (TextView) findViewById(R.id.tv_distances_from);
        tv_duration = (TextView) findViewById(R.id.tv_time_consuming);
        tv_time_distance = (TextView) findViewById(R.id.tv_runned_timeanddistance);
        tvStopContinueServer = (TextView) findViewById(R.id.tv_stop2continue_server);
        tvEndServer = (TextView) findViewById(R.id.tv_end_server);
        layoutStopContinue = (LinearLayout) findViewById(R.id.ll_order_details_stop2continue);
        layoutAcceptRefuse = (LinearLayout) findViewById(R.id.ll_order_detail_head_normal);
        layoutRefused = (LinearLayout) findViewById(R.id.ll_order_detail_head_refused);
        layoutAccepted = (LinearLayout) findViewById(R.id.ll_order_detail_head_accepted);
        int orderType = Integer.parseInt(mOrderInfo.getLeaseType());
        int orderStatus = Integer.parseInt(mOrderInfo.getOrderState());
        // Every state rebinds its buttons here. Their meaning on touch is decided in onTouch from
        // the state at that moment, not from this switch.
        switch (orderStatus) {
            // A new order shows the accept and refuse buttons, which are handled in onTouch; the
            // countdown starts at most once per instance.
            case GlobalConsts.TYPE_WAITING_SEND:
                layoutRefused.setVisibility(View.GONE);
                layoutAcceptRefuse.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_refuse_order).setOnTouchListener(this);
                findViewById(R.id.btn_accept_order).setOnTouchListener(this);
                tv_remain_time = ((TextView) findViewById(R.id.tv_accept_order_remain_time));
                // When no waiting time is left, both buttons are shown as disabled and made
                // unclickable; onTouch then leaves them unanswered.
                if (remainTime > 0) {
                    if (!isClockStarted) {
                        startClock(remainTime);
                    }
                } else {
                    tv_remain_time.setText(String.valueOf(0));
                    findViewById(R.id.btn_refuse_order).setClickable(false);
                    findViewById(R.id.btn_refuse_order).setBackgroundColor(
                            getResources().getColor(R.color.btn_disabled));
                    findViewById(R.id.btn_accept_order).setClickable(false);
                    findViewById(R.id.btn_accept_order).setBackgroundColor(
                            getResources().getColor(R.color.btn_disabled));
                }
                break;
            // Waiting for service: the left button cancels and the right one reports arrival, and
            // the distance line is hidden.
            case GlobalConsts.TYPE_WAITING_FOR_SERVER:
                layoutAccepted.setVisibility(View.GONE);
                layoutRefused.setVisibility(View.GONE);
                layoutStopContinue.setVisibility(View.VISIBLE);
                layoutAcceptRefuse.setVisibility(View.GONE);
                tvStopContinueServer.setText(R.string.text_cancel_order);
                tvStopContinueServer.setOnClickListener(this);
                tvEndServer.setText(R.string.text_in_position);
                tvEndServer.setOnTouchListener(this);
                tvStopContinueServer.setOnTouchListener(this);
                ((TextView) findViewById(R.id.tv_runned_timeanddistance)).setVisibility(View.GONE);
                break;
            case GlobalConsts.TYPE_ALREADY_IN_POSITION:
                // Both branches hide the left button and make the right one start the service.
                if (orderType == GlobalConsts.TYPE_AIRPORT_PICK || orderType == GlobalConsts.TYPE_AIRPORT_SEND) {
                    layoutStopContinue.setVisibility(View.VISIBLE);
                    tvStopContinueServer.setVisibility(View.GONE);
                    layoutAcceptRefuse.setVisibility(View.GONE);
                    tvEndServer.setText(R.string.text_start_server);
                } else {
                    layoutAccepted.setVisibility(View.GONE);
                    layoutAcceptRefuse.setVisibility(View.GONE);
                    tvStopContinueServer.setVisibility(View.GONE);
                    layoutStopContinue.setVisibility(View.VISIBLE);
                    tvEndServer.setText(R.string.text_start_server);
                }
                layoutAccepted.setVisibility(View.GONE);
                tvEndServer.setOnTouchListener(this);
                tvStopContinueServer.setOnTouchListener(this);

                break;
            case GlobalConsts.TYPE_IN_SERVING:
                layoutAcceptRefuse.setVisibility(View.GONE);
                layoutStopContinue.setVisibility(View.VISIBLE);
                if (orderType == GlobalConsts.TYPE_AIRPORT_PICK || orderType == GlobalConsts.TYPE_AIRPORT_SEND) {
                    tvStopContinueServer.setVisibility(View.GONE);
                } else {
                    tvStopContinueServer.setVisibility(View.VISIBLE);
                    tvStopContinueServer.setText(R.string.text_stop_server);
                }
                tvStopContinueServer.setOnTouchListener(this);
                tvEndServer.setText(R.string.text_end_server);
                tvEndServer.setOnTouchListener(this);
                break;
            // Stopped: only non-airport orders get the continue button and its touch listener; the
            // right button finishes.
            case GlobalConsts.TYPE_STOPPED:
                layoutAcceptRefuse.setVisibility(View.GONE);
                layoutStopContinue.setVisibility(View.VISIBLE);
                if (orderType == GlobalConsts.TYPE_AIRPORT_PICK || orderType == GlobalConsts.TYPE_AIRPORT_SEND) {
                    tvStopContinueServer.setVisibility(View.GONE);
                } else {
                    tvStopContinueServer.setVisibility(View.VISIBLE);
                    tvStopContinueServer.setText(R.string.text_continue_server);
                    tvStopContinueServer.setOnTouchListener(this);
                }

                tvEndServer.setText(R.string.text_end_server);
                tvEndServer.setOnTouchListener(this);
                break;

        }

        String orderTypeStr = OrderUtils.getRentalTypeStr(Integer.parseInt(mOrderInfo.getLeaseType()));
        ((TextView) findViewById(R.id.tv_rental_type)).setText(orderTypeStr);
        ((TextView) findViewById(R.id.tv_order_number)).setText(mOrderInfo.getOrderCode());
        // Times below are shown without seconds, cut at the last ':'. The flight-number and
        // arrive-time views carry different labels depending on the lease type.
        String date = mOrderInfo.getBeginDate();
        String endDate = "";
        String durationStr = "";
        if (orderType == GlobalConsts.TYPE_AIRPORT_PICK) {
            if (mOrderInfo.getFtCode() != null) {
                ((TextView) findViewById(R.id.tv_order_flight_number)).setText(getResources().getString(
                        R.string.text_flight_number)
                        + mOrderInfo.getFtCode());
            } else {
                ((TextView) findViewById(R.id.tv_order_flight_number)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.tv_arrive_time)).setText(getResources().getString(R.string.text_arrive_time)
                    + date.substring(0, date.lastIndexOf(":")));
        } else if (orderType == GlobalConsts.TYPE_AIRPORT_SEND) {
            ((LinearLayout) findViewById(R.id.ll_flight_Num)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_arrive_time)).setText(getResources().getString(R.string.text_use_car_time)
                    + date.substring(0, date.lastIndexOf(":")));
        } else if (orderType == GlobalConsts.TYPE_DAY || orderType == GlobalConsts.TYPE_HALF_DAY || orderType == GlobalConsts.TYPE_ORDER_CAR) {
            ((TextView) findViewById(R.id.tv_order_flight_number)).setText(getResources().getString(
                    R.string.text_use_car_time)
                    + date.substring(0, date.lastIndexOf(":")));
            // Day, half-day and booked-car orders show their use duration from begin to end date;
            // without an end date, that row and its divider are hidden.
            endDate = mOrderInfo.getEndDate();
            if (!"".equals(endDate)) {
                durationStr = MyTimeUtil.getDurationStr(date, endDate);
                ((TextView) findViewById(R.id.tv_arrive_time)).setText(getResources().getString(
                        R.string.text_use_car_duration)
                        + durationStr);
            } else {
                ((LinearLayout) findViewById(R.id.ll_arrive_time)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
            }

        } else if (orderType == GlobalConsts.TYPE_STATION_PICK) {
            ((LinearLayout) findViewById(R.id.ll_flight_Num)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_arrive_time)).setText(getResources().getString(R.string.text_arrive_time)
                    + date.substring(0, date.lastIndexOf(":")));
        } else if (orderType == GlobalConsts.TYPE_STATION_SEND) {
            ((LinearLayout) findViewById(R.id.ll_flight_Num)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_arrive_time)).setText(getResources().getString(R.string.text_use_car_time)
                    + date.substring(0, date.lastIndexOf(":")));
        } else {
            ((LinearLayout) findViewById(R.id.ll_flight_Num)).setVisibility(View.GONE);
            ((ImageView) findViewById(R.id.iv_line)).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tv_order_details_from_where)).setText(mOrderInfo.getBeginLocation());
        ((TextView) findViewById(R.id.tv_order_details_to_where)).setText(mOrderInfo.getEndLocation());
        ((TextView) findViewById(R.id.tv_passenger_name)).setText(mOrderInfo.getPassmager());
        ((TextView) findViewById(R.id.tv_passenger_contact_number)).setText(mOrderInfo.getPassmagerPhone());
        // A null remark shows "无", while an empty one is shown as is.
        String remark = mOrderInfo.getRemark() == null ? "无" : mOrderInfo.getRemark();
        ((TextView) findViewById(R.id.tv_leave_message)).setText(remark);
        ((Button) findViewById(R.id.btn_open_map)).setOnTouchListener(this);
        ((Button) findViewById(R.id.btn_call_the_passenger)).setOnTouchListener(this);
    }

    /**
     * 生成带颜色的已行驶里程及耗时文本
     * 
     * @param distance 已行驶距离（米）
     * @param t 已耗时（分钟）
     */
    private SpannableStringBuilder setTextSpan(int distance, long t) {

        // Example: distance 2300 and t 45 give "已行驶2.3公里      耗时45分钟". st1 = 3 and end1 = 6 color
        // "2.3", and the span after "时" up to "分" colors "45". For t 90 the hour branch shows
        // "1.5小时". A distance under 50 m formats as "0.0" and is shown as 0.
        DecimalFormat mFormat = new DecimalFormat("0.0");
        String text;
        double dis = distance / 1000.0;
        double hour = t / 60.0;
        int end2;
        if (t < 60) {
            text = "已行驶" + ((mFormat.format(dis).equals("0.0")) ? 0 : mFormat.format(dis)) + "公里      耗时" + (t == 0 ? 0 : t)
                    + "分钟";
            end2 = text.indexOf("分");
        } else {
            text = "已行驶" + ((mFormat.format(dis).equals("0.0")) ? 0 : mFormat.format(dis)) + "公里      耗时"
                    + (hour == 0 ? 0 : mFormat.format(hour)) + "小时";
            end2 = text.indexOf("小");
        }

        int st1 = text.indexOf("驶") + 1;
        int end1 = text.indexOf("公");

        // The first "时" is the one in "耗时", since the text before it contains none, so st2 always
        // points at the start of the time number.
        int st2 = text.indexOf("时") + 1;

        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_color_green));
        ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_color_green));
        builder.setSpan(colorSpan, st1, end1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(colorSpan2, st2, end2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * 提供等待接单时间倒计时
     */
    private void startClock(final int time) {
        // Sends the index once a second and stops early as soon as the order leaves
        // TYPE_WAITING_SEND, for example after an accept or refuse reply changes the state.
        new Thread() {

            @Override
            public void run() {
                try {
                    isClockStarted = true;
                    for (int i = 0; i < time; i++) {
                        int orderState = Integer.parseInt(mOrderInfo.getOrderState());
                        if (orderState != GlobalConsts.TYPE_WAITING_SEND) {
                            return;
                        }
                        Message msg = Message.obtain();
                        msg.what = UPDATE_UI;
                        msg.obj = i;
                        mHandler.sendMessage(msg);
                        Thread.sleep(1000);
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
            case R.id.btn_title_left:// 返回上一界面
                finishResult(10);
                break;
            // Button of the accept or refuse result dialog: an accept closes with result 9, a
            // refuse with result 10.
            case R.id.btn_ok: {
                dialog.dismiss();
                if (isAccepted) {
                    layoutAcceptRefuse.setVisibility(View.GONE);
                    layoutAccepted.setVisibility(View.VISIBLE);
                    finishResult(9);
                } else {
                    layoutAcceptRefuse.setVisibility(View.GONE);
                    layoutRefused.setVisibility(View.VISIBLE);
                    finishResult(10);
                }
            }
                break;
            case R.id.btnReminder:
            case R.id.btnNegative:
                dialog.dismiss();
                break;
            // Confirm button of the cancel dialog; the reply arrives in the
            // CMD_DRIVER_CANCEL_ORDER case.
            case R.id.btnPositive:
                dialog.dismiss();
                mProgressDialog.show();
                new NetWorkUtil(mHandler).driverCancelOrder(mOrderInfo.getOrderCode(), "");
                break;
            case R.id.btn_cancel_dialog:
                toLoginDialog.dismiss();
                break;
            case R.id.btn_yes:
                // Session timeout confirmed: all stored server orders are cleared before the login
                // screen opens and this screen closes.
                toLoginDialog.dismiss();
                CarRentalDriverApplication.mDbHelper.deleteAllServerOrder();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_negative:
                dialog.dismiss();
                break;

            case R.id.button_positive:
                dialogOrderReminder.dismiss();
                // Runs the action chosen in onTouch. Arrival, start, pause and continue send a
                // request; finish only opens the charge dialog.
                switch (operation) {
                    case OPERATION_IN_POSITION:// 到位
                        mProgressDialog.show();
                        new NetWorkUtil(mHandler).driverInPlace(mOrderInfo.getOrderCode());
                        break;
                    case OPERATION_START_ORDER:// 开始服务
                        mProgressDialog.show();
                        new NetWorkUtil(mHandler).driverStartServer(mOrderInfo.getOrderCode());
                        break;
                    case OPERATION_PAUSE_ORDER:
                        // The end date and confirm type are recorded before the request, so the
                        // charge dialog shown on a successful pause carries them to
                        // ConfirmOrderActivity.
                        endDate = MyTimeUtil.getCurrentTimeStr();
                        confirmType = ConfirmOrderActivity.TYPE_CONFIRM_STOP;
                        mProgressDialog.show();
                        new NetWorkUtil(mHandler).driverPauseOrder(mOrderInfo.getOrderCode());
                        break;
                    case OPERATION_CONTINUE_ORDER:
                        mProgressDialog.show();
                        new NetWorkUtil(mHandler).driverContinueOrder(mOrderInfo.getOrderCode());
                        break;
                    case OPERATION_FINISH_ORDER:
                        // No request is sent for a finish. The charge dialog opens at once, and
                        // confirmType was already set to TYPE_CONFIRM_FINISH in onTouch.
                        endDate = MyTimeUtil.getCurrentTimeStr();
                        initDialog(getResources().getString(R.string.text_order_finished), R.layout.dialog_server_order_finished, true);
                        break;
                }
                break;
            case R.id.button_negative:
                dialogOrderReminder.dismiss();
                break;
            case R.id.btn_confirm: {
                dialog.dismiss();
                Intent intent2 = new Intent(this, ConfirmOrderActivity.class);
                intent2.putExtra("orderInfo", mOrderInfo);
                intent2.putExtra("confirmType", confirmType);
                intent2.putExtra("distance", distanceCount);
                // The charges are whole yuan, as the fields take digits only. "bridgeCost" is
                // always an empty string, and "distance" is the value saved when the order was
                // paused.
                intent2.putExtra("extraCharge", (int) extraCount);
                intent2.putExtra("parkCost", (int) parkCost);
                intent2.putExtra("roadCost", (int) roadCost);
                intent2.putExtra("bridgeCost", "");
                intent2.putExtra("otherCost", (int) otherCost);
                intent2.putExtra("endDate", endDate);
                // Request code 10; onActivityResult closes this screen when the result code is 9
                // or 10 and an order comes back.
                startActivityForResult(intent2, 10);
            }
                break;
            case R.id.btn_no_extra_charge: {
                dialog.dismiss();
                Intent intent2 = new Intent(this, ConfirmOrderActivity.class);
                intent2.putExtra("orderInfo", mOrderInfo);
                intent2.putExtra("confirmType", confirmType);
                intent2.putExtra("distance", distanceCount);
                // Same extras as btn_confirm, but every charge is zero whatever was typed in the
                // fields.
                intent2.putExtra("extraCharge", 0);
                intent2.putExtra("parkCost", 0);
                intent2.putExtra("roadCost", 0);
                intent2.putExtra("bridgeCost", "");
                intent2.putExtra("otherCost", 0);
                intent2.putExtra("endDate", endDate);
                startActivityForResult(intent2, 10);
            }
                break;
            case R.id.btn_negative_callphone:
                callPhoneDialog.dismiss();
                break;
            case R.id.btn_positive_callPhone:
                Intent i = new Intent();
                // ACTION_CALL places the call to the passenger's number directly instead of
                // opening the dialer.
                i.setAction(Intent.ACTION_CALL);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setData(Uri.parse("tel:" + mOrderInfo.getPassmagerPhone()));
                startActivity(i);
                callPhoneDialog.dismiss();
                break;

        }
    }

    private HashMap<String, Object> setResponseParams(int flag) {
        // Parameters of the accept or refuse request: order code, the car id stored with the order
        // message, and the accept or refuse flag.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("orderID", mOrderInfo.getOrderCode());
        params.put("carID", mDbHelper.getMessageCarId(mOrderInfo.getOrderCode()));
        params.put("flag", flag);
        return params;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key does the same as finishResult(10): it returns the current order with
            // result 10.
            Intent intent = new Intent();
            intent.putExtra("orderInfo", mOrderInfo);
            setResult(10, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 对按钮放入触摸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts on ACTION_DOWN only, so one touch sends one request. Accept, refuse and map return
        // true to consume the gesture; the other buttons fall through to false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int status = Integer.parseInt(mOrderInfo.getOrderState());
            switch (v.getId()) {
                case R.id.btn_refuse_order:// 拒单
                    if (!v.isClickable()) return true;
                    mProgressDialog.show();
                    isAccepted = false;
                    new NetWorkUtil(mHandler).responseOrder(setResponseParams(NetWorkUtil.DRIVER_RESPONSE_REFUSE));
                    return true;
                case R.id.btn_accept_order:// 接单
                    if (!v.isClickable()) return true;
                    mProgressDialog.show();
                    isAccepted = true;
                    new NetWorkUtil(mHandler).responseOrder(setResponseParams(NetWorkUtil.DRIVER_RESPONSE_ACCEPT));
                    return true;
                case R.id.btn_call_the_passenger: {// 拨打乘客号码
                    // Builds the call confirmation from dialog_menu; its two buttons are handled
                    // in onClick.
                    RelativeLayout popView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.dialog_menu, null);
                    ((TextView) popView.findViewById(R.id.tv_dialog_text)).setText("即将为您拨通乘车人电话");
                    Button btn = (Button) popView.findViewById(R.id.btn_positive_callPhone);
                    btn.setOnClickListener(this);
                    Button btn2 = (Button) popView.findViewById(R.id.btn_negative_callphone);
                    btn2.setOnClickListener(this);
                    callPhoneDialog = new AlertDialog.Builder(this).create();
                    callPhoneDialog.show();
                    callPhoneDialog.getWindow().setContentView(popView);
                }
                    break;
                case R.id.btn_open_map: {// 打开地图
                    Intent intent = new Intent(this, CheckMapActivity.class);
                    intent.putExtra("orderInfo", mOrderInfo);
                    // Request code 9; a returned order with result 9 or 10 closes this screen, and
                    // result 8 only refreshes the distance line.
                    startActivityForResult(intent, 9);
                    return true;
                }
                case R.id.tv_stop2continue_server: {
                    // The left button cancels while waiting for service, pauses while in service,
                    // and continues while stopped. Continuing is refused with a notice while
                    // another order is already running.
                    if (status == GlobalConsts.TYPE_WAITING_FOR_SERVER) {
                        initDialog("取消订单将会扣除您100个积分哦，您确定要取消吗？", R.layout.dialog_server_order, false);
                    } else if (status == GlobalConsts.TYPE_IN_SERVING) {
                        // 提示是否确定暂停
                        operation = OPERATION_PAUSE_ORDER;
                        showReminder(getResources().getString(R.string.text_ready_to_pause_order));
                    } else if (status == GlobalConsts.TYPE_STOPPED) {
                        if (mOrderInfo.isAnotherOrderStarted(mOrderInfo)) {
                            initDialog(getResources().getString(R.string.text_another_order_started), R.layout.dialog_remind_running_order, false);
                        } else {
                            operation = OPERATION_CONTINUE_ORDER;
                            showReminder(getResources().getString(R.string.text_ready_to_continue_order));
                        }
                    }
                }
                    break;
                case R.id.tv_end_server:
                    // The right button changes meaning with the state: finish in state 4 or 6, in
                    // position in state 2, and start in state 3. confirmType 1 marks a finish,
                    // while the pause path sets 2. ConfirmOrderActivity receives this value.
                    if (status == GlobalConsts.TYPE_IN_SERVING || status == GlobalConsts.TYPE_STOPPED) {
                        operation = OPERATION_FINISH_ORDER;
                        showReminder(getResources().getString(R.string.text_ready_to_finish_order));
                        confirmType = ConfirmOrderActivity.TYPE_CONFIRM_FINISH;
                    } else if (status == GlobalConsts.TYPE_WAITING_FOR_SERVER) {
                        operation = OPERATION_IN_POSITION;
                        // 判断目前是否正在执行其它订单
                        if (mOrderInfo.isAnotherOrderStarted(mOrderInfo)) {
                            initDialog(getResources().getString(R.string.text_another_order_started),
                                    R.layout.dialog_remind_running_order, false);
                        } else {
                            showReminder(getResources().getString(R.string.text_ready_to_in_position));

                        }

                    } else if (status == GlobalConsts.TYPE_ALREADY_IN_POSITION) {
                        operation = OPERATION_START_ORDER;
                        showReminder(getResources().getString(R.string.text_ready_to_start));// 点击开始服务按钮
                    }
                    break;

            }
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results 9 and 10 with an order adopt it and close this screen with 10; without an order
        // the screen stays open.
        if (resultCode == 10 || resultCode == 9) {
            if (data != null) {
                Order returnedOrder = (Order) data.getSerializableExtra("orderInfo");
                if (returnedOrder != null) {
                    mOrderInfo = returnedOrder;
                    finishResult(10);
                }
            }
        } else {
            // Result 8 adopts the returned order and only refreshes the distance line for its
            // state.
            if (resultCode == 8 && data != null && data.getSerializableExtra("orderInfo") != null) {
                mOrderInfo = (Order) data.getSerializableExtra("orderInfo");
                int orderState = Integer.parseInt(mOrderInfo.getOrderState());
                if (orderState == GlobalConsts.TYPE_IN_SERVING) {
                    tv_time_distance.setVisibility(View.VISIBLE);
                    ContentValues map = mDbHelper.getLastRoadMap(mOrderInfo.getOrderCode());
                    int distance = map.getAsInteger("distance");
                    tv_time_distance.setText(setTextSpan(distance, getDuration()));
                } else if (orderState == GlobalConsts.TYPE_STOPPED) {
                    tv_time_distance.setVisibility(View.INVISIBLE);
                }
            }
            // Reached only for result codes other than 9 and 10.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 显示对话框信息
     */
    private void initDialog(String text, int resId, boolean hasChargeFields) {
        // Inflates resId and wires whichever of the known button ids the layout contains to
        // onClick. The new dialog replaces the reference in the dialog field.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(resId, null);
        if (text != null) {
            TextView messageText = (TextView) layout.findViewById(R.id.tv_dialog_text);
            messageText.setText(text);
        }

        Button positive = (Button) layout.findViewById(R.id.btn_positive);
        if (positive != null) {
            positive.setOnClickListener(this);
        }
        Button negative = (Button) layout.findViewById(R.id.btn_negative);
        if (negative != null) {
            negative.setOnClickListener(this);
        }
        Button negative2 = (Button) layout.findViewById(R.id.button_negative);
        if (negative2 != null) {
            negative2.setOnClickListener(this);
        }
        Button positive2 = (Button) layout.findViewById(R.id.button_positive);
        if (positive2 != null) {
            positive2.setOnClickListener(this);
        }
        Button negative3 = (Button) layout.findViewById(R.id.btnNegative);
        if (negative3 != null) {
            negative3.setOnClickListener(this);
        }
        Button positive3 = (Button) layout.findViewById(R.id.btnPositive);
        if (positive3 != null) {
            positive3.setOnClickListener(this);
        }
        Button btnDismiss = (Button) layout.findViewById(R.id.btnReminder);
        if (btnDismiss != null) {
            btnDismiss.setOnClickListener(this);
        }

        // When hasChargeFields is true, the layout must contain the two charge buttons, the three charge
        // fields and the total view. Without them, findViewById returns null and the calls here
        // throw.
        if (hasChargeFields) {
            ((Button) layout.findViewById(R.id.btn_no_extra_charge)).setOnClickListener(this);
            ((Button) layout.findViewById(R.id.btn_confirm)).setOnClickListener(this);
            etHighwayCharge = ((EditText) layout.findViewById(R.id.et_high_way_charge));
            etHighwayCharge.addTextChangedListener(this);
            etParkCharge = ((EditText) layout.findViewById(R.id.et_park_charge));
            etParkCharge.addTextChangedListener(this);
            etOtherCharge = ((EditText) layout.findViewById(R.id.et_other_charge));
            etOtherCharge.addTextChangedListener(this);
            totalCharge = (TextView) layout.findViewById(R.id.tv_total_extra_charge);
        }
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText charge
        // fields in the custom content.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Setting exit stops the handler from touching views after destruction and ends the
        // elapsed-time loop.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mHandler.setExit(true);
        super.onDestroy();
    }

    private void showReminder(String statement) {
        // Its positive and negative buttons arrive in onClick as button_positive and
        // button_negative; touching outside does not close it, so the driver must choose.
        dialogOrderReminder = DialogUtil.showOrderReminder(this, statement, this);
        dialogOrderReminder.setCanceledOnTouchOutside(false);
    }

    private void notifyDataChanged(String Action, Order info) {
        // Broadcasts a state change with the order attached when one is given.
        Intent intent = new Intent(Action);
        if (info != null) {
            intent.putExtra("orderInfo", info);
        }
        this.sendBroadcast(intent);
    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        // The planning request started by the location callback is the only source of this result.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Any failure, including a null result, shows "未知" for both values; an ambiguous address
        // returns here, and other errors skip the block below.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            tv_distance.setText("未知");
            tv_duration.setText("未知");
        }
        if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
            // 起终点或途经点地址有岐义
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            // Only the first suggested route is used.
            DrivingRouteLine routeLine = result.getRouteLines().get(0);
            int dis = routeLine.getDistance();

            // Example: 12345 m gives km 12 and shows "12km"; the remaining 345 m are not shown.
            // 800 m gives km 0 and shows "800m".
            int km = dis / 1000;
            int metre = 0;
            if (km > 0) {
                metre = dis - (km * 1000);
            } else {
                metre = dis;
            }

            String disStrCN = km > 0 ? km + "km" : metre + "m";
            int totalTime = 0;// 换成天分时分展示
            int hour = 0, day = 0, min = 0;
            totalTime = routeLine.getDuration();
            // Duration is in seconds. Example: 5430 gives hour 1, day 0 and min (5430 − 3600) / 60
            // = 30, shown as "1小时30分钟".
            if (totalTime / 3600 > 0) {
                hour = totalTime / 3600;
            }
            if (totalTime / (24 * 3600) > 0) {
                day = totalTime / (24 * 3600);
            }
            min = (totalTime - (day * 24 * 3600) - (hour * 3600)) / 60;
            String dayStr = day > 0 ? day + "天" : "";
            String hourStr = hour > 0 ? hour + "小时" : "";
            String minStr = min + "分钟";

            String durationStr = dayStr + hourStr + minStr;
            tv_distance.setText(disStrCN);
            tv_duration.setText(durationStr);
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult arg0) {
    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
    }

    /**
     * 获取服务时长（分钟）
     */
    private long getDuration() {
        // Returns whole minutes from the service start, or from the last continue, up to now. A
        // start 45 minutes 30 seconds ago gives 45. When the state string is "6", or a time fails
        // to parse, 0 is returned.
        long t = 0;
        try {
            if (!mOrderInfo.getOrderState().equals("6")) {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                String stDate;
                // A non-empty continue date takes precedence, so after a continue the minutes
                // count from that moment.
                if ("".equals(mOrderInfo.getContinueDate())) {
                    stDate = mOrderInfo.getStartExcuteDate();
                } else {
                    stDate = mOrderInfo.getContinueDate();
                }

                String currentTime = MyTimeUtil.getCurrentTimeStr();

                Date d1 = sdf.parse(stDate);
                Date d2 = sdf.parse(currentTime);

                // 毫秒ms
                long diff = d2.getTime() - d1.getTime();
                t = diff / (60 * 1000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return t;
    }

    private void startLocation() {
        // Only with a network connection does a location fix start a route search; otherwise the
        // distance and time views keep their layout text.
        if (NetUtil.isNetworkConnected(this)) {
            final MyLocation myLocation = new MyLocation(this);
            myLocation.setIsAddressNeeded(true);
            // 初始化搜索模块，注册事件监听
            mSearch = RoutePlanSearch.newInstance();
            mSearch.setOnGetRoutePlanResultListener(this);

            myLocation.registerLocationListener(new MyLocation.MyLocationListenner() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Only the first fix is used: the listener stops location updates and then
                    // plans a driving route from that point to the order's start point.
                    myLocation.stop();
                    LatLng stPoint = new LatLng(location.getLatitude(), location.getLongitude());
                    LatLng enPoint = new LatLng(mOrderInfo.getX1(), mOrderInfo.getY1());
                    // 从当前位置到订单起点规划驾车路线
                    PlanNode stNode = PlanNode.withLocation(stPoint);
                    PlanNode enNode = PlanNode.withLocation(enPoint);
                    mSearch.drivingSearch(new DrivingRoutePlanOption().from(stNode).to(enNode));
                }
            });
            myLocation.start();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit recomputes all three charges, and an empty field counts as 0. Example: highway
        // 20, parking empty, other 5 gives extraCount 25.0, shown as "￥25.0".
        roadCost = "".equals(etHighwayCharge.getText().toString()) ? 0 : Double.parseDouble(etHighwayCharge.getText()
                .toString());
        parkCost = "".equals(etParkCharge.getText().toString()) ? 0 : Double.parseDouble(etParkCharge.getText()
                .toString());
        otherCost = "".equals(etOtherCharge.getText().toString()) ? 0 : Double.parseDouble(etOtherCharge.getText()
                .toString());
        extraCount = roadCost + otherCost + parkCost;
        totalCharge.setText("￥" + extraCount);
    }

    private void finishResult(int resultCode) {
        // Returns the current order to the caller under "orderInfo" with the given result code,
        // then closes this screen.
        Intent intent = new Intent();
        intent.putExtra("orderInfo", mOrderInfo);
        setResult(resultCode, intent);
        finish();
    }
}
