/*
 * Wraps the Baidu LocationClient. The constructor builds one option set (GPS on, 5000 ms scan
 * span, high accuracy, address lookup, bd09ll coordinates) and forwards each fix to the single
 * registered listener, if any.
 */
package com.evbevex.map;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 地图定位Class
 */
public class MyLocation {

	private LocationClient mClient;
	private Context mContext;
	private MyLocationListenner mListenner;

	LocationClientOption option;

	public MyLocation(Context context) {
		mContext = context;
		mClient = new LocationClient(mContext);

		option = new LocationClientOption();
		option.setOpenGps(true);
		option.setScanSpan(5000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setIsNeedAddress(true);
		option.setCoorType("bd09ll");
		mClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (mListenner != null) {
					mListenner.onReceiveLocation(location);
				}
			}
		});
	}

	public void start() {
		// Options reach the client only here, so setScanSpan and setIsAddressNeeded must be called
		// before start to take effect.
		mClient.setLocOption(option);
		mClient.start();
	}

	public void setScanSpan(int time) {
		option.setScanSpan(time);
	}

	public void setIsAddressNeeded(boolean need) {
		option.setIsNeedAddress(need);
	}

	public void stop() {
		mClient.stop();
	}

	public void registerLocationListener(MyLocationListenner l) {
		// This replaces any earlier listener, and fixes that arrive before a listener is set are
		// dropped.
		mListenner = l;
	}

	public interface MyLocationListenner {
		public void onReceiveLocation(BDLocation location);
	}
}
