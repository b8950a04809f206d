/*
 * Shows the distance and duration of a driving job so the driver can confirm the fee and commit it
 * to the server. onCreate reads fees and the order from the intent, then requests the order by
 * code; mHandler's reply fills the distance from an intent extra or the last local road-map row,
 * and the time from the order's start, pause and continue dates. The driver may override distance
 * (km) or time (hours) through a small dialog, which onTextChanged keeps to one decimal. In finish
 * mode, the confirm button first calls complete-order, and that reply schedules commitOrder;
 * otherwise commitOrder runs at once. The shared field count pairs every progress-dialog show with
 * one later handler message.
 */
package com.evbevex.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.db.DBHelper;
import com.evbevex.framework.MyHandler;
import com.evbevex.model.Order;
import com.evbevex.net.NetUtil;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.MyTimeUtil;
import com.evbevex.view.MyProgressDialog;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认代驾费
 * 
 */
public class ConfirmOrderActivity extends BaseActivity implements TextWatcher {
    public static final int TYPE_CONFIRM_FINISH = 1;// 请点击完成代驾进入
    public static final int TYPE_CONFIRM_STOP = 2;// 请点击暂停代驾进入

    /**
     * Local message code: posted with a 200 ms delay once complete-order succeeds, so that the
     * handler then calls commitOrder.
     */
    private static final int COMMIT_ORDER_COST = 99;

    private TextView tvDistance, tvTime; // 行驶距离,代驾时间
    private EditText etExtra; // 更改的额外费用
    private int basicHour; // 基本时间,单位为小时
    private int basicKm; // 基本公里数
    private int overHourPrice; // 超时每小时费用
    private double overHourCost; // 超时时间的费用
    private double overKmCost; // 超程的费用
    private int overKmPrice; // 超程每公里费用
    private Dialog mDialog;
    private int parkCost; // 停车费用
    private int roadCost; // 过路费
    private int otherCost; // 其他费用
    private int extraCount; // 额外费用

    private Order mOrderInfo;

    /**
     * Taken from the "confirmType" extra (default 0). Only TYPE_CONFIRM_FINISH routes the confirm
     * button through complete-order; in commitOrder, TYPE_CONFIRM_STOP picks the pause-based time,
     * and any other value, 0 included, takes the finish-style time.
     */
    private int confirmType;
    /**
     * Kept in metres: the display divides by 1000.0, so 12345 shows as "12.3公里".
     */
    private int realDistance = 0; // 实际行驶距离
    // 标识修改的哪项,1.表示修改距离,2.表示修改时间
    private int flag;
    private DBHelper mDbHelper;
    private DecimalFormat mDecimalFormat;
    /**
     * Last text accepted by the dialog's positive button; an empty string leaves the shown values
     * unchanged.
     */
    String inputValue = "";
    /**
     * -1 means the driver did not override the time; any other value is sent as userTime in place
     * of the minutes computed from the order dates. For example, typing 1.5 hours stores 90.
     */
    int time = -1; // 修改后的时间,单位为分钟
    private String pauseDate = ""; // 暂停代驾时间
    private String continueDate = ""; // 继续代驾时间
    private MyProgressDialog mProgressDialog;
    /**
     * Requests still waiting for a reply; see the handler for how it is balanced.
     */
    private int count;
    /**
     * The order state as loaded (reply 9). Reply 17 sets the order itself to 5 before the cost is
     * committed, so the commit reads the state from here.
     */
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; the custom title
        // layout can only be set after the content exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_confirm_order);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        // Must exist before getData, which shows it. It is handed the same handler that receives
        // the replies.
        mProgressDialog = new MyProgressDialog(this, mHandler);
        confirmType = getIntent().getIntExtra("confirmType", 0);

        _initTitleBar();
        // The order request goes out before _initViews creates the DBHelper, the formatter and the
        // text views that the reply uses. So this relies on the reply arriving as a later message,
        // after onCreate returns.
        getData();
        _initViews();
    }

    private void _initViews() {
        mDbHelper = new DBHelper(this);

        mDecimalFormat = new DecimalFormat("0.0");

        tvDistance = (TextView) findViewById(R.id.tv_real_distance);
        tvTime = (TextView) findViewById(R.id.tv_real_coast_time);

        TextView tvExtra = (TextView) findViewById(R.id.tv_extra_charge);
        // The extra charge is only displayed, e.g. 30 becomes "30元".
        tvExtra.setText(extraCount + "元");

        TextView tv = (TextView) findViewById(R.id.tv_change_distance);
        // The activity is the listener for every clickable view here, and onClick dispatches on
        // the view id.
        tv.setOnClickListener(this);
        tv = (TextView) findViewById(R.id.tv_change_time);
        tv.setOnClickListener(this);
    }

    private void getData() {
        // A missing "orderInfo" extra leaves mOrderInfo null, and getOrderCode below would then
        // throw.
        mOrderInfo = (Order) getIntent().getSerializableExtra("orderInfo");
        parkCost = getIntent().getIntExtra("parkCost", 0);
        roadCost = getIntent().getIntExtra("roadCost", 0);
        otherCost = getIntent().getIntExtra("otherCost", 0);
        extraCount = getIntent().getIntExtra("extraCharge", 0);

        // Shown together with count++ so that the handler dismisses it when this reply arrives.
        mProgressDialog.show();
        count++;

        new NetWorkUtil(mHandler).getOrderById(mOrderInfo.getOrderCode());
    }

    private void _initTitleBar() {
        TextView titleText = (TextView) findViewById(R.id.title_bar_text);
        Button button = (Button) findViewById(R.id.btn_title_left);
        button.setBackgroundResource(R.drawable.title_btn_back);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.btn_title_right);
        button.setBackgroundColor(getTitleColor());

        titleText.setText(R.string.title_confirm_order);

        // The confirm button sits in the page layout, not the title bar, but is wired up here as
        // well.
        button = (Button) findViewById(R.id.btn_confirm);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.tv_change_distance:
            initDialog(getResources().getString(R.string.text_hint_input_distance));
            // flag is read later by the dialog's positive button: 1 means distance, and any other
            // value is treated as time.
            flag = 1;
            break;
        case R.id.tv_change_time:
            initDialog(getResources().getString(R.string.text_hint_input_time));
            flag = 2;
            break;
        case R.id.btn_confirm:
            // Without a network the click only shows a toast and sends nothing.
            if (!NetUtil.isNetworkConnected(this)) {
                showToast(R.string.msg_network_disconnected);
            } else {
                // Finish mode completes the order on the server first; its success reply schedules
                // commitOrder. Stop mode commits straight away.
                if (confirmType == TYPE_CONFIRM_FINISH) {
                    mProgressDialog.show();
                    count++;

                    new NetWorkUtil(mHandler).driverCompeleteOrder(mOrderInfo.getOrderCode());
                } else {
                    commitOrder();
                }
            }

            break;
        // btn_negative and btn_positive belong to the dialog built in initDialog, which registers
        // this same listener.
        case R.id.btn_negative:
            mDialog.dismiss();
            break;
        case R.id.btn_positive:
            inputValue = etExtra.getText().toString();
            mDialog.dismiss();
            // Nothing typed leaves the line as it is.
            if ("".equals(inputValue)) {
                break;
            }
            if (flag == 1) {
                // The distance is typed in km, so "12.5" shows as "12.5公里". commitOrder later
                // parses this text back, up to the "公", to get the distance it sends.
                tvDistance.setText(mDecimalFormat.format(Double.valueOf(inputValue)) + "公里");
                if (Double.valueOf(inputValue) > basicKm) {
                    overKmCost = countOverKmCost(Double.valueOf(inputValue));
                } else {
                    overKmCost = 0;
                }
            } else {
                // Hours are converted to whole minutes, truncated: 1.5 gives 90, and 0.25 gives
                // 15.
                time = (int) (Double.valueOf(inputValue) * 60);
                // Under one hour only minutes are shown, e.g. 0.5 gives "30分钟"; 0 gives "0分钟".
                if (time / 60 < 1) {
                    tvTime.setText(time + "分钟");
                } else if (Double.valueOf(inputValue) < 24) {
                    // Between 1 and 24 hours: 1.5 gives hour 1 and minute 30, shown as "1小时30分钟";
                    // 2 gives "2小时" with the zero minutes dropped.
                    int hour = (int) (Double.valueOf(inputValue) * 1);
                    int minute = time - hour * 60;
                    String str =
                            (hour == 0 ? "" : (hour + "小时")) + (minute == 0 ? "" : (minute + "分钟"));
                    tvTime.setText(str);
                } else {
                    // 24 hours or more: 25.5 gives temp 25, day 1, hour 1 and minute 1530 - 1500 =
                    // 30, shown as "1天1小时30分钟".
                    int temp = (int) (Double.valueOf(inputValue) * 1);
                    int day = temp / 24;
                    int hour = temp % 24;
                    int minute = time - temp * 60;
                    String str =
                            day + "天" + (hour == 0 ? "" : (hour + "小时"))
                                    + (minute == 0 ? "" : (minute + "分钟"));
                    tvTime.setText(str);
                }
                if (Double.valueOf(inputValue) > basicHour) {
                    overHourCost = countOverHourCost(Double.valueOf(inputValue));
                } else {
                    overHourCost = 0;
                }
            }
            break;
        case R.id.btn_title_left:
            finish();
            break;
        }
    }

    private void initDialog(String text) {
        // A new dialog and EditText are built on each open. etExtra is repointed, so the positive
        // button and onTextChanged always work on the latest one.
        mDialog = new AlertDialog.Builder(this).create();
        LinearLayout layout =
                (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.dialog_change_extra_params, null);

        Button btn = (Button) layout.findViewById(R.id.btn_positive);
        btn.setOnClickListener(this);
        btn = (Button) layout.findViewById(R.id.btn_negative);
        btn.setOnClickListener(this);
        etExtra = (EditText) layout.findViewById(R.id.et_extra_value);
        etExtra.addTextChangedListener(this);
        etExtra.setHint(text);
        etExtra.setHintTextColor(getResources().getColor(R.color.text_unfilled));

        mDialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM after show() lets the EditText inside an AlertDialog
        // bring up the soft keyboard. The custom layout replaces the dialog's content only after
        // it is shown.
        mDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mDialog.getWindow().setContentView(layout);
    }

    /**
     * Only the part above basicKm is charged, at overKmPrice per km. For example, basicKm 10,
     * overKmPrice 3 and distance 12.5 give 2.5 × 3 = 7.5; 10 or less gives 0.
     */
    private double countOverKmCost(double distance) {
        double cost = 0;
        if (distance - basicKm > 0) {
            cost = (distance - basicKm) * overKmPrice;
        }
        return cost;
    }

    /**
     * Same rule for time: basicHour 2, overHourPrice 50 and 3.5 hours give 1.5 × 50 = 75.
     */
    private double countOverHourCost(double hour) {
        double cost = 0;
        if (hour - basicHour > 0) {
            cost = (hour - basicHour) * overHourPrice;
        }
        return cost;
    }

    @Override
    protected void onDestroy() {
        // Once exit is set, handleMessage ignores every message, so late replies cannot touch
        // views of a destroyed activity.
        mHandler.setExit(true);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private MyHandler mHandler = new MyHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (!getExit()) {
                // count tracks requests still waiting for a reply. Every message lowers it, even
                // local ones, and the progress dialog closes only when it reaches 0 (a timeout, 1002,
                // closes it below with its message). Each show() therefore needs a matching count++
                // and exactly one later message.
                if (count != 0) {
                    count--;
                }
                // A timeout is left for its own case below, so that it can dismiss the dialog and
                // show the timeout toast together.
                if (msg.what != GlobalConsts.DIALOG_TIMEOUT && mProgressDialog != null && mProgressDialog.isShowing() && count == 0) {
                    mProgressDialog.dismiss();
                }
                JsonUtil object = null;
                switch (msg.what) {
                case COMMIT_ORDER_COST:
                    // commitOrder shows the dialog again and increments count for its own reply.
                    // The count++ made when this message was posted has just been consumed above.
                    commitOrder();
                    break;
                // 提交代驾费用
                case NetWorkUtil.CMD_COMMIT_ORDER_COST:
                    if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                        try {
                            object = new JsonUtil(String.valueOf(msg.obj));
                            int result = object.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
                            switch (result) {
                            case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                showToast(R.string.msg_system_response_error);
                                break;
                            case NetWorkUtil.RESULT_OK:
                                // After a successful commit, a road-map row with three zero values
                                // is stored for this order code.
                                mDbHelper.insertRoadMap(mOrderInfo.getOrderCode(), 0, 0, 0);

                                if (confirmType == TYPE_CONFIRM_FINISH) {
                                    sendEmptyMessageDelayed(GlobalConsts.UPDATE_UI, GlobalConsts.DELAY_TIME_300);
                                    // Making the confirm button unclickable stops a second commit;
                                    // finishActivity returns the order to the caller with result
                                    // code 10.
                                    findViewById(R.id.btn_confirm).setClickable(false);

                                    finishActivity();

                                } else {
                                    // Stop mode closes without setting a result.
                                    finish();
                                }

                                break;
                            case NetWorkUtil.SYSTEM_ERROR:
                                showToast(R.string.msg_system_error);
                                break;
                            }
                        } catch (Exception e) {
                            // A reply that fails to parse is only logged; no toast is shown and
                            // the screen stays open.
                            e.printStackTrace();
                        }
                    } else {
                        showToast(R.string.msg_network_error);
                    }
                    break;
                // 完成代驾
                case NetWorkUtil.CMD_DRIVER_COMPELETE_ORDER:
                    if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                        try {
                            object = new JsonUtil(String.valueOf(msg.obj));
                            int result = object.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
                            switch (result) {
                            case NetWorkUtil.RESULT_OK:
                                // The order is marked TYPE_END_SERVER locally, the user's end time
                                // is recorded, and distance counting stops before the fee is
                                // committed.
                                mOrderInfo.setOrderState(String.valueOf(GlobalConsts.TYPE_END_SERVER));
                                CarRentalDriverApplication.user.setOrderEndDate(System
                                        .currentTimeMillis());
                                CarRentalDriverApplication.stopCountDistance(mOrderInfo
                                        .getOrderCode());
                                mOrderInfo.finishOrder(mOrderInfo.getOrderCode());

                                sendEmptyMessageDelayed(COMMIT_ORDER_COST, 200);
                                // The delayed local message is also counted, because the handler
                                // decrements count for every message it receives.
                                count++;

                                break;
                            case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                // A reply without a usable result is silently ignored here.
                                break;
                            case NetWorkUtil.SYSTEM_ERROR:
                                showMsg(object.getString("msg"));
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(R.string.msg_network_error);
                    }
                    break;
                case GlobalConsts.UPDATE_UI:
                    showMsg(getResources().getString(R.string.msg_success));
                    finishActivity();
                    break;
                // 获取订单信息
                case NetWorkUtil.CMD_GET_ORDER_BY_ID:
                    if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
                        try {
                            object = new JsonUtil(String.valueOf(msg.obj));
                            int result = object.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR);
                            switch (result) {
                            case NetWorkUtil.RESULT_OK:
                                JSONObject orderObj = object.getJSONObject("order");
                                // The server's copy replaces the order passed in the intent, so
                                // all later date and state reads use the fresh data.
                                mOrderInfo = new Order(new JsonUtil(orderObj.toString()));
                                // 获取行驶距离
                                ContentValues contentValues =
                                        mDbHelper.getLastRoadMap(mOrderInfo.getOrderCode());
                                // Stop mode takes the distance from the "distance" extra.
                                // Otherwise it uses the last road-map row; if that row has no
                                // distance, getAsInteger returns null, the unboxing fails, and the
                                // catch below leaves both text views unfilled.
                                if (confirmType == TYPE_CONFIRM_STOP) {
                                    realDistance = getIntent().getIntExtra("distance", 0);
                                } else {
                                    realDistance = contentValues.getAsInteger("distance");
                                }
                                tvDistance.setText(mDecimalFormat.format(realDistance / 1000.0)
                                        + "公里");

                                // 获取服务时间
                                String stDate = mOrderInfo.getStartExcuteDate();
                                pauseDate = mOrderInfo.getPauseDate();
                                continueDate = mOrderInfo.getContinueDate();
                                // The state is kept in a field because commitOrder needs it; a
                                // non-numeric state throws and ends up in the catch.
                                state = Integer.parseInt(mOrderInfo.getOrderState());
                                // Finish mode: a paused order shows 0 minutes. A resumed order
                                // counts from continueDate to the "endDate" extra, and an order
                                // that was never paused counts from the start date.
                                if (confirmType == TYPE_CONFIRM_FINISH) {
                                    // 订单状态为6(暂停中)
                                    if (state == GlobalConsts.TYPE_STOPPED) {
                                        tvTime.setText("0分钟");
                                    }
                                    // 有暂停时间,从继续代驾开始计时
                                    else if (!"".equals(continueDate) && state != GlobalConsts.TYPE_STOPPED) {
                                        String timeStr =
                                                MyTimeUtil.getDurationStr(continueDate,
                                                        getIntent().getStringExtra("endDate"));
                                        tvTime.setText(timeStr);
                                    } else if ("".equals(continueDate)) {
                                        String timeStr =
                                                MyTimeUtil.getDurationStr(stDate, getIntent()
                                                        .getStringExtra("endDate"));
                                        tvTime.setText(timeStr);
                                    }
                                } else {
                                    // 没有暂停时间
                                    if ("".equals(continueDate)) {
                                        String timeStr =
                                                MyTimeUtil.getDurationStr(stDate, pauseDate);
                                        tvTime.setText(timeStr);
                                    }
                                    // 有暂停时间
                                    else {
                                        String timeStr =
                                                MyTimeUtil.getDurationStr(continueDate, pauseDate);
                                        tvTime.setText(timeStr);
                                    }
                                }

                                break;
                            case NetWorkUtil.SYSTEM_ERROR:
                                showMsg(object.getString("msg"));
                                break;
                            case NetWorkUtil.SYSTEM_RESPONSE_ERROR:
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showToast(R.string.msg_network_error);
                    }
                    break;
                // 请求超时
                case GlobalConsts.DIALOG_TIMEOUT:
                    // The toast appears only if the dialog was still up, so a timeout that comes
                    // after the reply has no effect.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        showToast(R.string.msg_network_timeout);
                    }
                    break;
                }

            }
        }
    };

    private void commitOrder() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("orderID", mOrderInfo.getOrderCode());

        // The dates are re-read from mOrderInfo, which by now is the order loaded from the server,
        // unless its reply failed.
        pauseDate = mOrderInfo.getPauseDate();
        continueDate = mOrderInfo.getContinueDate();
        // userTime is in minutes. A manual override always wins; otherwise the dates used mirror
        // the time shown on screen. For example, getSecond returning 5400 sends 90.
        if (time != -1) {
            params.put("userTime", time);
        } else if (confirmType == TYPE_CONFIRM_STOP) {
            // In stop mode, when continueDate is set but pauseDate is empty, neither branch
            // matches and no userTime is sent.
            if (!"".equals(continueDate) && !"".equals(pauseDate)) {
                params.put("userTime", MyTimeUtil.getSecond(continueDate, pauseDate) / 60);
            } else if ("".equals(continueDate)) {
                params.put("userTime",
                        MyTimeUtil.getSecond(mOrderInfo.getStartExcuteDate(), pauseDate) / 60);
            }
        } else {
            // A paused order (state 6 when the order info was loaded) always sends 0 minutes. This
            // matches the "0分钟" shown for that state.
            if (state == GlobalConsts.TYPE_STOPPED) {
                params.put("userTime", 0);
            } else if ("".equals(pauseDate)) {
                params.put(
                        "userTime",
                        MyTimeUtil.getSecond(mOrderInfo.getStartExcuteDate(),
                                getIntent().getStringExtra("endDate")) / 60);
            } else if (!"".equals(pauseDate)) {
                params.put("userTime",
                        MyTimeUtil.getSecond(continueDate, getIntent().getStringExtra("endDate")) / 60);
            }
        }

        String station = tvDistance.getText().toString();
        if (!"".equals(station)) {
            // The text is cut at the last "公", so "12.5公里" becomes "12.5" and is sent as "12.50".
            // An empty text sends "0.00".
            station = station.substring(0, station.lastIndexOf("公"));
        } else {
            station = String.valueOf(0);
        }

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        params.put("station", decimalFormat.format(Double.valueOf(station)));
        params.put("parkCost", parkCost);
        params.put("roadCost", roadCost);
        // The bridge fee is always 0 and the remark is always "无"; the other fees come from the
        // intent extras.
        params.put("bridgeCost", 0);
        params.put("otherCost", otherCost);
        params.put("remark", "无");

        mProgressDialog.show();
        // Paired with the show() above; the commit reply brings count back down and dismisses the
        // dialog.
        count++;
        new NetWorkUtil(mHandler).commitOrderCost(params);

    }

    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("orderInfo", mOrderInfo);
        // Result code 10 carries the updated order back to the caller.
        setResult(10, intent);
        finish();
    }

    /**
     * TextWatcher requires all three callbacks; only onTextChanged does any work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Here count is the callback parameter, which shadows the request counter field. Each setText
     * below fires this method again, and the second pass finds nothing left to change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 以"."开头时补0,去掉多余的前导0,最多保留一位小数
        if (s.toString().trim().substring(0).equals(".")) {
            s = "0" + s;
            etExtra.setText(s);
            etExtra.setSelection(2);
        }

        if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
            // A leading 0 not followed by "." is cut back to just "0": "05" becomes "0", while
            // "0.5" passes.
            if (!s.toString().substring(1, 2).equals(".")) {
                etExtra.setText(s.subSequence(0, 1));
                etExtra.setSelection(1);
                return;
            }
        }

        if (s.toString().contains(".")) {
            // More than one digit after the point is truncated: "12.34" becomes "12.3", and the
            // cursor moves to the end.
            if (s.length() - 1 - s.toString().indexOf(".") > 1) {
                s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
                etExtra.setText(s);
                etExtra.setSelection(s.length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
