/*
 * Requests one location fix from the Baidu location client. It builds a fresh client on each call,
 * stops it inside the listener on the first result and passes that result to the callback.
 */
package net.taldatec.wet.zenitour.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import net.taldatec.wet.zenitour.base.BaseApplication;

/** 百度定位: 一次定位, 结果在主线程回调 */
public class LocationUtil {

	public interface ILocation {
		void locationCompleted(BDLocation location);
	}

	public static void getLocation(final ILocation callback) {
		// Each call has its own client, so separate calls do not share state.
		final LocationClient client = new LocationClient(BaseApplication.context);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Stopping on the first result makes this a single-shot request.
				client.stop();
				callback.locationCompleted(location);
			}
		});
		client.start();
	}
}
