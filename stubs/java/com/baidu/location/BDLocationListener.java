// Stand-in for the Baidu location SDK's BDLocationListener: told of each fix the LocationClient
// stand-in receives, on the main thread.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
