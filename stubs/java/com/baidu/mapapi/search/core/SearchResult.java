// Stand-in for the Baidu map SDK's SearchResult: the outcome of a search, its error field telling
// whether it found anything.
package com.baidu.mapapi.search.core;

public class SearchResult {

	/**
	 * Two values only; the SDK's enum has more, such as RESULT_NOT_FOUND.
	 */
	public enum ERRORNO {
		/** found */
		NO_ERROR,
		/** a start, end or pass-by place is not one place (the stand-in's nodes are exact points) */
		AMBIGUOUS_ROURE_ADDR
	}

	public ERRORNO error;

	public SearchResult() {
	}
}
