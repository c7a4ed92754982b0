/*
 * Exposes the application Context statically once onCreate runs, for code that has no Context of
 * its own.
 */
package net.taldatec.wet.zenitour.base;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
}
