/*
 * Makes the status bar translucent by adding the window flag, so content can draw behind it.
 */
package net.taldatec.wet.zenitour.util;

import android.view.Window;
import android.view.WindowManager;

public class SystemBarHelper {

	/** 透明状态栏 */
	public static void immersiveStatusBar(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
