/*
 * Callback contract for receiving a result delivered as an Android Message.
 */
package com.evbevex.framework;

import android.os.Message;

public interface DataSetResultListener {
	public void handleMsg(Message msg);
}
