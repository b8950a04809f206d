// Stand-in for the Baidu location SDK's LocationClientOption: the request settings the
// LocationClient stand-in reads in start(): GPS on or off (the platform provider it asks), the scan
// span (the update interval in ms). The mode, the address flag and the coordinate type are kept
// only: fixes come from the platform as they are, without addresses.
package com.baidu.location;

public class LocationClientOption {

	/**
	 * Only one mode here; the SDK also offers Battery_Saving and Device_Sensors.
	 */
	public enum LocationMode {
		Hight_Accuracy
	}

	boolean mOpenGps;
	int mScanSpan;
	LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	boolean mIsNeedAddress;
	String mCoorType;

	public LocationClientOption() {
	}

	/** A copy, so later setter calls wait for the next setLocOption. */
	LocationClientOption(LocationClientOption o) {
		mOpenGps = o.mOpenGps;
		mScanSpan = o.mScanSpan;
		mLocationMode = o.mLocationMode;
		mIsNeedAddress = o.mIsNeedAddress;
		mCoorType = o.mCoorType;
	}

	public void setOpenGps(boolean open) {
		mOpenGps = open;
	}

	public void setScanSpan(int span) {
		mScanSpan = span;
	}

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setIsNeedAddress(boolean need) {
		mIsNeedAddress = need;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}
}
