// Stand-in for the Baidu location SDK's BDLocation: one position fix, latitude and longitude in
// degrees. The LocationClient stand-in fills it from a platform android.location.Location (so the
// coordinates are the platform's, whatever coordinate type was asked for).
package com.baidu.location;

public class BDLocation {

	private double mLatitude;
	private double mLongitude;

	public BDLocation() {
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}
}
