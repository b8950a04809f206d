/*
 * Serializable order record built from a server JSON reply through JsonUtil. It also has helpers
 * that act on the locally cached server orders in CarRentalDriverApplication.mDbHelper and that
 * send the driver's answer to an order through NetWorkUtil. The JSON constructor fills most fields
 * and picks the city code field from the lease type. The cache and network helpers take order ids
 * and states as arguments instead of using this object's fields, and replies to responseOrder
 * arrive on the MyHandler passed in.
 */
package com.evbevex.model;

import android.content.ContentValues;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单Model
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 下单日期 */
	private String createDate;
	/** 上车地点 */
	private String beginLocation;
	/** 目的地 */
	private String endLocation;
	/** 用车类型 */
	private String leaseType;
	/** 订单金额 */
	private String prospectPrice;
	/** 订单号 */
	private String orderCode;
	/** 订单状态 */
	private String orderState;
	/** 订单状态描述 */
	private String orderStateDes;
	/** 订单联系人 */
	private String userName;
	/** 订单联系人Phone */
	private String passmagerPhone;
	/** 乘客 */
	private String passmager;
	/** 个人or公务用车 */
	private String userPost;
	private String userPhone;
	/** 预约用车日期 */
	private String beginDate;
	/** 结束用车日期 */
	private String endDate;
	// 订单取消时间
	private String cancelDate;
	// 调度分派车辆id
	private String carID;
	// 向订单提供地点报道的时间
	private String inPlaceDate;
	// 订单已经开始执行的时间
	private String startExcuteDate;
	// 订单完成时间
	private String compelteDate;
	/**订单执行过程中暂停时间*/
	private String pauseDate;
	/**订单执行过程中继续服务的时间点*/
	private String continueDate;
	/** 期望车型 */
	private String hopeCarType;
	/** 机构ID 订单所属head*/
	private String orderUnitId;
	/** 出发城市id */
	private String ftCode;
	/** 到达城市id */
	private String stCode;
	/** 出发城市 */
	private String beginCity;
	/** 到达城市 */
	private String endCity;
	/**
	 * remark, beginCity and endCity are not filled by the JSON constructor and stay null until
	 * their setters are called.
	 */
	private String remark;
	
	/**
	 * 预计起始点Lat
	 */
	private double x1;
	/**
	 * 预计起始点Lon
	 */
	private double y1;
	/**
	 * 预计目的地Lat
	 */
	private double x2;
	/**
	 * 预计目的地Lon
	 */
	private double y2;
	
	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getBeginLocation() {
		return beginLocation;
	}

	public void setBeginLocation(String beginLocation) {
		this.beginLocation = beginLocation;
	}

	public String getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(String endLocation) {
		this.endLocation = endLocation;
	}

	public String getLeaseType() {
		return leaseType;
	}

	public void setLeaseType(String leaseType) {
		this.leaseType = leaseType;
	}

	public String getProspectPrice() {
		return prospectPrice;
	}

	public void setProspectPrice(String prospectPrice) {
		this.prospectPrice = prospectPrice;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	public String getOrderState() {
		return orderState;
	}

	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	public String getOrderStateDes() {
		return orderStateDes;
	}

	public void setOrderStateDes(String orderStateDes) {
		this.orderStateDes = orderStateDes;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassmagerPhone() {
		return passmagerPhone;
	}

	public void setPassmagerPhone(String passmagerPhone) {
		this.passmagerPhone = passmagerPhone;
	}

	public String getPassmager() {
		return passmager;
	}

	public void setPassmager(String passmager) {
		this.passmager = passmager;
	}

	public String getUserPost() {
		return userPost;
	}

	public void setUserPost(String userPost) {
		this.userPost = userPost;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getCancelDate() {
		return cancelDate;
	}

	public void setCancelDate(String cancelDate) {
		this.cancelDate = cancelDate;
	}

	public String getCarID() {
		return carID;
	}

	public void setCarID(String carID) {
		this.carID = carID;
	}

	public String getInPlaceDate() {
		return inPlaceDate;
	}

	public void setInPlaceDate(String inPlaceDate) {
		this.inPlaceDate = inPlaceDate;
	}

	public String getStartExcuteDate() {
		return startExcuteDate;
	}

	public void setStartExcuteDate(String startExcuteDate) {
		this.startExcuteDate = startExcuteDate;
	}

	public String getCompelteDate() {
		return compelteDate;
	}

	public void setCompelteDate(String compelteDate) {
		this.compelteDate = compelteDate;
	}

	public Order() {
	}

	public Order(JsonUtil util) {
		// Each string field is copied from the JSON key of the same name, except orderUnitId,
		// which reads the key "orderUnitID" with a capital D.
		createDate = util.getString("createDate");
		beginLocation = util.getString("beginLocation");
		endLocation = util.getString("endLocation");
		leaseType = util.getString("leaseType");
		prospectPrice = util.getString("prospectPrice");
		orderCode = util.getString("orderCode");
		orderState = util.getString("orderState");
		orderStateDes = util.getString("orderStateDes");
		userName = util.getString("userName");
		passmagerPhone = util.getString("passmagerPhone");
		passmager = util.getString("passmager");
		userPost = util.getString("userPost");
		userPhone = util.getString("userPhone");
		beginDate = util.getString("beginDate");
		endDate = util.getString("endDate");
		cancelDate = util.getString("cancelDate");
		carID = util.getString("carID");
		inPlaceDate = util.getString("inPlaceDate");
		startExcuteDate = util.getString("startExcuteDate");
		compelteDate = util.getString("compelteDate");
		hopeCarType = util.getString("hopeCarType");
		orderUnitId = util.getString("orderUnitID");
		continueDate = util.getString("continueDate");
		pauseDate = util.getString("pauseDate");
		// Coordinates default to 0.0 when absent, so an unset point reads as 0,0 rather than
		// failing.
		x1 = util.getDouble("x1", 0.00);
		y1 = util.getDouble("y1", 0.00);
		x2 = util.getDouble("x2", 0.00);
		y2 = util.getDouble("y2", 0.00);
		// leaseType is read again as an integer and must be numeric, or parseInt throws and
		// construction fails. Airport pickups fill ftCode, station pickups and drop-offs fill
		// stCode, and every other type leaves both null.
		int valueLeaseType = Integer.parseInt(util.getString("leaseType"));
		if (valueLeaseType == GlobalConsts.TYPE_AIRPORT_PICK) {
			ftCode = util.getString("ftCode");
		} else if (valueLeaseType == GlobalConsts.TYPE_STATION_PICK || valueLeaseType == GlobalConsts.TYPE_STATION_SEND) {
			stCode = util.getString("stCode");
		}
	}

	public double getX1() {
		return x1;
	}

	public void setX1(double x1) {
		this.x1 = x1;
	}

	public double getY1() {
		return y1;
	}

	public void setY1(double y1) {
		this.y1 = y1;
	}

	public double getX2() {
		return x2;
	}

	public void setX2(double x2) {
		this.x2 = x2;
	}

	public double getY2() {
		return y2;
	}

	public void setY2(double y2) {
		this.y2 = y2;
	}

	public String getContinueDate() {
		return continueDate;
	}

	public void setContinueDate(String continueDate) {
		this.continueDate = continueDate;
	}

	public String getPauseDate() {
		return pauseDate;
	}

	public void setPauseDate(String pauseDate) {
		this.pauseDate = pauseDate;
	}

	public String getOrderUnitId() {
		return orderUnitId;
	}

	public void setOrderUnitId(String orderUnitId) {
		this.orderUnitId = orderUnitId;
	}

	public String getBeginCity() {
		return beginCity;
	}

	public void setBeginCity(String beginCity) {
		this.beginCity = beginCity;
	}

	public String getEndCity() {
		return endCity;
	}

	public void setEndCity(String endCity) {
		this.endCity = endCity;
	}

	public String getHopeCarType() {
		return hopeCarType;
	}

	public void setHopeCarType(String hopeCarType) {
		this.hopeCarType = hopeCarType;
	}

	public String getFtCode() {
		return ftCode;
	}

	public void setFtCode(String ftCode) {
		this.ftCode = ftCode;
	}

	public String getStCode() {
		return stCode;
	}

	public void setStCode(String stCode) {
		this.stCode = stCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * 循环缓存中的订单查看中是否有已接单或者已执行的订单
	 */
	public boolean isAnotherOrderStarted(Order item) {
		// Returns true when any cached order other than item is in state TYPE_IN_SERVING or
		// TYPE_ALREADY_IN_POSITION. The row whose order_id equals item's code is skipped, so
		// item's own state never counts, and an empty cache gives false. Example: rows A (in
		// serving) and B (new) give true for item B and false for item A. item, not this object,
		// supplies the code, and that code must be non-null.
		ArrayList<ContentValues> orders = CarRentalDriverApplication.mDbHelper.getAllServerOrder();
		boolean started = false;
		for (ContentValues value : orders) {
			if (!item.getOrderCode().equals(value.getAsString("order_id"))) {
				if (value.getAsInteger("orderState") == GlobalConsts.TYPE_IN_SERVING || value.getAsInteger("orderState") == GlobalConsts.TYPE_ALREADY_IN_POSITION) {
					started = true;
				}
			}
		}
		return started;
	}
	
	/**
	 * 司机端订单反馈
	 * 
	 * @param orderID
	 *            订单ID
	 * @param flag
	 *            接单标志
	 */
	public void responseOrder(MyHandler handler, String orderID, int flag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderID", orderID);
		params.put("flag", flag);
		// carID is taken from the cached new-order row for orderID, not from this object's carID
		// field.
		params.put("carID", CarRentalDriverApplication.mDbHelper.getNewOrder(orderID).getAsString("car_id"));

		// The server reply is posted to the handler passed in.
		new NetWorkUtil(handler).responseOrder(params);
	}

	/**
	 * 订单已经执行完成，把缓存中的订单删除
	 */
	public void finishOrder(String orderID) {
		CarRentalDriverApplication.mDbHelper.deleteServerOrder(orderID);
	}

	/**
	 * 修改缓存中订单的状态
	 */
	public void setServerOrderState(String orderId, int orderState) {
		// The id and new state go through insertServerOrder, and this object's orderState field is
		// left unchanged.
		CarRentalDriverApplication.mDbHelper.insertServerOrder(orderId, orderState);
	}

}
