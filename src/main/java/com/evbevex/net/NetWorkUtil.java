/*
 * Wraps every driver-app call to the remote service, one method per endpoint, and turns each reply
 * into an Android Message for the Handler given at construction. Each public method builds a
 * parameter map, joins URL with the path at mUrls[cmd], and hands it to the shared
 * HttpConnectionAsyn along with a request code. That code comes back as Message.what through
 * mListener, and arg1 carries NETWORK_OK or NETWORK_ERROR. Many methods read the logged-in user
 * from CarRentalDriverApplication.user, so they need a login first. Every method catches and
 * prints its own exceptions, so a failure while building a request sends no Message at all.
 */
package com.evbevex.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evbevex.app.CarRentalDriverApplication;
import com.evbevex.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Util for network operation
 */
public class NetWorkUtil {

	
	/**注册驾驶员用户*/
	public static final int CMD_REGISTER_ACCOUNT = 1;
	/**登录(账号密码)*/
	public static final int CMD_LOGIN_BY_ACCOUNT_PASSWORD = 2;
	/**获取验证码*/
	public static final int CMD_GET_AUTHCODE = 0x00;
	/**添加推送ID*/
	public static final int CMD_ADD_PUSHUSERID = 0x03;
	/**更新用户信息*/
	public static final int CMD_UPDATE_USER_INFO = 0x04;
	/**忘记密码 一*/
	public static final int CMD_RESET_PASSWORD_CHECK = 0x05;
	/**忘记密码(重置密码)*/
	public static final int CMD_RESET_PASSWORD = 0x06;
	/**向服务器更新司机状态*/
	public static final int CMD_CHANGE_DRIVER_STATUS = 0x07;
	/** 用户退出*/
	public static final int CMD_LOGOUT = 0x08;
	/** 根据订单id获取订单信息*/
	public static final int CMD_GET_ORDER_BY_ID = 0x09;
	
	/**
	 * Codes for the driver's answer to an assigned order, accept being 1 and refuse 2.
	 */
	public static final int DRIVER_RESPONSE_ACCEPT = 1;
	public static final int DRIVER_RESPONSE_REFUSE = 2;
	
	/**
	 * Values for the state argument of changeDriverStatus.
	 */
	public static final int STATE_ONLINE = 1;
	public static final int STATE_OFFLINE = 0;
	
	public static final int RESPONSE_TIMEOUT = 0;
	
	/**系统异常*/
	public static final int SYSTEM_ERROR = -2;
	/**控制台异常*/
	public static final int SYSTEM_RESPONSE_ERROR = -1000;
	public static final int RESULT_OK = 1;
	/** 会话超时，需要重新登录应用系统*/
	public static final int SESSION_TIMEOUT = -3;
	
	/**取消的订单*/
	public static final int ORDER_CANCELED = -1;
	
	/**根据参数状态获取订单列表*/
	public static final int CMD_GET_ORDER_BY_PARAM = 0x0A;
	
	/**到达上车点*/
	public static final int CMD_DRIVER_IN_PLACE = 0x0B;
	/**司机对订单进行响应*/
	public static final int CMD_DRIVER_RESPONSE_ORDER = 0x0C;
	/**司机取消订单*/
	public static final int CMD_DRIVER_CANCEL_ORDER = 0x0D;
	/** 司机开始计费*/
	public static final int CMD_DRIVER_STARTSERVER = 14;
	/**
	 * 司机添加路径点
	 */
	public static final int CMD_DRIVER_ADD_POINT = 15;
	/**司机申请费用*/
	public static final int CMD_COMMIT_ORDER_COST = 16;
	/**司机完成订单*/
	public static final int CMD_DRIVER_COMPELETE_ORDER = 17;
	public static final int CMD_GET_ORDER_COST = 18;
	/**司机继续服务*/
	public static final int CMD_CONTINUE_ORDER = 25;
	public static final int CMD_PAUSE_ORDER = 24;
	public static final int CMD_GET_CHECKWORD = 26;
	public static final int CMD_GET_STATISTICAL_INFO=27;
	public static final int CMD_GET_ORDERCAR_PRICE_SYSTEM = 28;
	public static final int CMD_GET_ORDER_PAGE = 29;
	/**版本信息*/
	public static final int CMD_GET_VERSION = 30;
	/**下载应用*/
	public static final int CMD_GET_APK_FILE = 31;
	/**提交现金收款*/
	public static final int CMD_SUBMIT_ORDER_CASH = 32;
	/** 日租价格体系*/
	public static final int CMD_DAILY_PRICE_SYSTEM = 19;
	public static final int CMD_AIRPORT_PRICE_SYSTEM = 20;
	public static final int CMD_STATION_PRICE_SYSTEM = 21;
	/**手机或者验证码登录*/
	public static final int CMD_LOGIN_BY_PHONE_CHECKWORD = 22;
	/**手机或者密码登录*/
	public static final int CMD_LOGIN_BY_PHONE_PASSWORD = 23;
	/** 价格体系查询的请求码*/
	public static final int GET_PRICE_SYSTEM = 50;

	/** 客户端类型*/
	public static final int CLIENT_TYPE = 1;
	
	/**
	 * Parameter and field names sent to the server. Form and query names are case-sensitive, and
	 * near-twins differ only by case, such as KEY_ORDER_ID "orderID" against KEY_ORDERID
	 * "orderId", so pick the exact one an endpoint expects.
	 */
	public static final String KEY_FLAG = "flag";
	public static final String KEY_MSG = "msg";
	public static final String KEY_RESULT = "result";
	public static final String KEY_SUCCESS = "success";
	public static final String KEY_USER = "user";
	public static final String KEY_USER_ID = "userid";
	public static final String KEY_SESSION_ID = "sessionid";
	public static final String KEY_ORDERED = "ordered";
	public static final String KEY_ORDER_TYPE = "ordertype";
	public static final String KEY_ORDER_STATE = "orderstate";
	public static final String KEY_BEGIN_DATA = "beginDate";
	public static final String KEY_END_DATE = "endDate";
	public static final String KEY_ORDER_CODE = "orderCode";
	
	/**姓名*/
	public static final String KEY_NAME = "name";
	/**手机号*/
	public static final String KEY_PHONE_NUM = "phoneNum";
	/**性别*/
	public static final String KEY_SEX = "sex";
	/**验证码*/
	public static final String KEY_CHECK_WORD = "checkword";
	
	public static final String KEY_PASSWORD = "password";
	
	public static final String KEY_AIRCODE = "airCode";
	/**机构代码*/
	public static final String KEY_ORDER_UNITID= "orderUnitID";
	public static final String KEY_DEPARTMENT_NAME = "departmentname";
	public static final String KEY_PHONE = "Phone";
	public static final String KEY_ORDERUSER_ID = "orderUserId";
	public static final String KEY_USERID = "UserID";
	public static final String KEY_CREATE_DATE = "createDate";
	public static final String KEY_ORDERCODE = "ordercode";
	public static final String KEY_ORDER_ID = "orderID";
	public static final String KEY_PHOTO = "Photo";
	public static final String KEY_ORDERSTATE_DES = "orderStateDes" ;
	public static final String KEY_BEGINTIME = "beginTime";
	public static final String KEY_ENDTIME = "endTime";
	public static final String KEY_REMARK = "remark";
	public static final String KEY_COMPELETE_DATE = "compelteDate";
	public static final String KEY_CUSTOM_CONTENT = "customContentString";
	/**
	 * The wire names for longitude and latitude are the bare letters x and y.
	 */
	public static final String KEY_LONGITUDE = "x";
	public static final String KEY_LATITUDE = "y";
	public static final String KEY_CARGROUP = "cargroup";
	public static final String KEY_CAR_TYPE = "Cartype";
	public static final String KEY_CAR_NUM = "carnum";
	public static final String KEY_DRIVER_ID = "driverID";
	public static final String KEY_CANCEL_REMARK = "cancelRemark";
	public static final String KEY_EVENT_ID = "eventID";
	public static final String KEY_INPLACE_DATE = "inPlaceDate";
	public static final String KEY_STARTEXCUTE_DATE = "startExcuteDate";
	public static final String KEY_CAR_ID = "carID";
	public static final String KEY_DRIVER_NAME = "username";
	
	public static final String KEY_OLD_PASSWORD = "oldPassword";
	public static final String KEY_NEW_PASSWORD = "newPassword";
	public static final String KEY_CANCEL_DATE = "cancelDate";
	public static final String KEY_CLIENT_TYPE = "clienttype";
	public static final String KEY_PUSHUSER_ID = "pushUserID";
	public static final String KEY_CHANNEL_ID = "chanelID";
	
	public static final String KEY_COSTS  = "costs";
	public static final String KEY_BRIDGE_COST = "bridgeCost";
	public static final String KEY_ROAD_COST = "roadCost";
	public static final String KEY_OTHER_COST = "otherCost";
	public static final String KEY_ORIGN_COST = "orignCost";
	public static final String KEY_PROSPECTPRICE = "prospectPrice";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_USE_TIME = "useTime";
	
	public static final String KEY_STATE = "state";
	public static final String KEY_HOPE_CARTYPE = "hopeCarType";
	public static final String KEY_CONTINUE_DATE = "continueDate";
	public static final String KEY_PAUSE_DATE = "pauseDate";
	
	public static final String KEY_USER_TIME = "userTime";
	public static final String KEY_USER_POST = "userPost";
	public static final String KEY_USER_PHONE = "userPhone";
	public static final String KEY_BEGIN_CITY = "beginCity";
	public static final String KEY_END_CITY = "endCity";
	public static final String KEY_PASSMAGER = "passmager";
	public static final String KEY_PASSMAGER_PHONE = "passmagerPhone";
	public static final String KEY_EXTRA_DISTANCE_COST = "extentStationCost";
	public static final String KEY_EXTRA_TIME_COST = "exttentTimeCost";
	public static final String KEY_PARK_COST = "parkCost";
	public static final String KEY_ORDERID = "orderId";
	
	public static final String KEY_BEGIN_LOCATION = "beginLocation";
	public static final String KEY_END_LOCATION = "endLocation";
	public static final String KEY_X1 = "x1";
	public static final String KEY_Y1 = "y1";
	public static final String KEY_X2 = "x2";
	public static final String KEY_Y2 = "y2";
	
	public static final String KEY_DAILY_CODE = "dailyCode";
	public static final String KEY_BASIC_HOUR="basicHour";
	public static final String KEY_BASIC_KM = "basicKm";
	public static final String KEY_BASIC_PRICE = "basicPrice";
	public static final String KEY_OVER_HOUR_PRICE = "overHourPrice";
	public static final String KEY_OVER_KM_PRICE = "overKmPrice";
	public static final String KEY_CAR_TYPE_CODE = "carTypeCode";
	
	public static final String KEY_STATION = "station";
	public static final String KEY_STATION_CODE = "stCode";
	
	public static final String KEY_ORDERS = "orders";
	public static final String KEY_ORDER = "order";
	
	public static final String KEY_TOTAL_COST = "totalCost";
	public static final String KEY_LEASETYPE = "leaseType";
	/**航班信息*/
	public static final String KEY_FLIGHT_CODE = "ftCode";
	
	/**
	 * Written into Message.arg1 by mListener. They mirror HTTP 503 and 200, but any status other
	 * than 200 also maps to NETWORK_ERROR.
	 */
	public static final int NETWORK_ERROR = 503;
	public static final int NETWORK_OK = 200;
	
	/**
	 * Read from the system property once, when the class loads, so the property must be set before
	 * NetWorkUtil is first touched. Otherwise the fallback host is used for the life of the
	 * process.
	 */
	public static final String URL = System.getProperty("driverservice.url", "http://www.driverservice.example");

	/**
	 * Chunk size in bytes for the read loops in read2String and read2Byte.
	 */
	private static final int INPUT_BUF_SIZE = 1024;
	/**
	 * One connection object made in the constructor and reused by every request, all of them
	 * reporting to mListener.
	 */
	private HttpConnectionAsyn conn;
	/**
	 * Receives one Message per completed or failed request. Its what field is the request code
	 * passed to connect.
	 */
	private Handler mHandler;
	/**请求接口地址*/
	private static final String[] mUrls = {
			"/user/driveruser/register", // 注册获取验证码
			"/user/driveruser/checkandregister",//注册驾驶员
			"/user/driveruser/loginbyaz",//登录
			"/user/pull/addDriverUserPullID", // 添加推送id
			"/user/driveruser/changeUserInfo", //更新用户消息
			"/user/driveruser/resetPasswordCheck", // 忘记密码一
			"/user/driveruser/resetPassword", // 忘记密码二
			"/user/driveruser/selDriverState", //根据用户id更新司机状态
			"/user/driveruser/logout", //退出
			"/order/pool/getDriverOrderByID",//根据订单id获取订单信息
			"/order/pool/getDriverOrderByParam",//根据订单状态获取订单列表
			"/order/pool/driverInPlace",//到达上车点
			"/order/pool/driverRespone",//司机对订单进行响应
			"/order/pool/driverCancelOrder", //司机取消订单
			"/order/pool/driverStart",//司机开始计费
			"/order/rote/addPoint",//司机添加路径点
			"/order/pool/comitOrderCost",//司机申请费用
			"/order/pool/driverCompelete",//司机完成订单
			"/order/pool/getOrderCost",//获取订单费用
			"/priceSystem/daily/getOnePriceSystem", //获取日租价格体系
			"/priceSystem/air/getOnePriceSystem",//机场接送
			"/priceSystem/station/getOnePriceSystem",//站点接送
			"/user/driveruser/loginByCheckWord",//手机验证码登录
			"/user/driveruser/loginByPassword",//手机密码登录
			"/order/pool/driverPause",//司机暂停服务
			"/order/pool/driverContinue",//司机继续服务
			"/user/driveruser/getCheckWord",//获取登录验证码
			"/order/pool/getDriverOrderStat",//司机统计相关订单信息
			"/priceSystem/appointment/getOnePriceSystem",//预订车计费规则
			"/order/pool/getDriverOrderPageByParam",//分页获取订单列表信息
			"/app/verCarDriver.json",//版本信息
			"/app/",  //下载应用
			"/order/pool/submitOrderCash"//提交现金收款
	};



	/**
	 * 异步网络请求
	 */
	private HttpConnectionAsyn.OnResponseListener mListener = new HttpConnectionAsyn.OnResponseListener() {
		
		// Reads the whole body into a UTF-8 string before posting. A null stream leaves msg.obj as
		// an empty string, so the handler always gets a String here.
		public void onResponse(InputStream in, int statusCode, int requestCode) {
			
			String result = "";
			if (in != null) {
				result = read2String(in);
				Log.i("info", result+"----->"+requestCode);
			}

			// Message.obtain takes a Message from the shared pool instead of allocating one. It
			// goes back to the pool once the Handler has dispatched it.
			Message msg = Message.obtain();
			// Only an exact 200 counts as success. For example, 204 or 304 would be posted as
			// NETWORK_ERROR, though the body is still attached.
			if (statusCode == 200) {
				msg.arg1 = NETWORK_OK;
			} else {
				msg.arg1 = NETWORK_ERROR;
			}
			msg.what = requestCode;
			msg.obj = result;
			// Posts to the Handler's thread, so the UI code reads results there rather than on the
			// callback's thread.
			mHandler.sendMessage(msg);
			
		}
		
		// Passes the raw stream on unread, so the Handler must consume and close it itself.
		// Nothing here reads or closes it.
		public void onFileResponse(InputStream in, int statusCode, int requestCode) {

			Message msg = Message.obtain();
			if (statusCode == 200) {
				msg.arg1 = NETWORK_OK;
			} else {
				msg.arg1 = NETWORK_ERROR;
			}
			msg.what = requestCode;
			msg.obj = in;
			mHandler.sendMessage(msg);
			
		}
		
		// msg.obj stays null on error, which is how a Handler tells a thrown failure apart from an
		// HTTP error that still carries a body string.
		public void onError(Exception e, int requestCode) {

			Message msg = Message.obtain();
			msg.what = requestCode;
			msg.arg1 = NETWORK_ERROR;
			mHandler.sendMessage(msg);
			
		}
	};
	
	/**
	 * The mListener field initializer has already run before this body executes, so the connection
	 * is built with a non-null listener.
	 */
	public NetWorkUtil(Handler handler) {
		this.mHandler = handler;
		conn = new HttpConnectionAsyn(mListener);
	}

	/**
	 * 获取验证码
	 * 
	 * @param phoneNumber
	 *            注册的手机号
	 */
	public void getAuthCode(String phoneNumber) {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// For method 0, setURLParams turns this map into a leading "?phoneNum=..." query
			// string. Index 0 of mUrls is the register path.
			params.put(KEY_PHONE_NUM, phoneNumber);
			/** 服务器路径 + 资源路径*/
			String url = URL+mUrls[CMD_GET_AUTHCODE];
			/**发送请求*/
			conn.connect(0, url, setURLParams(0, params),
					setHeaderParams(), CMD_GET_AUTHCODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册驾驶员用户
	 * @param params
	 */
	public void registerAccount(HashMap<String,Object> params){
		try{
			// Every CMD_* value doubles as an index into mUrls, so a new endpoint needs its path
			// added at the same position in the array.
			String url = URL+mUrls[CMD_REGISTER_ACCOUNT];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_REGISTER_ACCOUNT);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 执行登录操作
	 */
	public void LoginByAccountAndPassword(HashMap<String, Object> params) {
		try {
			String url = URL + mUrls[CMD_LOGIN_BY_ACCOUNT_PASSWORD];
			// Method 1 requests carry a form-encoded "k=v&k=v" string built by setPostParams,
			// rather than a query.
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_LOGIN_BY_ACCOUNT_PASSWORD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param phone 手机号
	 * @param checkword 验证码
	 */
	public void LoginByPhoneAndCheckword(String phone, String checkword){
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_PHONE_NUM, phone);
			params.put(KEY_CHECK_WORD, checkword);
			String url = URL + mUrls[CMD_LOGIN_BY_PHONE_CHECKWORD];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_LOGIN_BY_PHONE_CHECKWORD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void LoginByPhoneAndPassword(String phone, String password){
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_PHONE_NUM, phone);
			params.put(KEY_PASSWORD, password);
			String url = URL + mUrls[CMD_LOGIN_BY_PHONE_PASSWORD];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_LOGIN_BY_PHONE_PASSWORD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取验证码
	 * @param phone
	 */
	public void getLoginCheckword(String phone){
		try{
			String url = URL + mUrls[CMD_GET_CHECKWORD];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_PHONE_NUM, phone);
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), CMD_GET_CHECKWORD);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加推送用户id
	 * @param userId 设备用户id
	 * @param channelId 通道id
	 */
	public void addUserPushInfo(String userId, String channelId) {
		try {
			// Needs a logged-in user. If CarRentalDriverApplication.user is null, the
			// NullPointerException is caught below and nothing is sent.
			UserInfo user = CarRentalDriverApplication.user;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_USER_ID, user.getUserId());
			params.put(KEY_SESSION_ID, user.getSessionId());
			params.put(KEY_PUSHUSER_ID, userId);
			params.put(KEY_CHANNEL_ID, channelId);
			// CLIENT_TYPE is an int, which setPostParams turns into "1" through String.valueOf.
			params.put(KEY_CLIENT_TYPE, CLIENT_TYPE);
			String url = URL + mUrls[CMD_ADD_PUSHUSERID];
			conn.connect(1, url, setPostParams(params),
					setHeaderParams(), CMD_ADD_PUSHUSERID);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
	
	/**
	 * 更新用户信息
	 * @param params
	 */
	public void updateUserInfo(HashMap<String, Object> params) {
		try {
			String url = URL + mUrls[CMD_UPDATE_USER_INFO];
			conn.connect(1, url, setPostParams(params),
					setHeaderParams(), CMD_UPDATE_USER_INFO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重置密码
	 * @param params
	 */
	public void getResetPwdCheckword(HashMap<String, Object> params) {
		try {
			String url = URL + mUrls[CMD_RESET_PASSWORD_CHECK];
			conn.connect(1, url,
					setPostParams(params), setHeaderParams(),
					CMD_RESET_PASSWORD_CHECK);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * 重置密码
	 * @param params
	 */
	public void resetPassword(HashMap<String, Object> params) {
		try {
			String url = URL + mUrls[CMD_RESET_PASSWORD];
			conn.connect(1, url, setPostParams(params),
					setHeaderParams(), CMD_RESET_PASSWORD);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改司机工作状态
	 * @param state:状态；0：离线；1：上线
	 */
	 public void changeDriverStatus(int state) {
		 try {
			 String url = URL+mUrls[CMD_CHANGE_DRIVER_STATUS];
			 HashMap<String, Object> params = new HashMap<String, Object>();
			 // Session and user id are read at call time, so a re-login between calls is picked up
			 // without rebuilding this object.
			 params.put(KEY_SESSION_ID, CarRentalDriverApplication.user.getSessionId());
			 params.put(KEY_USER_ID, CarRentalDriverApplication.user.getUserId());
			 params.put(KEY_STATE, state);
			 conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_CHANGE_DRIVER_STATUS);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	  
	
	 /**
	  * 向服务器发送退出请求
	  */
	 public void logout() {
		 try {
			 String url = URL + mUrls[CMD_LOGOUT];
			 HashMap<String, Object> params = new HashMap<String, Object>();
			 params.put(KEY_SESSION_ID, CarRentalDriverApplication.user.getSessionId());
			 conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_LOGOUT);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	
	/**
	 * 根据订单id获取订单信息
	 * @param orderId
	 */
	public void getOrderById(String orderId){
		try {
			String url = URL + mUrls[CMD_GET_ORDER_BY_ID];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), CMD_GET_ORDER_BY_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据条件查询返回订单信息
	 * @param paramsInfo: orderList中实体类
	 */
	public void getOrderByParams(HashMap<String, Object> paramsInfo){
		try {
			String url = URL + mUrls[CMD_GET_ORDER_BY_PARAM];
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Copies only these five keys. A key missing from paramsInfo is put as a null value,
			// which setPostParams sends as the text "null".
			params.put(KEY_ORDERED, paramsInfo.get(KEY_ORDERED));
			params.put(KEY_ORDER_TYPE, paramsInfo.get(KEY_ORDER_TYPE));
			params.put(KEY_ORDER_STATE, paramsInfo.get(KEY_ORDER_STATE));
			params.put(KEY_BEGINTIME, paramsInfo.get(KEY_BEGINTIME));
			params.put(KEY_ENDTIME, paramsInfo.get(KEY_ENDTIME));
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_GET_ORDER_BY_PARAM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 驾驶员到达上车点
	 * @param orderID ：当前订单ID
	 */
	public void driverInPlace(String orderID){
		try {
			String url = URL + mUrls[CMD_DRIVER_IN_PLACE];
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put(KEY_ORDER_ID, orderID);
			conn.connect(1, url, setPostParams(param), setHeaderParams(), CMD_DRIVER_IN_PLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 驾驶员取消订单
	 * @param ordercode
	 * @param cancelRemark
	 */
	public void driverCancelOrder(String ordercode, String cancelRemark){
		try {
			String url = URL + mUrls[CMD_DRIVER_CANCEL_ORDER];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDERCODE, ordercode);
			params.put(KEY_DRIVER_ID, CarRentalDriverApplication.user.getUserId());
			params.put(KEY_CANCEL_REMARK, cancelRemark);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_DRIVER_CANCEL_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 驾驶员对订单分配进行响应
	 * @param params 响应参数，会补充司机id和会话id
	 */
	public void responseOrder(HashMap<String,Object> params){
		try {
			String url = URL + mUrls[CMD_DRIVER_RESPONSE_ORDER];
			// Writes the driver and session ids into the caller's own map, so the caller sees
			// these two extra entries after the call.
			params.put(KEY_DRIVER_ID, CarRentalDriverApplication.user.getUserId());
			params.put(KEY_SESSION_ID, CarRentalDriverApplication.user.getSessionId());
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_DRIVER_RESPONSE_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 从服务器拉取订单列表信息
	 */
	public void getOrderListFromServer(){
		try {
			// Shares CMD_GET_ORDER_BY_PARAM with getOrderByParams but sends driverID as a query,
			// and both replies arrive with the same what value.
			String url = URL + mUrls[CMD_GET_ORDER_BY_PARAM];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_DRIVER_ID, CarRentalDriverApplication.user.getUserId());
			// setURLParams casts each value to String, so the id stored on the user must be a
			// String here.
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), CMD_GET_ORDER_BY_PARAM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 司机开启计费功能
	 * @param orderId:订单id
	 */
	public void driverStartServer(String orderId){
		try {
			String url = URL + mUrls[CMD_DRIVER_STARTSERVER];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), CMD_DRIVER_STARTSERVER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 司机添加路径点
	 * @param params
	 */
	public void driverAddPoint(HashMap<String, Object> params){
		try {
			String url = URL + mUrls[CMD_DRIVER_ADD_POINT];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_DRIVER_ADD_POINT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 司机完成订单
	 * @param orderId:订单id
	 */
	public void driverCompeleteOrder(String orderId){
		try {
			String url = URL + mUrls[CMD_DRIVER_COMPELETE_ORDER];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_DRIVER_COMPELETE_ORDER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 司机对订单费用进行申请
	 * @param params
	 */
	public void commitOrderCost(HashMap<String, Object> params){
		try {
			String url = URL + mUrls[CMD_COMMIT_ORDER_COST];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_COMMIT_ORDER_COST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  查看费用申请
	 */
	public void getOrderCost(String orderId){
		try {
			String url = URL + mUrls[CMD_GET_ORDER_COST];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_GET_ORDER_COST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取日租价格体系
	 * @param carType:车辆类型
	 * @param dailyCode:车辆code
	 * @param unitID:公司Unitid
	 */
	public void getDialyOnePriceSystem(String carType, String dailyCode, String unitID){
		try {
			String url = URL + mUrls[CMD_DAILY_PRICE_SYSTEM];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_CAR_TYPE_CODE, carType);
			params.put(KEY_DAILY_CODE, dailyCode);
			params.put("unitID", unitID);
			// All three price-system lookups report with GET_PRICE_SYSTEM (50) rather than their
			// own CMD code, so the Handler cannot tell daily, airport and station replies apart by
			// what.
			conn.connect(1, url, setPostParams(params), setHeaderParams(), GET_PRICE_SYSTEM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取机场接送价格体系
	 */
	public void getAirAboutPrice(String ftCode, String hopeCarType, String unitID){
		String url = URL + mUrls[CMD_AIRPORT_PRICE_SYSTEM];
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_AIRCODE, ftCode);
			params.put(KEY_CAR_TYPE_CODE, hopeCarType);
			params.put("unitID", unitID);
			// Unlike the daily and station lookups, this one goes out as a query string with
			// method 0, and the flight code is sent under airCode.
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), GET_PRICE_SYSTEM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取站点计费体系
	 * @param stCode : 站点
	 * @param hopeCarType ： 车型
	 * @param unitID	： unitid
	 */
	public void getStationOnePrice(String stCode, String hopeCarType, String unitID){
		try {
			String url = URL + mUrls[CMD_STATION_PRICE_SYSTEM];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_CAR_TYPE_CODE, hopeCarType);
			params.put("stationCode", stCode);
			params.put("unitID", unitID);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), GET_PRICE_SYSTEM);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 企业或者个人租赁行为暂停
	 * @param orderId:企业或者个人租赁的行为id
	 */
	public void driverPauseOrder(String orderId){
		try{
			String url = URL + mUrls[CMD_PAUSE_ORDER];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_PAUSE_ORDER);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 企业或者个人租赁行为恢复
	 * @param orderId:企业或个人租赁的行为id
	 */
	public void driverContinueOrder(String orderId){
		try{
			String url = URL + mUrls[CMD_CONTINUE_ORDER];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_ORDER_ID, orderId);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_CONTINUE_ORDER);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 获取统计信息
	 */
	public void getStatisticalInfo(){
		try{
			String url = URL + mUrls[CMD_GET_STATISTICAL_INFO];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_DRIVER_ID, CarRentalDriverApplication.user.getUserId());
			conn.connect(0, url, setURLParams(0, params), setHeaderParams(), CMD_GET_STATISTICAL_INFO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 预约接送计费规则
	 * @param carTypeCode: 车型代码
	 * @param unitID ： unitid
	 */
	public void getOrderCarPriceSystem(String carTypeCode, String unitID){
		try{
			String url = URL + mUrls[CMD_GET_ORDERCAR_PRICE_SYSTEM];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_CAR_TYPE_CODE, carTypeCode);
			params.put("unitID", unitID);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_GET_ORDERCAR_PRICE_SYSTEM);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 分页获取订单列表
	 * @param orderType 订单类型 
	 * @param orderState 订单状态
	 * @param start	开始
	 * @param limit  限定
	 */
	public void getOrderPage(String orderType, String orderState, int start, int limit){
		try{
			String url = URL + mUrls[CMD_GET_ORDER_PAGE];
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_DRIVER_ID,CarRentalDriverApplication.user.getUserId());
			params.put("orderType", orderType);
			params.put(KEY_ORDER_STATE, orderState);
			// start and limit are ints, which works here because setPostParams uses
			// String.valueOf. The cast in setURLParams would reject them.
			params.put("start", start);
			params.put("limit", limit);
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_GET_ORDER_PAGE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取版本信息
	 */
	public void getVersionContent(){
		try{
			String url = URL + mUrls[CMD_GET_VERSION];
			// A null map makes setURLParams return "", so the version path is requested with no
			// query at all.
			conn.connect(0, url, setURLParams(0, null), setHeaderParams(), CMD_GET_VERSION);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取apk文件服务器
	 * @param fileName
	 */
	public void getApkFile(String fileName){
		try{
			// fileName is appended to "/app/" with no encoding, so it must already be a valid path
			// segment. This call uses downLoad, not connect.
			String url = URL + mUrls[CMD_GET_APK_FILE] + fileName;
			conn.downLoad(url, CMD_GET_APK_FILE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交现金收款
	 * @param isSettle "0" 未付, "1" 全付, "2" 部分付
	 */
	public void submitOrderCash(String cash, String costID, String isSettle){
		try{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("cash", cash);
			params.put("costID", costID);
			params.put("isSettle", isSettle);
			String url = URL + mUrls[CMD_SUBMIT_ORDER_CASH];
			conn.connect(1, url, setPostParams(params), setHeaderParams(), CMD_SUBMIT_ORDER_CASH);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * @param params
	 *            http Post参数
	 * @return Post格式参数
	 */
	private String setPostParams(HashMap<String, Object> params)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Keys go out as they are, while values are URL-encoded as UTF-8. For example,
		// {phoneNum=13800000000, password=a b} becomes "phoneNum=13800000000&password=a+b&", with
		// HashMap ordering, so pairs may come in any order.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=")
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"))
					.append("&");
			// 只记录参数名，避免密码、验证码等写入日志
			Log.i("info", entry.getKey()+"=***");
		}
		String str = sb.toString();
		
		// Removes the trailing "&" added after the last pair, which gives "a=1&b=2" from
		// "a=1&b=2&".
		return str.substring(0, str.length() - 1);
	}

	private String setURLParams(int method, Map<String, Object> params)
			throws UnsupportedEncodingException {
		StringBuilder buf = new StringBuilder();
		// A null or empty map gives "" with no "?", so callers can append the result
		// unconditionally.
		if (params == null || params.isEmpty()) {
			return "";
		}
		Set<Map.Entry<String, Object>> entries = params.entrySet();
		// Only method 0 gets the "?" prefix. Any other method gets a bare "k=v&k=v" string.
		if (method == 0) {
			buf.append("?");
		}
		for (Map.Entry<String, Object> entry : entries) {
			// The value is cast to String before encoding, so a non-String value throws
			// ClassCastException, which the calling method's catch absorbs.
			buf.append(entry.getKey())
					.append("=")
					.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"))
					.append("&");
			Log.i("info", entry.getKey()+"="+entry.getValue());
		}
		// Drops the final "&". The non-empty check above ensures there is always at least one
		// pair, so this never removes the "?".
		buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}

	/**
	 * Builds a fresh map on every call with the same two headers, asking for JSON and allowing a
	 * compressed response.
	 */
	private Map<String, String> setHeaderParams() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Accept", "application/json");
		map.put("Accept-Encoding", "gzip, deflate");
		return map;
	}
	/**
	 * Public so a Handler can also turn a stream, such as one from onFileResponse, into text. It
	 * closes the stream it is given.
	 */
	public String read2String(InputStream inStream) {
		try {
			ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
			byte buffer[] = new byte[INPUT_BUF_SIZE];
			int len = 0;
			// read returns the number of bytes filled, up to 1024. Only that many are copied, so a
			// final short chunk adds no stale bytes.
			while ((len = inStream.read(buffer, 0, INPUT_BUF_SIZE)) != -1) {
				outSteam.write(buffer, 0, len);
			}
			outSteam.close();
			inStream.close();
			// Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
			// across two 1024-byte chunks still decodes correctly. Any read error falls through to
			// return "".
			return new String(outSteam.toByteArray(),"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Same chunked read as read2String, but it keeps the raw bytes and lets exceptions reach the
	 * caller instead of swallowing them.
	 */
	private byte[] read2Byte(InputStream in) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte buff[] = new byte[INPUT_BUF_SIZE];
		int len = 0;
		while ((len = in.read(buff, 0, INPUT_BUF_SIZE)) != -1) {
			os.write(buff, 0, len);
		}
		os.close();
		in.close();
		return os.toByteArray();
	}
}
