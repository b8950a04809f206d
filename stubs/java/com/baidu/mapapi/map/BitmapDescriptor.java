// Stand-in for the Baidu map SDK's BitmapDescriptor: the image of a marker, kept as its drawable
// resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
