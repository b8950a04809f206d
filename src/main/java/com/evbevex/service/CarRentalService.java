/*
 * Runs as a foreground service that measures the driven distance of the running order and
 * downloads app updates. ServiceReceiver starts location updates on ACTION_START_ORDER and stops
 * them on ACTION_STOP_ORDER. MyLocationListener adds up distanceCount from successive fixes,
 * reports each point to the server and saves it as a road-map row. A jump faster than 55 per
 * second is bridged by a driving-route search answered in onGetDrivingRouteResult. On creation
 * initLastData restores the last point and distance and re-broadcasts ACTION_START_ORDER to resume
 * tracking, while ACTION_UPDATE_APP downloads an APK that saveFile writes and showIntentApkNotify
 * offers to install.
 */
package com.evbevex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
import com.baidu.mapapi.utils.DistanceUtil;
import com.evbevex.db.DBHelper;
import com.evbevex.driver.MainActivity;
import com.evbevex.driver.R;
import com.evbevex.framework.MyHandler;
import com.evbevex.net.NetWorkUtil;
import com.evbevex.receiver.CarRentalReceiver;
import com.evbevex.util.GlobalConsts;
import com.evbevex.util.JsonUtil;
import com.evbevex.util.MyTimeUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarRentalService extends Service implements OnGetRoutePlanResultListener {
	/**
	 * Message id posted by the saveFile thread once the APK is fully written.
	 */
	private final int CMD_DOWNLOAD_FINISHED = 0;
	
	private LocationClient mClient;
	private MyLocationListener myLocationListener;
	private DBHelper mDbHelper;
	private String orderId;
	private ServiceReceiver mReceiver;
	/**
	 * Metres driven so far on the current order; saved as an int and reported in kilometres.
	 */
	private double distanceCount;
	/**
	 * Last accepted fix; null means the next fix is treated as the first point of the order.
	 */
	private BDLocation oldLocation;
	/**
	 * Time of the last fix in epoch milliseconds, used as the base for the next speed calculation.
	 */
	private long oldTime;
	private long newTime;
	private DecimalFormat mDecimalFormat;
	private HashMap<String, Object> params;
	/**
	 * Time string of the last saved road-map row before a jump; with exceptionEndTime it gives the
	 * jump duration in seconds.
	 */
	private String beforExceptionTime;
	private String exceptionEndTime;
	/**
	 * pStart, pPass and pEnd are the route nodes for bridging a jump: the fix before it, the first
	 * fast fix and the fix after it.
	 */
	private PlanNode pStart;
	private PlanNode pEnd;
	private PlanNode pPass;
	/**
	 * True from the first fast fix until the next fix, so that next fix closes the jump whatever
	 * its speed.
	 */
	private boolean dealException;
	
	private RoutePlanSearch mSearch = null;
	
	private BDLocation exceptionBeginLocation;
	private BDLocation exceptionEndLocation;
	
	private String fileName;

	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mHandler.getExit()) {
				switch (msg.what) {

				case CMD_DOWNLOAD_FINISHED:
					showIntentApkNotify();
					break;

				// msg.obj carries the response body stream, which saveFile reads on a worker
				// thread.
				case NetWorkUtil.CMD_GET_APK_FILE:
					saveFile((InputStream) msg.obj);
					break;
					
				case NetWorkUtil.CMD_DRIVER_ADD_POINT:
					if (msg.arg1 == NetWorkUtil.NETWORK_OK) {
						try {
							JsonUtil jsonParser = new JsonUtil(
									String.valueOf(msg.obj));

							switch (jsonParser.getInt("result", NetWorkUtil.SYSTEM_RESPONSE_ERROR)) {

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Shows an ongoing notification that opens MainActivity and promotes the service to
		// foreground under id 1, separate from the download notification's id 0.
		PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class), 0);
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon_rudy)
				.setTicker(getString(R.string.app_name))
				.setWhen(System.currentTimeMillis())
				.setContentTitle("").setContentText("")
				.setContentIntent(pendingintent).build();
		startForeground(1, notification);
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onCreate() {

		// The order receiver must be registered before initLastData runs, because that method
		// broadcasts ACTION_START_ORDER to it; the permission limits which senders it accepts.
		mReceiver = new ServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evbevex.driver.ACTION_UPDATE_APP");
		filter.addAction("com.evbevex.driver.ACTION_START_ORDER");
		filter.addAction("com.evbevex.driver.ACTION_STOP_ORDER");
		registerReceiver(mReceiver, filter, GlobalConsts.PERMISSION_ORDER_SERVICE, null);

		// TIME_TICK is only delivered to receivers registered at runtime, so it is registered here
		// rather than relying on a manifest entry.
		CarRentalReceiver receiver = new CarRentalReceiver();
		IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
		registerReceiver(receiver, f);

		mDbHelper = new DBHelper(getApplicationContext());
		
		mSearch = RoutePlanSearch.newInstance();  
		mSearch.setOnGetRoutePlanResultListener(this);  

		// 判断是否有正在运行的订单
		// 恢复正在运行的订单数据

		initLastData();
		
		
		super.onCreate();
	}

	/**
	 * Resumes an interrupted order: it finds the running order, takes its latest road record and
	 * restores distance, last position and time. An order is only resumed when that record's
	 * distance is non-zero, so an order with just its first point starts over. For example, a
	 * record with distance 2400 restores distanceCount 2400 and re-broadcasts ACTION_START_ORDER
	 * with the order code.
	 */
	private void initLastData() {
		ContentValues values = mDbHelper.getRunningOrder();
		String runningOrderId = null;
		if (values != null) {
			runningOrderId = values.getAsString("order_id");

			values = mDbHelper.getLatestRoadRecord(runningOrderId);
			
			if (values != null) {
				distanceCount = values.getAsInteger("distance");
			}
			// 若有订单在跑
			if (values != null && values.getAsInteger("distance") != null 
					&& distanceCount != 0) {
				
				// 恢复时间
				String time;
				try {
					time = values.getAsString("time");
					// Road-record times are stored in this pattern; if parsing fails, oldTime
					// keeps its previous value and only the position is restored.
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					oldTime = sdf.parse(time).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// 恢复坐标
				oldLocation = new BDLocation();
				oldLocation.setLatitude(values.getAsFloat("latitude"));
				oldLocation.setLongitude(values.getAsFloat("longitude"));
				
				// A jump detected right after a restart is measured from this restored point.
				exceptionBeginLocation = oldLocation;

				// 恢复异常开始时间
				beforExceptionTime = mDbHelper.getLastRoadMap(runningOrderId)
						.getAsString("time");

				Intent in = new Intent("com.evbevex.driver.ACTION_START_ORDER");
				in.putExtra("orderCode", runningOrderId);
				in.putExtra("distanceCount", distanceCount);
				sendBroadcast(in, GlobalConsts.PERMISSION_ORDER_SERVICE);
				
			} 
		}

	}

	@Override
	public void onDestroy() {
		// Setting exit first makes late network replies a no-op once the service is going away.
		mHandler.setExit(true);
		if (mClient != null) {
			mClient.unRegisterLocationListener(myLocationListener);
			mClient.stop();
		}
		unregisterReceiver(mReceiver);
		stopForeground(true);

		super.onDestroy();
	}

	class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.evbevex.driver.ACTION_START_ORDER".equals(action)) {

				// Keeps an order already being tracked; only an empty or null orderId is replaced
				// by the intent's code.
				if ("".equals(orderId) || orderId == null) {
					orderId = intent.getStringExtra("orderCode");
				}

				// Formats kilometres with one decimal, so 12345 m is sent as "12.3".
				mDecimalFormat = new DecimalFormat("0.0");
				mClient = new LocationClient(getApplicationContext());

				LocationClientOption option = new LocationClientOption();
				option.setOpenGps(true); // 打开gps
				option.setScanSpan(GlobalConsts.LOCATION_SCANSPAN); // 10s
				option.setCoorType("bd09ll"); // 设置坐标类型
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

				mClient.setLocOption(option);

				myLocationListener = new MyLocationListener();

				mClient.registerLocationListener(myLocationListener);

				mClient.start();

			} else if ("com.evbevex.driver.ACTION_STOP_ORDER".equals(action)) {// 结束订单

				// Stops when the code matches the tracked order, or when none is tracked. The
				// order is marked stopped, a 0,0,0 road-map row is written as an end marker, and
				// the per-order state is cleared so the next start begins from a first point.
				if (orderId == null || 
						((String) intent.getSerializableExtra("orderCode")).equals(orderId)) {
					orderId = (String) intent.getSerializableExtra("orderCode");

					mDbHelper.updateOrderStatus(orderId, GlobalConsts.TYPE_STOPPED);
					mDbHelper.insertRoadMap(orderId, 0, 0, 0);

					if (mClient != null) {
						mClient.stop();
						mClient.unRegisterLocationListener(myLocationListener);
					}
					orderId = null;
					distanceCount = 0;
					oldLocation = null;
				}

			} else if ("com.evbevex.driver.ACTION_UPDATE_APP".equals(action)) {
				// Only names that resolve inside external storage are accepted; fileName is then
				// shared with saveFile and the install notification.
				String name = intent.getStringExtra("fileName");
				if (isInsideExternalStorage(name)) {
					fileName = name;
					new NetWorkUtil(mHandler).getApkFile(fileName);
				}
			}
		}
	}

	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// Speed is whole metres per whole second, because the elapsed milliseconds are divided
			// by 1000 as integers: 320 m over 10400 ms gives 320/10 = 32. When speed is 0, for
			// example 8 m over 10 s, the fix is dropped. oldLocation stays, but oldTime still
			// moves forward.
			if (oldLocation != null) {//若已被初始化

				newTime = System.currentTimeMillis();

				// 与上一个点计算距离及速度
				LatLng p1 = new LatLng(oldLocation.getLatitude(),
						oldLocation.getLongitude());
				LatLng p2 = new LatLng(location.getLatitude(),
						location.getLongitude());

				double distance = DistanceUtil.getDistance(p1, p2);

				int speed = (int) (distance / ((newTime - oldTime) / 1000));

				oldTime = newTime;// 更新

				if (speed != 0) {

					// A jump of 600 m in 10 s (60 > 55) starts an exception. The fix after it ends
					// the exception whatever its speed, and a route is searched from the last
					// saved point, through the fast fix, to the new fix.
					if ((speed > 55 && distance < 5000) || dealException) {// 当速度大于55，距离小于5000
						dealException = true;

						List<PlanNode> passList = null;
						if (pStart == null) {
							pStart = PlanNode.withLocation(p1);
							pPass = PlanNode.withLocation(p2);
							// 异常从最后保存的点开始
							exceptionBeginLocation = oldLocation;
							beforExceptionTime = mDbHelper.getLastRoadMap(orderId).getAsString("time");
						} else {
							exceptionEndLocation = location;
							exceptionEndTime = MyTimeUtil.getCurrentTimeStr();
							pEnd = PlanNode.withLocation(p2);
							passList = new ArrayList<PlanNode>();
							passList.add(pPass);
							dealException = false;
						}

						if (pStart != null && pEnd != null && pPass != null) {
							boolean canSearch = mSearch
									.drivingSearch((new DrivingRoutePlanOption())
											.from(pStart)// 传入起点
											.passBy(passList)
											.to(pEnd));// 传入终点

							// If the search cannot be issued, the straight line from the last
							// saved point to this fix is added instead.
							if (!canSearch) {// 若搜索失败
								
								LatLng l1 = new LatLng(exceptionBeginLocation.getLatitude(),
										exceptionBeginLocation.getLongitude());
								LatLng l2 = new LatLng(location.getLatitude(),
										location.getLongitude());
								
								double dis = DistanceUtil
										.getDistance(l1, l2);
								distanceCount += dis;
							}
							// Clearing both ends lets the next jump start a new exception; pPass
							// is overwritten when that happens.
							pStart = null;
							pEnd = null;
						}
						
						// The baseline moves to this fix even though no point is reported or saved
						// during the exception.
						oldLocation = location;// 更新
						
					} else {
						// Normal movement: the step distance is added, the point is sent with the
						// running total in km, and it is saved with the total truncated to whole
						// metres.
						distanceCount += distance;
						
						params = new HashMap<String, Object>();
						params.put("x", location.getLongitude());
						params.put("y", location.getLatitude());
						params.put("orderID", orderId);
						params.put("station",
								mDecimalFormat.format(distanceCount / 1000));
						
						new NetWorkUtil(mHandler).driverAddPoint(params);
						
						// 保存路径
						mDbHelper.insertRoadMap(orderId,
								(float) location.getLatitude(),
								(float) location.getLongitude(),
								(int) distanceCount);
						
						oldLocation = location;// 更新
						
					}// end if speed > 55
				}// end if speed != 0
				
			} else {//第一个点
				// First fix of an order: it only sets the baseline and records station 0 both
				// remotely and locally.
				oldLocation = location;
				
				oldTime = System.currentTimeMillis();

				params = new HashMap<String, Object>();
				params.put("x", location.getLongitude());
				params.put("y", location.getLatitude());
				params.put("orderID", orderId);
				params.put("station", 0);
				
				new NetWorkUtil(mHandler).driverAddPoint(params);
				
				// 保存路径
				mDbHelper.insertRoadMap(orderId,
						(float) location.getLatitude(),
						(float) location.getLongitude(), 0);
				
			}
		}
	}
	
	/**
	 * Closes a jump with the fix stored in exceptionEndLocation, then clears that field. The
	 * jump's average speed is taken over the seconds between beforExceptionTime and
	 * exceptionEndTime, and distance is only added when that speed is under 55. On search failure
	 * the straight line is used: 3000 m over 120 s gives 25, so 3000 is added and no road-map row
	 * is written.
	 */
	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {  
		
		BDLocation location = exceptionEndLocation;
		
		exceptionEndLocation = null;
		
		// 有可能搜索不到
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) { // 如果搜索失败
			
			LatLng l1 = new LatLng(exceptionBeginLocation.getLatitude(),
					exceptionBeginLocation.getLongitude());
			LatLng l2 = new LatLng(location.getLatitude(),
					location.getLongitude());
			
			int dis = (int) DistanceUtil.getDistance(l1, l2);
			int time = MyTimeUtil.getSecond(
					beforExceptionTime, exceptionEndTime);

			if (dis / time < 55) {
				distanceCount += dis;
			}
			
			return;
		}  
        
        if (result.error == SearchResult.ERRORNO.NO_ERROR) { 
        	// 取最长的路线
            int distance = 0;
        	// Of the route lines returned, the longest is taken: lines of 4200 and 4650 m add 4650
        	// if the speed check passes, and a road-map row with the new total is saved.
        	for (DrivingRouteLine line : result.getRouteLines()) {
				if (line.getDistance() > distance) {
					distance = line.getDistance();
				}
			}
        	
        	int time = MyTimeUtil.getSecond(
					beforExceptionTime, exceptionEndTime);
        	
        	if (distance / time < 55) {
        		distanceCount += distance;
        		
        		mDbHelper.insertRoadMap(orderId,
        				(float) location.getLatitude(),
        				(float) location.getLongitude(),
        				(int) distanceCount);
        	}
        }  
        
    }
    
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {}
	
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {}

	/**
	 * Posts notification id 0, and tapping it opens the downloaded file with the package-archive
	 * type so the system installer handles it.
	 */
	private void showIntentApkNotify() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		// 设置small icon
		mBuilder.setSmallIcon(R.drawable.icon_rudy);
		String contentTitle = getApplication().getResources().getString(
				R.string.title_download_done);
		String contentText = getApplication().getResources().getString(
				R.string.text_click_to_install);

		mBuilder.setContentTitle(contentTitle);
		mBuilder.setContentText(contentText);
		mBuilder.setTicker(contentText);

		Intent apkIntent = new Intent();
		// 点击通知打开安装包
		apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		apkIntent.setAction(Intent.ACTION_VIEW);
		String filePath = Environment.getExternalStorageDirectory().toString()
				+ "/" + fileName;
		Uri uri = Uri.fromFile(new File(filePath));
		apkIntent.setDataAndType(uri, "application/vnd.android.package-archive");

		PendingIntent contextIntent = PendingIntent.getActivity(this, 0,
				apkIntent, 0);

		mBuilder.setContentIntent(contextIntent);
		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
	 * lie strictly below the storage root. "app.apk" passes, while "../x", "" and null fail, as
	 * does any IOException.
	 */
	private boolean isInsideExternalStorage(String name) {
		if (name == null) {
			return false;
		}
		try {
			File base = Environment.getExternalStorageDirectory().getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the stream on a new thread so the main-thread handler is not blocked. fileName is
	 * checked again here because a later update broadcast may have changed it.
	 */
	private void saveFile(final InputStream is) {

		new Thread() {

			@Override
			public void run() {

				try {
					if (!isInsideExternalStorage(fileName)) {
						is.close();
						return;
					}
					File file = new File(
							Environment.getExternalStorageDirectory(), fileName);
					FileOutputStream fos = new FileOutputStream(file);
					BufferedInputStream bis = new BufferedInputStream(is);
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int len;

					while ((len = bis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					
					fos.close();
					bis.close();
					is.close();

					// Runs only after all streams are closed. An exception anywhere above is just
					// printed, so no install notification appears.
					mHandler.sendEmptyMessage(CMD_DOWNLOAD_FINISHED);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();
	}
}
