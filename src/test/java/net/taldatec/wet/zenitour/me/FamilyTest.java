/*
 * Checks the family screens against the backend. Tests log in through Me and build a family with
 * direct posts: a child save founds it, and invite adds a member. They then open FamilyActivity,
 * FamilyAddActivity or FamilyManagerActivity and compare the adapter rows with what
 * /api/family/front/init returns. familyOfTwo and openManager give the common start of a manager
 * plus a member tagged 爸爸, while managerWithoutMember hands FamilyManagerActivity a list whose
 * chosen entry has no member. The static CommonData.user carries the login between helpers and
 * screens, and logout clears it after each test.
 */
package net.taldatec.wet.zenitour.me;

import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.me.Me.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.Family;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.FamilyActivity;
import net.taldatec.wet.zenitour.ui.me.FamilyAddActivity;
import net.taldatec.wet.zenitour.ui.me.FamilyManagerActivity;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Backend;

/** The family grid, and inviting a member by phone with FamilyAddActivity. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/**
	 * CommonData.user is static, so it is cleared after each test to stop a login carrying over.
	 */
	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void aMemberInvitedByPhoneAppearsInTheGrid() throws Exception {
		// The first account only has to exist so it can be invited; the second is logged in and
		// founds the family as its manager.
		String other = register(newPhone(), "abc123");
		login(register(newPhone(), "abc123"), "abc123");
		IMUtil.loginTencentIM();
		// the first child founds the family, with this user as 妈妈 and manager
		post("/api/child/front/save", "name", "小明", "gender", "0", "birthday", "2015-05-01", "familyTag", "2");

		FamilyActivity family = start(FamilyActivity.class, null);
		GridView grid = (GridView) family.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 7);   // the 6 system tags, then the invite cell
		// Cell 1 holds the founder under 妈妈 while cell 0 has no member, so the cells follow the
		// tag order rather than who has joined.
		assertEquals("妈妈", ((Family) grid.getAdapter().getItem(1)).familyTag.name);
		assertEquals(CommonData.user._id, ((Family) grid.getAdapter().getItem(1)).member._id);
		assertNull(((Family) grid.getAdapter().getItem(0)).member);

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);   // the empty 爸爸 cell
		FamilyAddActivity add = startNext(family, FamilyAddActivity.class);
		assertEquals("爸爸", text(add, R.id.family_tag_tv));
		type(add, R.id.phone, other);
		// The invite is sent from the title bar's func button; the test then waits for
		// FamilyAddActivity to finish before handing its result back.
		add.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(add::isFinishing);
		// FamilyActivity only learns of the finish once the result is passed to it here; the new
		// member is then waited for in cell 0.
		returnResult(add, family, 1);

		waitFor(() -> ((Family) grid.getAdapter().getItem(0)).member != null);
		assertEquals(other, ((Family) grid.getAdapter().getItem(0)).member.mobile);
		assertEquals("爸爸", text(grid.getAdapter().getView(0, null, grid), R.id.name));
		// Once filled, cell 0 hides its family_add view and shows the tag name.
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.family_add).getVisibility());
	}

	@Test
	public void withoutAFamilyTheGridGivesWayToTheHint() throws Exception {
		// The user has no child, so no family exists: the empty hint becomes visible and the title
		// button that openManager clicks stays hidden.
		login(register(newPhone(), "abc123"), "abc123");
		FamilyActivity family = start(FamilyActivity.class, null);
		waitFor(() -> family.findViewById(R.id.empty_content_ll).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, family.findViewById(R.id.titlelayout_func_btn).getVisibility());
	}

	/** The manager's family with a second member, 爸爸; answers that member's phone. */
	private static String familyOfTwo() throws Exception {
		// The setup is done with direct calls: a child save founds the family, init gives its
		// familyCode, selectbymobile turns the other phone into a user _id, and invite adds that
		// user with familyTag 1.
		String other = register(newPhone(), "abc123");
		login(register(newPhone(), "abc123"), "abc123");
		IMUtil.loginTencentIM();
		post("/api/child/front/save", "name", "小明", "gender", "0", "birthday", "2015-05-01", "familyTag", "2");
		// init answers the caller's family; its result carries familyCode here and the member list
		// that the tests count.
		String code = post("/api/family/front/init").getJSONObject("result").getString("familyCode");
		String id = post("/api/user/front/selectbymobile", "mobile", other).getJSONObject("result").getString("_id");
		post("/api/family/front/invite", "familyCode", code, "familyTag", "1", "userId", id);
		return other;
	}

	private static FamilyManagerActivity openManager() throws Exception {
		FamilyActivity family = start(FamilyActivity.class, null);
		// The title button is clicked only after the loaded family makes it visible; clicking it
		// earlier would start nothing.
		waitFor(() -> family.findViewById(R.id.titlelayout_func_btn).getVisibility() == View.VISIBLE);
		family.findViewById(R.id.titlelayout_func_btn).performClick();
		return startNext(family, FamilyManagerActivity.class);
	}

	@Test
	public void theManagerRemovesAMember() throws Exception {
		familyOfTwo();
		FamilyManagerActivity manager = openManager();
		ListView list = (ListView) manager.findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());   // the empty-view header, the manager, 爸爸
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("爸爸", text(row, R.id.name));

		// Delete asks for confirmation first; the right button of the latest dialog confirms it.
		row.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		// Removal shrinks the adapter from 3 to 2, sets RESULT_OK for FamilyActivity, and leaves
		// one entry in init's list on the backend.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(Activity.RESULT_OK, shadowOf(manager).getResultCode());
		assertEquals(1, post("/api/family/front/init").getJSONObject("result").getJSONArray("list").length());
	}

	/** FamilyManagerActivity as FamilyActivity opens it, on the family whose entry at index names no member (the account is gone). */
	private static FamilyManagerActivity managerWithoutMember(int index, int isManager) throws Exception {
		// getReponseBeanList turns init's reply into Family beans; the copy is an ArrayList, which
		// is Serializable as putExtra needs for the list itself.
		ArrayList<Family> family = new ArrayList<>(HttpTool.getReponseBeanList(post("/api/family/front/init"), Family.class));
		// Only the local copy loses its member; the entry on the backend is untouched.
		family.get(index).member = null;
		// isManager is passed as 0 or 1 by the tests, the two cases whose buttons behave
		// differently below.
		return start(FamilyManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), FamilyManagerActivity.class)
				.putExtra("familyList", family).putExtra("isManager", isManager));
	}

	@Test
	public void anEntryWithoutItsMemberIsLeftToTheManagerWhoRemovesIt() throws Exception {
		// familyOfTwo leaves the manager logged in, so the manager's phone is saved before
		// switching to the invited member.
		String other = familyOfTwo();
		String manager = CommonData.user.mobile;
		login(other, "abc123");
		// As the member (isManager 0), entry 0, the manager, is blanked and sits at adapter
		// position 1 after the header; its edit and delete buttons only raise the dialogs checked
		// below.
		ListView rows = (ListView) managerWithoutMember(0, 0).findViewById(R.id.listview);
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.edit).performClick();
		assertEquals("亲，请联系管理员编辑！", text(ShadowDialog.getLatestDialog(), R.id.dialog_title_tv));
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.delete).performClick();
		assertEquals("亲，请联系管理员删除！", text(ShadowDialog.getLatestDialog(), R.id.dialog_title_tv));

		login(manager, "abc123");
		// As the manager, entry 1 is blanked: the member 爸爸, at adapter position 2 after the
		// header and the manager's row.
		FamilyManagerActivity asManager = managerWithoutMember(1, 1);
		ListView list = (ListView) asManager.findViewById(R.id.listview);
		list.getAdapter().getView(2, null, list).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		waitFor(() -> list.getCount() == 2);   // the list is told of the removal
		assertEquals(Activity.RESULT_OK, shadowOf(asManager).getResultCode());
		assertEquals(1, post("/api/family/front/init").getJSONObject("result").getJSONArray("list").length());
	}

	@Test
	public void editingAMemberChangesOnlyTheTag() throws Exception {
		String other = familyOfTwo();
		FamilyManagerActivity manager = openManager();
		ListView list = (ListView) manager.findViewById(R.id.listview);
		// Row 2 is 爸爸; its edit button opens FamilyAddActivity in edit mode, with the phone filled
		// and the contact view hidden.
		list.getAdapter().getView(2, null, list).findViewById(R.id.edit).performClick();
		FamilyAddActivity edit = startNext(manager, FamilyAddActivity.class);
		assertEquals("编辑家人", text(edit, R.id.titlelayout_title_tv));
		assertEquals(other, text(edit, R.id.phone));
		assertEquals(View.GONE, edit.findViewById(R.id.contact).getVisibility());

		edit.findViewById(R.id.family_tag).performClick();
		choose(ShadowDialog.getLatestDialog(), 2);   // 爷爷
		edit.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(edit::isFinishing);
		// After the result comes back, the same row shows the new tag.
		returnResult(edit, manager, 1);
		assertEquals("爷爷", text(list.getAdapter().getView(2, null, list), R.id.name));
		// Entry 1 on the backend keeps the member's mobile while its tag name changes, so only the
		// tag was edited.
		JSONObject member = post("/api/family/front/init").getJSONObject("result").getJSONArray("list").getJSONObject(1);
		assertEquals("爷爷", member.getJSONObject("familyTag").getString("name"));
		assertEquals(other, member.getJSONObject("member").getString("mobile"));
	}
}
