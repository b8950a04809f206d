/*
 * Callback reporting how a load-more finished, as LOADMORE_SUCCESS or LOADMORE_TIMEOUT.
 */
package com.evbevex.framework;

public interface onLoadMoreFinished {
	public static final int LOADMORE_SUCCESS = 0;
	public static final int LOADMORE_TIMEOUT = 1;

	public void onFinished(int result);
}
