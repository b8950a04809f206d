/*
 * Callback reporting how a refresh finished, as REFRESH_SUCCESS or REFRESH_TIMEOUT.
 */
package com.evbevex.framework;

public interface onRefreshFinished {
	public static final int REFRESH_SUCCESS = 0;
	public static final int REFRESH_TIMEOUT = 1;

	public void onFinished(int result);
}
