/*
 * Drives the account screens under Robolectric against the backend in TestSupport.SERVER. Each
 * test uses a fresh number from newPhone and moves through the screens with the helpers from Me
 * (start, startNext, type, text, returnResult). It then checks the widgets, the static
 * CommonData.user and the values kept in SharedPreferences. Accounts that a login test needs are
 * made directly with Me.register, so clicks drive only the screen under test. CommonData.user is
 * shared by every test, so logout clears it after each one.
 */
package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.me.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.ui.me.RegistActivity;
import net.taldatec.wet.zenitour.ui.me.ResetPwdActivity;
import net.taldatec.wet.zenitour.ui.me.UserInfoActivity;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/** Log in, register and reset the password through LoginActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The same backend the helpers post to; lastCode(phone) reads back the SMS code it produced
	 * for a number, which the tests type in as a user would.
	 */
	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * CommonData.user is static and outlives a test; clearing it keeps one test's login from
	 * leaking into the next, such as the null check after a wrong password.
	 */
	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void registeringWithTheSentCodeLogsInAndOpensUserInfo() throws Exception {
		// A null intent makes Robolectric build the activity with a default launch intent.
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_regist).performClick();
		// startNext fails unless the activity LoginActivity asked for is RegistActivity, then
		// builds it from that very intent.
		RegistActivity regist = startNext(login, RegistActivity.class);

		String phone = newPhone();
		type(regist, R.id.regist_phone, phone);
		regist.findViewById(R.id.regist_code_btn).performClick();
		// Two waits in order: first the backend must hold a code for this phone, then the button
		// must be disabled, and only after that is the countdown label compared.
		waitFor(() -> SERVER.lastCode(phone) != null);
		waitFor(() -> !regist.findViewById(R.id.regist_code_btn).isEnabled());
		assertEquals("59s后发送", text(regist, R.id.regist_code_btn));

		// The code typed is the one the backend recorded for this exact phone, so registration
		// only succeeds if the request went out with the same number.
		type(regist, R.id.regist_code, SERVER.lastCode(phone));
		type(regist, R.id.regist_pwd, "abc123");
		regist.findViewById(R.id.regist_regist).performClick();
		UserInfoActivity info = startNext(regist, UserInfoActivity.class);

		assertEquals(phone, CommonData.user.mobile);
		assertNotNull(CommonData.user.token);
		// Registering finishes LoginActivity as well as leading on to UserInfoActivity.
		assertTrue(login.isFinishing());
		assertEquals("完善资料", text(info, R.id.titlelayout_title_tv));
		// After registration only the phone is kept in SharedPreferences; pwd reads back as an
		// empty string.
		assertEquals(phone, new SharedPreferencesHelper(info).getValue("phone"));
		assertEquals("", new SharedPreferencesHelper(info).getValue("pwd"));   // the password is not kept
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndTheRightOneGoesHome() throws Exception {
		// register returns its phone argument, so the account exists before LoginActivity opens.
		String phone = register(newPhone(), "right1");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_pwd, "wrong1");
		login.findViewById(R.id.login_login).performClick();
		// Any toast is waited for first, then its text is compared, so the check does not run
		// before the server's reply arrives.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// A refused login leaves the screen open and no user set, which the second attempt below
		// depends on.
		assertFalse(login.isFinishing());
		assertNull(CommonData.user);

		type(login, R.id.login_pwd, "right1");
		login.findViewById(R.id.login_login).performClick();
		// On success LoginActivity finishes and starts MainActivity, which getNextStartedActivity
		// hands back for the class check.
		waitFor(login::isFinishing);
		assertEquals(phone, CommonData.user.mobile);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(phone, new SharedPreferencesHelper(login).getValue("phone"));
		assertEquals("", new SharedPreferencesHelper(login).getValue("pwd"));
	}

	@Test
	public void aResetPasswordAnswersThePhoneAndTheNewPassword() throws Exception {
		String phone = register(newPhone(), "old123");
		// The registration code is kept so the wait below can tell when the reset request has
		// produced a new code for the same phone.
		String used = SERVER.lastCode(phone);
		ResetPwdActivity reset = start(ResetPwdActivity.class, null);
		type(reset, R.id.updatepwd_phone, phone);
		reset.findViewById(R.id.updatepwd_code_btn).performClick();
		waitFor(() -> !used.equals(SERVER.lastCode(phone)));
		type(reset, R.id.updatepwd_code, SERVER.lastCode(phone));
		type(reset, R.id.updatepwd_pwd, "new123");
		// The confirmation differs by one character; the mismatch toast is asserted right after
		// the click, with no wait, so this check happens on the screen before any request.
		type(reset, R.id.updatepwd_pwd1, "new124");
		reset.findViewById(R.id.confirm).performClick();
		assertEquals("密码与确认密码不一致", ShadowToast.getTextOfLatestToast());

		type(reset, R.id.updatepwd_pwd1, "new123");
		reset.findViewById(R.id.confirm).performClick();
		// The dialog is only taken once it has the left button, so no other dialog that is latest
		// at that moment is mistaken for the success one.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn) != null);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("亲，密码重置成功！", text(done, R.id.dialog_title_tv));
		done.findViewById(R.id.dialog_left_btn).performClick();
		waitFor(reset::isFinishing);
		// ResetPwdActivity ends with RESULT_OK and hands back the phone and the new password as
		// extras, the same pair the forget-link test feeds to LoginActivity.
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertEquals(phone, shadowOf(reset).getResultIntent().getStringExtra("phone"));
		assertEquals("new123", shadowOf(reset).getResultIntent().getStringExtra("pwd"));
		// Logging in against the backend with new123 shows the change was stored, not only
		// reported by the screen.
		assertEquals(phone, login(phone, "new123").mobile);
	}

	@Test
	public void theForgetLinkFillsInWhatResetGaveAndLogsInForTheCaller() throws Exception {
		String phone = register(newPhone(), "abc123");
		// With the getResult extra, a successful login ends with RESULT_OK set on LoginActivity,
		// as checked at the end.
		LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("getResult", true));
		login.findViewById(R.id.login_forget).performClick();
		ResetPwdActivity reset = startNext(login, ResetPwdActivity.class);
		// The reset screen is not driven here: its result is set by hand, and Me.returnResult
		// passes it to LoginActivity with an intent naming ResetPwdActivity (its requestCode
		// argument is not used).
		reset.setResult(Activity.RESULT_OK, new Intent().putExtra("phone", phone).putExtra("pwd", "abc123"));
		reset.finish();
		returnResult(reset, login, 1);
		// The returned phone and pwd fill both fields, so the login click below needs no typing.
		assertEquals(phone, text(login, R.id.login_phone));
		assertEquals("abc123", text(login, R.id.login_pwd));

		login.findViewById(R.id.login_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(phone, CommonData.user.mobile);
	}
}
