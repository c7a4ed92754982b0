/*
 * Checks profile editing against the backend, with a fresh account registered and logged in before
 * each test. The nickname and sex go through the edit and single-choice dialogs via Me.edit and
 * Me.choose. The avatar goes through the crop result that MeFragment's activity receives, and
 * children go through ChildAddActivity. Each test reads the user back from
 * /api/user/front/selectsingle, so a value shown on screen is also checked as stored.
 */
package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.avatarCrop;
import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.me.Me.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.ChildAddActivity;
import net.taldatec.wet.zenitour.ui.me.MeFragment;
import net.taldatec.wet.zenitour.ui.me.UserInfoActivity;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Backend;

/** The profile: nickname and sex in UserInfoActivity, the avatar from the Me tab, children added with ChildAddActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * This method is itself named login, which shadows the statically imported Me.login, so the
	 * call inside has to name Me explicitly.
	 */
	@Before
	public void login() throws Exception {
		Me.login(register(newPhone(), "abc123"), "abc123");
	}

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void theNicknameAndSexChangedAreSaved() throws Exception {
		UserInfoActivity info = start(UserInfoActivity.class, null);
		info.findViewById(R.id.userinfo_nickname).performClick();
		edit(ShadowDialog.getLatestDialog(), "小明妈妈");
		// Each change is waited for on CommonData.user before the next dialog is opened, so the
		// two edits do not overlap.
		waitFor(() -> "小明妈妈".equals(CommonData.user.nickName));
		info.findViewById(R.id.userinfo_sex).performClick();
		// Choice 1 becomes gender "1", which the screen shows as 女.
		choose(ShadowDialog.getLatestDialog(), 1);
		waitFor(() -> "1".equals(CommonData.user.gender));

		assertEquals("小明妈妈", text(info, R.id.userinfo_nickname_tv));
		assertEquals("女", text(info, R.id.userinfo_sex_tv));
		// The stored user has to match what the screen shows, not only the local CommonData.user.
		User saved = HttpTool.getReponseBean(post("/api/user/front/selectsingle"), User.class);
		assertEquals("小明妈妈", saved.nickName);
		assertEquals("1", saved.gender);
	}

	@Test
	public void aCropThatAnswersWithItsOutputFileSetsTheAvatar() throws Exception {
		IMUtil.loginTencentIM();
		MeFragment me = new MeFragment();
		// avatarCrop returns the crop request made for MeFragment; its output extra names the file
		// the crop is expected to write.
		Intent crop = avatarCrop(me, Uri.parse("content://media/external/images/media/7"));
		Activity main = me.getActivity();
		Uri output = crop.getParcelableExtra("output");
		// The test writes a 360 by 360 JPEG to that path itself, in place of a cropping app.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the crop wrote the picture where it was asked and answers with that file, not with a bitmap
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(output).putExtra("output", output));
		// headPic turning non-empty marks the end of the upload; the value must equal the headPic
		// the backend stores.
		waitFor(() -> CommonData.user.headPic != null && !CommonData.user.headPic.isEmpty());
		assertEquals(CommonData.user.headPic, post("/api/user/front/selectsingle").getJSONObject("result").getString("headPic"));
	}

	@Test
	public void aChildSavedInChildAddFoundsTheFamily() throws Exception {
		ChildAddActivity add = start(ChildAddActivity.class, null);
		add.findViewById(R.id.name).performClick();
		edit(ShadowDialog.getLatestDialog(), "小明");
		add.findViewById(R.id.sex).performClick();
		// Choice 0 is saved as gender 0 on the child, as asserted at the end.
		choose(ShadowDialog.getLatestDialog(), 0);
		// Confirming without a birthday is refused with a toast; the name and sex chosen stay for
		// the second attempt.
		add.findViewById(R.id.confirm).performClick();
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.userinfo_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the label reads 2015-05-01.
		date.updateDate(2015, 4, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();   // the dialog's buttons answer through the looper
		assertEquals("2015-05-01", text(add, R.id.userinfo_birthday_tv));
		add.findViewById(R.id.userinfo_relation).performClick();
		// Relation choice 1 is stored as the user's familyTag 妈妈, and saving this first child
		// makes the user family manager (isFamilyManager 1).
		choose(ShadowDialog.getLatestDialog(), 1);
		add.findViewById(R.id.confirm).performClick();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		User me = HttpTool.getReponseBean(post("/api/user/front/selectsingle"), User.class);
		assertEquals("妈妈", me.familyTag.name);
		assertEquals(1, me.isFamilyManager);
		assertEquals(1, me.child.size());
		assertEquals("小明", me.child.get(0).name);
		assertEquals(0, me.child.get(0).gender);
		assertEquals("2015-05-01", me.child.get(0).birthday);
	}

	@Test
	public void aChildAddedShowsInUserInfo() throws Exception {
		UserInfoActivity info = start(UserInfoActivity.class, null);
		info.findViewById(R.id.add_child).performClick();
		ChildAddActivity add = startNext(info, ChildAddActivity.class);
		// The child is saved by a direct post while ChildAddActivity stays open, so only the
		// RESULT_OK return to UserInfoActivity is exercised.
		post("/api/child/front/save", "name", "小红", "gender", "1", "birthday", "2016-06-01", "familyTag", "1");
		add.setResult(Activity.RESULT_OK);
		add.finish();
		returnResult(add, info, 1);

		ListView list = (ListView) info.findViewById(R.id.listview);
		// The list reloaded after the result holds the one child: gender 1 shows as 女孩 and
		// familyTag 1 as 爸爸.
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("小红", text(row, R.id.name_tv));
		assertEquals("女孩", text(row, R.id.sex_tv));
		assertEquals("2016-06-01", text(row, R.id.userinfo_birthday_tv));
		assertEquals("爸爸", text(row, R.id.userinfo_relation_tv));
	}
}
