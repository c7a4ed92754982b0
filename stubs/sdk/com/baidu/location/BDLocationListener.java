/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served: the fix callback.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
