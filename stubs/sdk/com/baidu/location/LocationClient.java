/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served.
 * start() answers one fix read from the Java system property "zenitour.location"
 * ("city,latitude,longitude[,address]", default 北京市 at Tian'anmen), delivered on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		String[] s = System.getProperty("zenitour.location", "北京市,39.9087,116.3975").split(",");
		final BDLocation location = new BDLocation(s[0], s.length > 3 ? s[3] : s[0],
				Double.parseDouble(s[1].trim()), Double.parseDouble(s[2].trim()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener l : new ArrayList<>(listeners)) {
						l.onReceiveLocation(location);
					}
				}
			}
		});
	}

	public void stop() {
		started = false;
	}
}
