/*
 * Lets a view report whether it can currently be pulled down or up.
 */
package com.evbevex.view;

public interface Pullable {
	/**
	 * true表示可以下拉
	 */
	boolean canPullDown();

	/**
	 * true表示可以上拉
	 */
	boolean canPullUp();
}
