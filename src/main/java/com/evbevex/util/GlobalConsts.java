/*
 * Shared string keys, broadcast action names, a broadcast permission and integer codes used across
 * the app. The order-state codes, rental-type codes and refresh-type codes reuse the same small
 * numbers. So a value only has meaning together with the group it is compared against, as
 * OrderUtils does with a separate switch for each group.
 */
package com.evbevex.util;

public class GlobalConsts {
	public static final String DATA = "data";
	public static final String PAGE = "page";
	public static final String STATUS = "status";
	public static final String TO_WHERE = "to_where";
	public static final String FROM_WHERE = "from_where";
	public static final String ORDER_INFO = "orderInfo";
	/**
	 * ORDER_CODE and KEY_ORDER_CODE both hold "orderCode", so either constant reads and writes the
	 * same key.
	 */
	public static final String ORDER_CODE = "orderCode";
	public static final String RENTAL_TYPE = "rental_type";
	public static final String RENTAL_TIME = "rental_time";
	public static final String RENTAL_PRICE = "rental_price";

	// begin day
	public static final String KEY_BEGIN_DATE = "beginDate";
	// 预计结束时间
	public static final String KEY_END_DATE = "endDate";
	// 钥匙领取地
	public static final String KEY_BEGIN_LOCATION = "beginLocation";
	// 钥匙归还地
	public static final String KEY_END_LOCATION = "endLocation";
	// 需求车型
	public static final String KEY_HOPE_CARTYPE = "hopeCarType";
	// 航班号
	public static final String KEY_FLIGHT_CODE = "ftCode";
	// 车站代码
	public static final String KEY_STATION_CODE = "stCode";
	// 订单状态
	public static final String KEY_ORDER_STATE = "orderState";
	// 预计金额
	public static final String KEY_PROSPECT_PRICE = "prospectPrice";
	// 乘车人
	public static final String KEY_PASSMAGER = "passmager";
	// 联系电话
	public static final String KEY_PASSMAGER_PHONE = "passmagerPhone";
	// 租赁方式
	public static final String KEY_LEASE_TYPE = "leaseType";
	// 订单号
	public static final String KEY_ORDER_CODE = "orderCode";
	// 订单状态名称
	public static final String KEY_ORDER_STATE_DES = "orderStateDes";
	// 取消时间
	public static final String KEY_CANCEL_DATE = "cancelDate";
	// 创建时间
	public static final String KEY_CREATE_DATE = "createDate";
	// 开始执行时间
	public static final String KEY_STARTEXCUTE_DATE = "startExcuteDate";
	// 到位时间
	public static final String KEY_INPLACE_DATE = "inPlaceDate";
	// 完成时间
	public static final String KEY_COMPELTEDATE = "compelteDate";
	// 分配到的车辆id
	public static final String KEY_CAR_ID = "carID";

	public static final String KEY_USER_POST = "userPost";
	// 用户名
	public static final String KEY_USERNAME = "userName";
	// 用户电话
	public static final String KEY_USER_PHONE = "userPhone";

	// intent
	public static final String ACTION_SERVICE_STOPPED = "com.evbevex.driver.SERVICE_STOPPED";
	/**
	 * Every action string carries the app's package prefix, keeping it distinct from actions
	 * broadcast by other apps.
	 */
	public static final String ACTION_SESSION_TIMEOUT = "com.evbevex.driver.ACTION_SESSION_TIMEOUT";
	// 更新apk
	public static final String ACTION_UPDATE_APP = "com.evbevex.driver.ACTION_UPDATE_APP";
	public static final String ACTION_NEWORDER_ACCEPTED = "com.evbevex.driver.ACTION_NEW_ORDER_ACCEPTED";
	public static final String ACTION_NEWORDER_REFUSED = "com.evbevex.driver.ACTION_NEW_ORDER_REFUSED";
	public static final String ACTION_NEW_ORDER = "com.evbevex.driver.NEW_ORDER";
	public static final String ACTION_STOP_ORDER = "com.evbevex.driver.ACTION_STOP_ORDER";
	public static final String ACTION_START_ORDER = "com.evbevex.driver.ACTION_START_ORDER";
	public static final String ACTION_ORDER_COMMITED = "com.evbevex.driver.ACTION_ORDER_COMMITED";
	public static final String ACTION_NEWORDER_REACHED = "com.evbevex.driver.ACTION_NEWORDER_REACHED";
	/**
	 * Carries order state changes; MSG_ORDER_STATE_CHANGED below is the matching handler code.
	 */
	public static final String ACTION_ORDERSTATE_CHANGED = "com.evbevex.driver.ACTION_ORDERSTATE_CHANGED";
	// 订单里程与更新广播（开始、结束、更新apk）只在持有此权限的本应用内收发
	public static final String PERMISSION_ORDER_SERVICE = "com.evbevex.driver.permission.ORDER_SERVICE";

	/**
	 * Key for a boolean extra.
	 */
	public static final String BOOLEAN_HAS_EXTRA = "isHasExtra";
	// handler what
	public static final int MSG_SET_LIST_ITEM_DELETED = 0x01;
	/**
	 * Handler codes in this block are distinct from one another; a new code dispatched by the same
	 * handler should not reuse one of them.
	 */
	public static final int MSG_SET_RESPONSE_ORDER_RESULT_ACCEPT = 0x02;
	public static final int MSG_SET_NEWORDER_REMOVED = 0x03;
	// 除自接单后已到位的订单状态发生改变广播
	public static final int MSG_ORDER_STATE_CHANGED = 0x05;
	public static final int MSG_SERORDER_DELETED = 0x06;
	public static final int MSG_NEWORDER_REACHED = 0x07;
	public static final int MSG_NEWORDER_REFRESH = 0x08;

	/**
	 * 0x32 to 0x35 are 50 to 53 in decimal, clear of the 0x01 to 0x08 codes above.
	 */
	public static final int MSG_LOAD_ALL = 0x32;
	public static final int MSG_LOAD_CANCELED = 0x33;
	public static final int MSG_LOAD_FINISHED = 0x34;

	public static final int MSG_SET_COUNT_DATA = 0x35;

	// 各个租赁模式的id
	/**
	 * <p>
	 * 实时接单
	 * </p>
	 */
	public static final int TYPE_ORDER_CAR = 0;

	/**
	 * <p>
	 * 取消订单
	 * </p>
	 */
	public static final int TYPE_CANCELED = 0;
	/**
	 * <p>
	 * 等待估计开始接客
	 * </p>
	 */
	public static final int TYPE_WAITING_SEND = 1;
	/**
	 * <p>
	 * 自接单，等待服务器确认
	 * </p>
	 */
	public static final int TYPE_WAITING_FOR_SERVER = 2;
	/**
	 * <p>
	 * 订单已到位
	 * </p>
	 */
	public static final int TYPE_ALREADY_IN_POSITION = 3;
	/**
	 * <p>
	 * 订单执行中
	 * </p>
	 */
	public static final int TYPE_IN_SERVING = 4;
	/**
	 * <p>
	 * 订单结单
	 * </p>
	 */
	public static final int TYPE_END_SERVER = 5;
	/**
	 * <p>
	 * 订单挂起
	 * </p>
	 */
	public static final int TYPE_STOPPED = 6;

	/**
	 * Rental types 1 to 6, plus TYPE_ORDER_CAR = 0 above, are what OrderUtils.getRentalTypeStr
	 * maps to labels; these values overlap the order states TYPE_WAITING_SEND to TYPE_STOPPED.
	 */
	public static final int TYPE_DAY = 1;
	public static final int TYPE_HALF_DAY = 2;
	public static final int TYPE_AIRPORT_PICK = 3;
	public static final int TYPE_AIRPORT_SEND = 4;
	public static final int TYPE_STATION_PICK = 5;
	public static final int TYPE_STATION_SEND = 6;
	/**
	 * A separate group of refresh kinds, 0 to 3, that again overlaps the values of the other
	 * groups.
	 */
	public static final int TYPE_NEWORDER_REFRESH = 0;
	public static final int TYPE_OTHERORDER_REFRESH = 1;
	public static final int TYPE_LOAD_MORE_REFRESH = 2;
	public static final int TYPE_HISTORY_ORDER_REFRESH = 3;
	// schedule millis
	public static final int LOCATION_SCANSPAN = 1000 * 10;
	/**
	 * These three take consecutive values 1001 to 1003, so they stay distinct when compared with
	 * each other.
	 */
	public static final int DIALOG_TIMEOUT = 1002;
	public static final int SEND_BROADCAST_DELAY = 1003;
	public static final int UPDATE_UI = 1001;
	public static final int DELAY_TIME_300 = 300;

}
