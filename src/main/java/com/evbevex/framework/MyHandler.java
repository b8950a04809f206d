/*
 * Android Handler with an exit flag its owner sets on teardown, so message handling can be
 * skipped.
 */
package com.evbevex.framework;

import android.os.Handler;

public class MyHandler extends Handler {
	private boolean isExit;

	public void setExit(boolean isExit) {
		this.isExit = isExit;
	}

	public boolean getExit() {
		return isExit;
	}

}
