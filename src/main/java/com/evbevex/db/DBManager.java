/*
 * Shares one writable SQLiteDatabase among callers through a reference count. Each openDatabase
 * must be paired with one closeDatabase, and the database is closed only when the count returns to
 * zero. initInstance must run before getInstance, which throws otherwise.
 */
package com.evbevex.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 共享数据库连接，按打开次数计数，最后一次关闭时才真正关闭
 */
public class DBManager {
	private static DBManager instance;
	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	private DBManager() {
	}

	/** 每个DBHelper构造时调用，下次打开数据库时使用最新的helper */
	public static synchronized void initInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DBManager();
		}
		synchronized (instance) {
			// Replacing the helper leaves an already open database alone. The new helper is used
			// at the next reopen.
			instance.mHelper = helper;
		}
	}

	public static synchronized DBManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DBManager.class.getSimpleName()
					+ " is not initialized, call initInstance(..) first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Reopens when nobody holds the database or when it was closed elsewhere.
		if (mOpenCounter == 0 || mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mHelper.getWritableDatabase();
		}
		mOpenCounter++;
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		// Extra close calls never push the count below zero.
		if (mOpenCounter > 0) {
			mOpenCounter--;
		}
		if (mOpenCounter == 0 && mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
}
