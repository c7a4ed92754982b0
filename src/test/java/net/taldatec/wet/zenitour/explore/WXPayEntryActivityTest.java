/*
 * Feeds WXPayEntryActivity a payment response built from intent extras. The test checks that the
 * activity finishes and that only a success code leads to the success broadcast.
 */
package net.taldatec.wet.zenitour.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.taldatec.wet.zenitour.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 微信支付回调: 只有支付成功才发出报名页等的广播 */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	/**
	 * Builds the response with command type 5 and the given errCode, then reports whether any
	 * success broadcast has been sent so far in the test. Broadcasts pile up within a test, so the
	 * cancel case must run before the success case.
	 */
	private static boolean answer(int errCode) {
		Application app = RuntimeEnvironment.getApplication();
		Intent resp = new Intent(app, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", errCode);
		WXPayEntryActivity a = Robolectric.buildActivity(WXPayEntryActivity.class, resp).setup().get();
		assertTrue(a.isFinishing());
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("net.taldatec.wet.zenitour.broadcast.success".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void onlyAPaidAnswerSendsTheSuccessBroadcast() {
		assertEquals(false, answer(-2));
		assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
		assertEquals(true, answer(0));
	}
}
