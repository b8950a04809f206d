/*
 * Stores a driver app's local data in SQLite: push messages, per-order billing, GPS track points,
 * server order states and newly dispatched orders. DBHelper creates the five tables and, on any
 * version change up or down, drops and recreates them, which discards all stored rows.
 * Constructing a helper registers it with DBManager, and most data methods get their database
 * through openDB and release it with closeDB, so that registration must happen before any query.
 * Rows come back as ContentValues keyed mostly by column name, so callers depend on those key
 * strings.
 */
package com.evbevex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evbevex.util.GlobalConsts;
import com.evbevex.util.MyTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "CarRentalDriver.db";
	private static final int version = 1;
	
	/**
	 * The id key is not generated by SQLite; insertMessage builds it from order_id and type, so
	 * one row exists per order and message type.
	 */
	private static final String CREATE_PUSH_MESSAGE = 
			"create table  IF NOT EXISTS push_message("
			+"id varchar(128) primary key unique not null, "
			+"type smallint, "			// push消息类型
			+"order_id varchar(128), "	// 订单ID
			+"car_id varchar(50), "		// Car ID
			+"unread smallint, "		// 是否已读标识
			+"title varchar(256),"		// 推送标题
			+"description varchar(256), "// 推送描述
			+"ctime varchar(32), "		// 推送时间
			+"unhandle smallint)";		// 是否处理标识

	/**
	 * getBilling reads these columns by position 0 to 7, so adding or reordering columns here
	 * shifts its results.
	 */
	private static final String ORDER_BILLINGS = 
			"create table  IF NOT EXISTS order_billings("
			+"order_id varchar(128) primary key unique not null, "
			+"status smallint, "			// 结算状态
			+"time varchar(50), "			// 结算时间
			+"distance int, "				// 总里程
			+"park_fee int, "				// 停车费用
			+"road_fee int, "				// 高速费用
			+"bridge_fee int, "				// 过桥费用
			+"other_fee int)";				// 其它费用
	
	/**
	 * No primary key, so every insertRoadMap call adds a row; the road-map readers read order_id,
	 * time, latitude, longitude and distance at positions 0 to 4.
	 */
	private static final String ORDER_ROAD_MAPS = 
			"create table  IF NOT EXISTS order_road_maps("
			+"order_id varchar(128), "			// 订单ID
			+"time long, "						// 时间戳
			+"latitude varchar(16), "			// 纬度
			+"longitude varchar(16), "			// 经度
			+"distance int, "					// 里程数
			+"commited int)";					// 是否已经提交
	
	// 服务器订单
	private static final String CREATE_SERVER_ORDERS = 
			"create table if not exists server_orders("
			+"id integer primary key autoincrement, "
			+"order_id varchar(128), "		// 订单ID
			+"order_status int)";			// 服务器订单状态
	
	// 新派单，3分钟内
	private static final String NEW_ORDERS = 
			"create table if not exists new_orders("
			+"id integer primary key autoincrement, "
			+"order_id varchar(64) unique, "
			+"car_id varchar(64), "
			+"order_status int, "
			+"ctime varchar(32))";			// 派单时间
	
	/**
	 * Uses the fixed file name and schema version, so every instance built this way opens the same
	 * database file.
	 */
	public DBHelper(Context c) {
		this(c, DB_NAME, null, version);
	}
	
	/**
	 * Each construction calls DBManager.initInstance with this helper; openDB and closeDB depend
	 * on DBManager being set up this way.
	 */
	public DBHelper(Context c, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(c, name, factory, version);
		
		/** 初始化Database */
		DBManager.initInstance(this);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so running this against an existing schema leaves
	 * current tables and data untouched.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PUSH_MESSAGE);
		db.execSQL(ORDER_BILLINGS);
		db.execSQL(ORDER_ROAD_MAPS);
		db.execSQL(CREATE_SERVER_ORDERS);
		db.execSQL(NEW_ORDERS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "push_message");
		db.execSQL("DROP TABLE IF EXISTS " + "order_billings");
		db.execSQL("DROP TABLE IF EXISTS " + "order_road_maps");
		db.execSQL("DROP TABLE IF EXISTS " + "server_orders");
		db.execSQL("DROP TABLE IF EXISTS " + "new_orders");
		onCreate(db);
	}
	
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Going to a lower version uses the same drop-and-recreate path rather than failing.
        onUpgrade(db, oldVersion, newVersion);
    }
	
	/**
	 * Empties messages, server orders and new orders, but leaves billing and road-map rows in
	 * place.
	 */
	public void clearDB() {
		SQLiteDatabase db = openDB();
		db.delete("push_message", null, null);
		db.delete("server_orders", null, null);
		db.delete("new_orders", null, null);
		closeDB();
	}
	
	/** 保存服务器订单 */
	public long insertServerOrder(String orderID, int orderStatus) {
		SQLiteDatabase db = openDB();
		
		ContentValues cv = new ContentValues();
		cv.put("order_id", orderID);
		cv.put("order_status", orderStatus);
		
		// 是否已经存在对应的orderid的记录，有则删除后新增，无则新增
		Cursor c = db.rawQuery("select * from server_orders where order_id like ?", new String[]{orderID});
		if (c != null && c.moveToNext()) {
			// 存在则删除		
			db.delete("server_orders", "order_id like ?", new String[]{orderID});
		}
		if (c != null) {
			c.close();
		}
		long rowId = db.insert("server_orders", null, cv);
		closeDB();
		
		return rowId;
	}
	
	/** 获取所有的服务器订单 */
	public ArrayList<ContentValues> getAllServerOrder() {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		SQLiteDatabase db = openDB();
		// Autoincrement ids start at 1, so id >= 0 selects all rows.
		Cursor c = db.rawQuery("select * from server_orders where id >= 0", null);
		while(c.moveToNext()) {
			ContentValues value = new ContentValues();
			value.put("order_id", c.getString(1));
			// The status is returned under the key orderState, not order_status, so callers must
			// read that key.
			value.put("orderState", c.getInt(2));
			list.add(value);
		}
		c.close();
		closeDB();
		
		return list;
	}
	
	/** 删除服务器订单 */
	public void deleteServerOrder(String orderID) {
		SQLiteDatabase db = openDB();
		db.delete("server_orders", "order_id like ?", new String[] {orderID});
		closeDB();
	}
	
	public void deleteAllServerOrder() {
		SQLiteDatabase db = openDB();
		db.delete("server_orders", null, null);
		closeDB();
	}
	
	/** 更新服务器订单状态 */
	public void updateOrderStatus(String orderID, int orderStatus) {
		SQLiteDatabase db = openDB();
		ContentValues cv = new ContentValues();
		cv.put("order_status", orderStatus);
		db.update("server_orders", cv, "order_id like ?", new String[] {orderID});
		closeDB();
	}
	
	/** 获取服务器正在运行的订单 */
	public ContentValues getRunningOrder() {
		SQLiteDatabase db = openDB();
		ContentValues values = null;
		
		String sql = "select * from server_orders where order_status like ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(GlobalConsts.TYPE_IN_SERVING)});
		if (c != null) {
			while(c.moveToNext()) {
				values = new ContentValues();
				values.put("order_id", c.getString(c.getColumnIndex("order_id")));
			}
			c.close();
		}
		closeDB();
		
		return values;
	}
	
	/**
	 * 插入一条路径记录
	 * @param orderID 订单ID
	 * @param lati 纬度
	 * @param longl 经度
	 * @param dist 里程数
	 * @return 插入的行ID，订单ID为空时返回-1
	 */
	public long insertRoadMap(String orderID, float lati, float longl, int dist) {
		
		// A null or empty order id returns -1 without opening the database, the same value insert
		// gives on failure.
		if (orderID == null || orderID.length() == 0) {
			return -1;
		}
		
		SQLiteDatabase db = openDB();
		
		ContentValues cv = new ContentValues();
		cv.put("order_id", orderID);
		cv.put("time", MyTimeUtil.getCurrentTimeStr());
		cv.put("latitude", String.valueOf(lati));
		cv.put("longitude", String.valueOf(longl));
		cv.put("distance", dist);
		// New points start with commited 0.
		cv.put("commited", 0);	// 初始默认未提交
		
		long id = db.insert("order_road_maps", null, cv);
		Log.d("info", "rowId = " + id);
		
		closeDB();
		
		return id;
	}
	
	/**
	 * 获取订单中最后一条路径记录，无记录时里程为0
	 * @param orderID 订单ID
	 */
	public ContentValues getLastRoadMap(String orderID) {
		// With an empty order id this returns an empty ContentValues, without even a distance key.
		ContentValues cv = new ContentValues();
		
		if (orderID == null || orderID.length() == 0) {			
			return cv;
		}
		
		SQLiteDatabase db = openDB();
		Cursor c = db.query("order_road_maps", null, "order_id like ?", new String[] {orderID}, null, null, null);
        boolean hasItem = c.moveToFirst(); 
        if (!hasItem) {
        	cv.put("distance", 0);
        }
        // Each row overwrites the previous one's fields, so the result holds the last row in
        // cursor order; a null string column leaves the earlier row's value in place instead of
        // clearing it.
        while(hasItem) {
           	if (c.getString(0) != null) {
           		cv.put("order_id", c.getString(0));
        	}
        	cv.put("time", c.getString(1));
        	if (c.getString(2) != null) {
        		cv.put("latitude", c.getString(2));
        	}
        	if (c.getString(3) != null) {
        		cv.put("longitude", c.getString(3));
        	}
        	cv.put("distance", c.getInt(4));
        	
            hasItem = c.moveToNext();
        }
        
        closeDB();
        c.close();
        
		return cv;
	}
	
	/**
	 * 获取订单中所有的路径记录
	 * @param orderID 订单ID
	 */
	public ArrayList<ContentValues> getRoadMaps(String orderID) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		
		if (orderID == null || orderID.length() == 0) {			
			return list;
		}
		
		SQLiteDatabase db = openDB();
		Cursor c = db.query("order_road_maps", null, "order_id like ?", new String[] {orderID}, null, null, null);
        boolean hasItem = c.moveToFirst();          	

        // Produces one ContentValues per stored point in cursor order; an order with no points
        // gives an empty list.
        while(hasItem) {
           	ContentValues cv = new ContentValues();
           	cv.put("order_id", c.getString(0));
        	cv.put("time", c.getString(1));
        	cv.put("latitude", c.getString(2));
        	cv.put("longitude", c.getString(3));
        	cv.put("distance", c.getInt(4));
        	list.add(cv);
        	
            hasItem = c.moveToNext();
        }
        
        c.close();
        closeDB();
        
		return list;
	}
	
	/**
	 * 获取最新一条的路径记录
	 * @param orderID 订单ID
	 */
	public ContentValues getLatestRoadRecord(String orderID) {
		// Unlike getLastRoadMap, this has no empty-id guard and returns null when no rows match;
		// otherwise the last row read wins.
		ContentValues cv = null;
		SQLiteDatabase db = openDB();
		Cursor c = db.query("order_road_maps", null, "order_id like ?", new String[] {orderID}, null, null, null);
		while(c.moveToNext()) {
			cv = new ContentValues();
           	cv.put("order_id", c.getString(0));
        	cv.put("time", c.getString(1));
        	cv.put("latitude", c.getString(2));
        	cv.put("longitude", c.getString(3));
        	cv.put("distance", c.getInt(4));
		}
		c.close();
		
		closeDB();
		
		return cv;
	}
	
	/**
	 * 更新或写入订单结算信息
	 * @param orderID 订单ID
	 * @param values 结算信息
	 */
	public long updateBilling(String orderID, ContentValues values) {
		long rowId = -1;	// 用于判断更新或者插入的是否成功
		if (orderID == null || orderID.length() == 0) {			
			return rowId;
		}
		
		SQLiteDatabase db = openDB();
		Cursor c = openDB().query("order_billings", null, "order_id like ?", new String[] {orderID}, null, null, null);
        // For an existing order, rowId is the number of rows changed by update, not a row id; for
        // a new one it is the insert row id, or -1 on failure.
        if (c.moveToFirst()) {
        	rowId = db.update("order_billings", values, "order_id like ?", new String[] {orderID});
        } else {
        	// 插入为新订单，插入需要订单ID，如果有则以新参数为准
        	String givenOrderId = values.getAsString("order_id");
        	if (givenOrderId == null || givenOrderId.length() == 0) {
        		values.put("order_id", orderID);
        	}
        	
        	rowId = db.insert("order_billings", null, values);
        }
        
        closeDB();
        c.close();
        
        return rowId;
	}
	
	/**
	 * 获取订单结算信息
	 * @param orderID 订单ID
	 */
	public ContentValues getBilling(String orderID) {
		Cursor c = openDB().query("order_billings", null, "order_id like ?", new String[] {orderID}, null, null, null);
		ContentValues cv = new ContentValues();
		
		// Without a matching row the result is an empty ContentValues, so callers must check for
		// keys before reading them.
		if (c.moveToFirst()) {
			cv.put("order_id", c.getString(0));
			cv.put("status", c.getInt(1));
			cv.put("time", c.getString(2));
			cv.put("distance", c.getInt(3));
			cv.put("park_fee", c.getInt(4));
			cv.put("road_fee", c.getInt(5));
			cv.put("bridge_fee", c.getInt(6));
			cv.put("other_fee", c.getInt(7));
		}
		
		closeDB();
		c.close();
		
		return cv;
	}
	
	/**
	 * 删除订单结算信息
	 * @param orderID 订单ID
	 * @return 是否删除了记录
	 */
	public boolean deleteBilling(String orderID) {
		if (orderID == null || orderID.length() == 0) {			
			return false;
		}
		
		// The result is true when at least one matching row was removed.
		int deletedRows = openDB().delete("order_billings", "order_id like ?", new String[] {orderID});
		
		return deletedRows != 0;
	}
	
	/** 保存推送消息 */
	public long insertMessage(ContentValues values) {
		long rowId;
		SQLiteDatabase db = openDB();
		// 用order_id_type作为消息ID
		String id = values.getAsString("order_id") + "_" + String.valueOf(values.getAsInteger("type"));
		// 是否已经存在对应的消息ID的记录，有则更新，无则新增
		String sql = "select * from push_message where id like ?;";
		Cursor c = db.rawQuery(sql, new String[]{id});
		if (c != null && c.moveToNext()) {
			// 存在则更新
			rowId = db.update("push_message", values, "id like ?", new String[]{id});
		} else {
			// 不存在则新增
			values.put("id", id);
			rowId = db.insert("push_message", null, values);
		}
		if (c != null) {
			c.close();
		}
		
		closeDB();
		
		return rowId;
	}
	
	/** 获取未读消息个数 */
	public int getUnreadMsgCount() {
		int count = 0;
		SQLiteDatabase db = openDB();
		// Counts rows with any positive unread value; getUnReadMsg counts only unread equal to 1.
		String sql = "select * from push_message where unread > 0";
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			while(c.moveToNext()) {
				count++;
			}
			c.close();
		}
		
		closeDB();
		
		return count;
	}
	
	public void deleteMessage(String orderId) {
		SQLiteDatabase db = openDB();
		// Removes every message type stored for that order.
		db.delete("push_message", "order_id like ?", new String[]{orderId});
		closeDB();
	}
	
	public void deleteAllMessage() {
		SQLiteDatabase db = openDB();
		db.delete("push_message", null, null);
		closeDB();
	}
	
	/** 判断订单推送消息是否存在 */
	public boolean isExistMessage(String orderId) {
		SQLiteDatabase db = openDB();
		Cursor c = db.query("push_message", null, "order_id like ?", new String[]{orderId}, null, null, null);
		boolean exist = c.moveToFirst();
		c.close();
		
		closeDB();
		
		return exist;
	}
	
	/** 获取推送消息的车辆ID */
	public String getMessageCarId(String orderId) {
		// Returns an empty string when no message exists for the order; with several, the last row
		// read supplies car_id.
		String car_id = "";
		SQLiteDatabase db = openDB();
		String sql = "select * from push_message where order_id =?;";
		Cursor c = db.rawQuery(sql, new String[]{orderId});
		if (c != null) {
			while(c.moveToNext()) {
				car_id = c.getString(c.getColumnIndex("car_id"));	
			}
			c.close();
		}
		closeDB();
		
		return car_id;
	}
	
	/** 将订单的消息标记为已处理 */
	public void setMessageHandled(String orderId) {
		SQLiteDatabase db = openDB();
		ContentValues cv = new ContentValues();
		cv.put("unhandle", 0);
		// Clears the unhandle flag on all of the order's messages.
		db.update("push_message", cv, "order_id=?", new String[]{orderId});
		closeDB();
	}
	
	/** 设置全部已读 */
	public void setAllMessageRead() {
		SQLiteDatabase db = openDB();
		// Only rows with unread exactly 1 are selected, then each is updated by its id while the
		// cursor is open.
		Cursor c = db.query("push_message", new String[]{"id"}, "unread=?", new String[]{String.valueOf(1)}, null, null, null);
		
		boolean hasItem = c.moveToFirst();
		while(hasItem) {
			ContentValues cv = new ContentValues();
			cv.put("unread", 0);
			db.update("push_message", cv, "id=?", new String[]{c.getString(0)});
			hasItem = c.moveToNext();
		}
		c.close();
		
		closeDB();
	}
	
	/** 获取所有的消息列表 */
	public ArrayList<ContentValues> getMessage() {
		SQLiteDatabase db = openDB();
		Cursor c = db.query("push_message", null, null, null, null, null, null);
		ArrayList<ContentValues> messages = new ArrayList<ContentValues>();
		// Fields are read by position 1 to 8, so the id column is not returned; null text columns
		// are left out of the result rather than stored as null.
		boolean hasItem = c.moveToFirst();
		while(hasItem) {
			ContentValues cv = new ContentValues();
			cv.put("type", c.getInt(1));
			if (c.getString(2) != null) {
				cv.put("order_id", new String(c.getString(2)));
			}
			if (c.getString(3) != null) {
				cv.put("car_id", new String(c.getString(3)));
			}
			cv.put("unread", c.getInt(4));
			if (c.getString(5) != null) {
				cv.put("title", new String(c.getString(5)));
			}
			if (c.getString(6) != null) {
				cv.put("description", new String(c.getString(6)));
			}
			if (c.getString(7) != null) {
				cv.put("ctime", new String(c.getString(7)));
			}
			cv.put("unhandle", c.getInt(8));
			
			messages.add(cv);
			hasItem = c.moveToNext();
		}
		c.close();
		
		closeDB();
		
		return messages;
	}
	
	/** 获取单独的新订单的派单时间 */
	public ContentValues getSingleNewOrder(String orderId) {
		ContentValues value = null;
		SQLiteDatabase db = openDB();
		
		Cursor c = db.query("new_orders", null, "order_id like ?", new String[] {orderId}, null, null, null);
		// Returns null when the order has no row; only the dispatch time is copied.
		while(c.moveToNext()) {
			value = new ContentValues();
			value.put("ctime", c.getString(4));
		}
		c.close();
		
		closeDB();
		
		return value;
	}
	
	/** 获取未读消息个数 */
	public int getUnReadMsg() {
		SQLiteDatabase db = openDB();
		Cursor c = db.query("push_message", null, "unread=?", new String[]{String.valueOf(1)}, null, null, null);
	    boolean hasItem = c.moveToFirst();
	    int number = 0;
	    while(hasItem) {
	    	number++;
	    	hasItem = c.moveToNext();
	    }
	    
	    c.close();
	    closeDB();
	    
	    return number;
	}
	
	public long insertNewOrder(String orderID, String carID, int orderStatus, String time) {
		long rowId;
		
		SQLiteDatabase db = openDB();
		ContentValues cv = new ContentValues();
		cv.put("car_id", carID);
		
		String sql = "select * from new_orders where order_id like ?;";
		Cursor c = db.rawQuery(sql, new String[]{orderID});
		
		// For an existing order only car_id changes; order_status and ctime keep their first
		// values, so the 180-second window stays measured from the first insert.
		if (c != null && c.moveToNext()) {
			// 已经存在则更新
			rowId = db.update("new_orders", cv, "order_id like ?", new String[]{orderID});
		} else {
			cv.put("order_id", orderID);
			cv.put("order_status", orderStatus);
			
			// This pattern must match the one used when parsing ctime in getAllNewOrder and
			// getRemainSecondsOfNewOrder, or their time checks fail to parse.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			cv.put("ctime", sdf.format(new Date()));
			rowId = db.insert("new_orders", null, cv);
		}
		
		c.close();
		closeDB();
		
		return rowId;
	}
	
	public ArrayList<ContentValues> getAllNewOrder() {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		
		SQLiteDatabase db = openDB();
		// Only status 1 is read, so orders marked -1 by setNewOrderInvalid are skipped but not
		// deleted here.
		String sql = "select * from new_orders where order_status=1;";
		Cursor c = db.rawQuery(sql, null);
		
		ArrayList<String> invalidOrders = new ArrayList<String>();
		
		while(c.moveToNext()) {
			ContentValues value = new ContentValues();
			value.put("order_id", c.getString(1));
			value.put("car_id", c.getString(2));
			value.put("order_status", c.getInt(3));
			value.put("time", c.getString(4));
			// 指定24小时清空超时处理
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = c.getString(4);
			Date date;
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
				// A row whose ctime fails to parse is neither returned nor deleted.
				continue;
			}
			
			// 有效范围内的订单
			if (new Date().getTime() - date.getTime() <= 24*60*60*1000) {
				list.add(value);
			} else {
				invalidOrders.add(c.getString(1));
			}
		}
		c.close();
		
		// Deletes run after the cursor is closed, so rows are not removed from new_orders while
		// they are still being read.
		for(String orderID : invalidOrders) {
			db.delete("new_orders", "order_id like ?", new String[]{orderID});
		}
		
		closeDB();
		
		return list;
	}
	
	/**
	 * 通过orderID来获取新派的订单
	 * @param orderID 订单ID
	 */
	public ContentValues getNewOrder(String orderID) {
		SQLiteDatabase db = openDB();
		
		String sql = "select * from new_orders where order_id like ?;";
		Cursor c = db.rawQuery(sql, new String[]{orderID});
		
		ContentValues value = null;
		// Returns null when the order has no row; if several match, the first row is used.
		if (c != null && c.moveToFirst()) {
			value = new ContentValues();
			value.put("order_id", c.getString(1));
			value.put("car_id", c.getString(2));
			value.put("order_status", c.getInt(3));
			value.put("time", c.getString(4));
		}
		
		c.close();
		closeDB();
		
		return value;
	}
	
	/**
	 * 通过orderID来获取新派订单在180秒有效期内剩余的秒数
	 * @param orderID 订单ID
	 * @return 剩余秒数，超时或无记录时为0
	 */
	public long getRemainSecondsOfNewOrder(String orderID) {
		long time = 0;
		SQLiteDatabase db = openDB();
		
		String sql = "select * from new_orders where order_id like ?;";
		Cursor c = db.rawQuery(sql, new String[]{orderID});
		
		if (c != null && c.moveToFirst()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String creatTime = c.getString(4);
			Date date = null;
			try {
				date = sdf.parse(creatTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if (date != null) {
				// Both times are cut to whole seconds before subtracting; for example, dispatched
				// 60 s ago gives 180 - 60 = 120, and 200 s ago gives 0.
				time = (new Date().getTime()/1000) - (date.getTime()/1000);
				// 超时
				if (time >= 180) {
					time = 0;
				} else {
					time = 180 - time;
				}				
			}
		}
		
		c.close();
		closeDB();
		
		return time;
	}
	
	public void setNewOrderInvalid(String orderID) {
		ContentValues cv = new ContentValues();
		// Status -1 keeps the row but removes it from getAllNewOrder's status-1 query.
		cv.put("order_status",-1);
		
		SQLiteDatabase db = openDB();
		db.update("new_orders", cv, "order_id like ?", new String[]{orderID});
		
		closeDB();
	}
	
	public void deleteNewOrder(String orderID) {
		SQLiteDatabase db = openDB();
		db.delete("new_orders", "order_id like ?", new String[]{orderID});
		closeDB();
	}
	
	// 打开数据库
	private SQLiteDatabase openDB(){
		return DBManager.getInstance().openDatabase();
	}
	// 关闭数据库
	private void closeDB(){
		// Paired with openDB in most methods.
		DBManager.getInstance().closeDatabase();
	}
}
