// Stand-in for the Baidu location SDK's LocationClient: hands on to Android's LocationManager.
// start() asks the GPS provider (the network provider when GPS is not opened) for updates with the
// option's scan span as the minimum interval; each platform fix is turned into a BDLocation and
// given to every registered listener on the main thread. stop() ends the updates.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private LocationManager mManager;
	private boolean mStarted;

	private final LocationListener mPlatformListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation();
			fix.setLatitude(location.getLatitude());
			fix.setLongitude(location.getLongitude());
			// a copy, so a listener may unregister itself (or others) while being told
			for (BDLocationListener l : new ArrayList<BDLocationListener>(mListeners)) {
				l.onReceiveLocation(fix);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = new LocationClientOption(option);
		// a running client picks the new settings up at once
		if (mStarted) {
			stop();
			start();
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (mStarted) {
			return;
		}
		if (mManager == null) {
			mManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		}
		String provider = mOption.mOpenGps ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		long interval = Math.max(0, mOption.mScanSpan);
		mManager.requestLocationUpdates(provider, interval, 0, mPlatformListener,
				Looper.getMainLooper());
		mStarted = true;
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mManager.removeUpdates(mPlatformListener);
		mStarted = false;
	}
}
