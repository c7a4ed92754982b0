package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.me.Me.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.ResetPwdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/** Log in, register and reset the password through LoginActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void aResetPasswordAnswersThePhoneAndTheNewPassword() throws Exception {
		String phone = register(newPhone(), "old123");
		String used = SERVER.lastCode(phone);
		ResetPwdActivity reset = start(ResetPwdActivity.class, null);
		type(reset, R.id.updatepwd_phone, phone);
		reset.findViewById(R.id.updatepwd_code_btn).performClick();
		waitFor(() -> !used.equals(SERVER.lastCode(phone)));
		type(reset, R.id.updatepwd_code, SERVER.lastCode(phone));
		type(reset, R.id.updatepwd_pwd, "new123");
		type(reset, R.id.updatepwd_pwd1, "new124");
		reset.findViewById(R.id.confirm).performClick();
		assertEquals("密码与确认密码不一致", ShadowToast.getTextOfLatestToast());

		type(reset, R.id.updatepwd_pwd1, "new123");
		reset.findViewById(R.id.confirm).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn) != null);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("亲，密码重置成功！", text(done, R.id.dialog_title_tv));
		done.findViewById(R.id.dialog_left_btn).performClick();
		waitFor(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertEquals(phone, shadowOf(reset).getResultIntent().getStringExtra("phone"));
		assertEquals("new123", shadowOf(reset).getResultIntent().getStringExtra("pwd"));
		assertEquals(phone, login(phone, "new123").mobile);
	}
}
