/*
 * Covers the photo album flow end to end. PublishActivity builds an album from text, photo and
 * video items made in PublishContentActivity. It publishes the album to the family group or, for a
 * manager, to the followers picked in PublishTargetActivity, and another seeded account then looks
 * it up in the Space tab. titled and published read the first page of
 * /api/photoalbum/front/select, and rows strips header and footer so that positions count items
 * only. The file keeps its own start, startNext, returnResult and text; its start sets the
 * intent's class, so tests pass a bare Intent carrying only extras.
 */
package net.taldatec.wet.zenitour.publish;

import static net.taldatec.wet.zenitour.TestSupport.login;
import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.seed;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.PhotoAlbum;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.CommentActivity;
import net.taldatec.wet.zenitour.ui.im.ImageGridActivity;
import net.taldatec.wet.zenitour.ui.publish.MyPublishActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishContentActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishContentActivity1;
import net.taldatec.wet.zenitour.ui.publish.PublishTargetActivity;
import net.taldatec.wet.zenitour.ui.publish.VideoPlayActivity1;
import net.taldatec.wet.zenitour.ui.space.SpaceDetailDetailActivity;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.Backend;

/** 相册: 新建并发布, 家人看到; 点赞和评论, 主人看到; 删除内容 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void albumWithTitleTextAndPhotoIsPublishedToMyAlbumsAndTheFamilysSpace() throws Exception {
		login(seed("13900000000")); // on IM, in the seed family's group
		// isEdit true opens an empty album for editing, with the title, text, photo and video
		// buttons used below.
		PublishActivity pa = start(PublishActivity.class, new Intent().putExtra("isEdit", true));

		// 主题
		pa.findViewById(R.id.edit).performClick();
		// The theme goes through the edit dialog; the text confirmed there is waited for in the
		// name view.
		Dialog edit = ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.dialog_edit_et)).setText("周末去海边");
		edit.findViewById(R.id.dialog_edit_confirm).performClick();
		waitFor(() -> "周末去海边".equals(text(pa, R.id.name)));

		// 一段文字
		pa.findViewById(R.id.txt).performClick();
		// The text button opens PublishContentActivity titled 添加文字, the same editor that later
		// opens for the photo and the video.
		PublishContentActivity txt = startNext(pa, PublishContentActivity.class);
		assertEquals("添加文字", text(txt, R.id.titlelayout_title_tv));
		((TextView) txt.findViewById(R.id.content)).setText("海水很蓝");
		confirm(txt, pa);
		// Once the text item is handed back, the album holds one row.
		waitFor(() -> rows(pa).getCount() == 1);

		// 一张照片, 从相册选
		pa.findViewById(R.id.photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_album).performClick();
		// Choosing the album option asks for ACTION_PICK for a result; the test answers it with a
		// file Uri to the JPEG that photo() writes.
		Intent pick = shadowOf(pa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(pa).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo()))));
		// After the pick, PublishActivity opens the editor for the photo by itself.
		PublishContentActivity img = startNext(pa, PublishContentActivity.class);
		assertEquals("添加图片", text(img, R.id.titlelayout_title_tv));
		((TextView) img.findViewById(R.id.content)).setText("堆沙堡");
		confirm(img, pa);
		waitFor(() -> rows(pa).getCount() == 2);
		// Item 0 is the photo even though it was added second, and its image is a backend path
		// under /upload/, so the upload happened before the row appeared.
		PhotoAlbum photo = (PhotoAlbum) rows(pa).getItem(0);
		assertEquals("堆沙堡", photo.text);
		assertTrue(photo.image.startsWith("/upload/"));

		// 发布: 不是管理员, 发到加入的群
		pa.findViewById(R.id.titlelayout_func_btn).performClick();
		// The confirm dialog appears first; for this non-manager its right button publishes at
		// once, with no target screen.
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals("亲，确认发布相册吗？", ((TextView) sure.findViewById(R.id.dialog_title_tv)).getText().toString());
		sure.findViewById(R.id.dialog_right_btn).performClick();
		waitFor(pa::isFinishing);
		// Publishing finishes PublishActivity with a toast and opens MyPublishActivity.
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// 我的相册: 已发布
		MyPublishActivity mine = startNext(pa, MyPublishActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.listview);
		// The row is found by title once the list loads; a published album shows function_bar1 and
		// hides function_bar.
		waitFor(() -> row(list, "周末去海边") != null);
		View row = row(list, "周末去海边");
		assertEquals(View.VISIBLE, row.findViewById(R.id.function_bar1).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.function_bar).getVisibility());

		// 家人(小明妈妈)的空间里有它, 打开看到两条内容
		seed("13700000001");
		// As the family member, the album is found in the Space tab by title, with the publisher's
		// nickname on it.
		Space space = titled("周末去海边");
		assertNotNull(space);
		assertEquals("演示用户", space.userId.nickName);
		// Opened with the space extra and no isEdit, the page hides the action_lll bar and lists
		// the two items in the order seen while editing.
		PublishActivity seen = start(PublishActivity.class, new Intent().putExtra("space", space));
		waitFor(() -> rows(seen).getCount() == 2);
		assertEquals("海水很蓝", ((PhotoAlbum) rows(seen).getItem(1)).text);
		assertEquals(View.GONE, seen.findViewById(R.id.action_lll).getVisibility());

		// 点照片: 大图预览, 点赞
		rows(seen).getView(0, null, null).findViewById(R.id.image).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		// The looper is idled so that work posted while the preview opens runs before its title is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("堆沙堡", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		TextView zan = (TextView) preview.findViewById(R.id.zan_num);
		assertEquals("0", zan.getText().toString());
		// A like raises the count from 0 to 1 in the dialog and also on the item held by the
		// album's adapter.
		zan.performClick();
		waitFor(() -> "1".equals(zan.getText().toString()));
		assertEquals(1, ((PhotoAlbum) rows(seen).getItem(0)).bestCount);
	}

	@Test
	public void managerPublishesToTheInstitutionsFollowers() throws Exception {
		// This seeded account is the manager case, so publishing goes through the target screen.
		seed("13800000000");
		PublishActivity pa = start(PublishActivity.class, new Intent().putExtra("isEdit", true));
		pa.findViewById(R.id.edit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.dialog_edit_et)).setText("游泳馆开放日");
		edit.findViewById(R.id.dialog_edit_confirm).performClick();
		waitFor(() -> "游泳馆开放日".equals(text(pa, R.id.name)));
		pa.findViewById(R.id.txt).performClick();
		PublishContentActivity txt = startNext(pa, PublishContentActivity.class);
		((TextView) txt.findViewById(R.id.content)).setText("欢迎家长参观");
		confirm(txt, pa);
		waitFor(() -> rows(pa).getCount() == 1);

		// 管理员: 选择发布对象, 勾选机构粉丝里的小海豚游泳馆
		pa.findViewById(R.id.titlelayout_func_btn).performClick();
		// For the manager, confirming the publish dialog opens PublishTargetActivity instead of
		// finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		PublishTargetActivity targets = startNext(pa, PublishTargetActivity.class);
		ExpandableListView list = (ExpandableListView) targets.findViewById(R.id.listview);
		// The two group names are read at once, but the children of group 0 are waited for because
		// they arrive later.
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		assertEquals("机构粉丝", ((SimpleBean) groups.getGroup(0)).name);
		assertEquals("活动粉丝", ((SimpleBean) groups.getGroup(1)).name);
		waitFor(() -> groups.getChildrenCount(0) == 1);
		// Tapping the institution row checks its box, the choice the func button then publishes.
		View inst = groups.getChildView(0, 0, true, null, list);
		assertEquals("小海豚游泳馆", text(inst, R.id.name));
		inst.performClick();
		assertTrue(((CheckBox) inst.findViewById(R.id.checkbox)).isChecked());
		targets.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(targets::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		// Handing the target screen's result back finishes PublishActivity, which then opens
		// MyPublishActivity; returnResult does not use the 20.
		returnResult(targets, pa, 20);
		assertTrue(pa.isFinishing());
		startNext(pa, MyPublishActivity.class);

		// 关注机构的小明妈妈看得到, 没关注的张三看不到
		seed("13700000001");
		// The follower finds the album and the non-follower does not, judged only on the first
		// page that titled reads.
		assertNotNull(titled("游泳馆开放日"));
		seed("13700000002");
		assertNull(titled("游泳馆开放日"));
	}

	@Test
	public void familyMemberLikesAndCommentsAnItemAndTheOwnerSeesBoth() throws Exception {
		// 演示用户打开小明妈妈的相册(种子: alb-1), 点开"学会了漂浮"
		seed("13900000000");
		// published fails the test if alb-1 is not on the Space tab's first page; its Space bean
		// becomes the space extra.
		PublishActivity album = start(PublishActivity.class, new Intent().putExtra("space", published("alb-1")));
		waitFor(() -> rows(album).getCount() == 2);
		// position finds the item by its text, so the test does not rely on the order of the two
		// items.
		int at = position(album, "学会了漂浮");
		rows(album).getView(at, null, null).performClick();
		SpaceDetailDetailActivity item = startNext(album, SpaceDetailDetailActivity.class);
		assertEquals("小明的游泳课", text(item, R.id.titlelayout_title_tv));
		// The detail shows the like count with the 人赞 suffix; a like raises it to 1 and shows a
		// toast.
		assertEquals("0人赞", text(item, R.id.zan_num));

		item.findViewById(R.id.zan).performClick();
		waitFor(() -> "1人赞".equals(text(item, R.id.zan_num)));
		assertEquals("您已经成功点赞", ShadowToast.getTextOfLatestToast());

		item.findViewById(R.id.comment).performClick();
		// The comment is sent from CommentActivity's func button; after its result is handed back,
		// the count reads 1人评论 at once, while the list is waited for.
		CommentActivity comment = startNext(item, CommentActivity.class);
		((TextView) comment.findViewById(R.id.content)).setText("真棒！");
		comment.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(comment::isFinishing);
		returnResult(comment, item, 30);
		assertEquals("1人评论", text(item, R.id.comment_num));
		ListView comments = (ListView) item.findViewById(R.id.listview);
		waitFor(() -> rows(comments).getCount() == 1);

		// 主人: 时间线上1赞1评论, 详情里是演示用户的评论
		seed("13700000001");
		// As the owner, the timeline row for the same item shows the bare numbers 1 and 1 for
		// likes and comments.
		PublishActivity own = start(PublishActivity.class, new Intent().putExtra("space", published("alb-1")));
		waitFor(() -> rows(own).getCount() == 2);
		View row = rows(own).getView(position(own, "学会了漂浮"), null, null);
		assertEquals("1", text(row, R.id.zan_num));
		assertEquals("1", text(row, R.id.comment_num));
		row.performClick();
		SpaceDetailDetailActivity detail = startNext(own, SpaceDetailDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.listview);
		// The owner's detail lists the single comment with the commenter's nickname and text, and
		// the like count stays 1.
		waitFor(() -> rows(list).getCount() == 1);
		View c = rows(list).getView(0, null, list);
		assertEquals("演示用户", text(c, R.id.username));
		assertEquals("真棒！", text(c, R.id.content));
		assertEquals("1人赞", text(detail, R.id.zan_num));
	}

	@Test
	public void deletingAnItemRemovesItFromTheAlbum() throws Exception {
		// 演示用户的草稿(种子: alb-2)从我的相册点"编辑"
		seed("13900000000");
		// Thanks to this file's start, a bare Intent is enough to open the logged-in user's album
		// list.
		MyPublishActivity mine = start(MyPublishActivity.class, new Intent());
		ListView list = (ListView) mine.findViewById(R.id.listview);
		waitFor(() -> row(list, "周末草稿") != null);
		row(list, "周末草稿").findViewById(R.id.edit).performClick();
		// The draft's edit button opens PublishActivity for it; its space extra is reused below to
		// reopen the same album.
		PublishActivity pa = startNext(mine, PublishActivity.class);
		waitFor(() -> rows(pa).getCount() == 1);

		// Deleting an item asks for confirmation; after the right button the adapter empties and a
		// toast follows.
		rows(pa).getView(0, null, null).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		waitFor(() -> rows(pa).getCount() == 0);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

		// A fresh PublishActivity on the same space shows that the deletion was stored, not only
		// dropped from the first page's adapter.
		PublishActivity again = start(PublishActivity.class, new Intent().putExtra("space", pa.getIntent().getSerializableExtra("space")));
		ListView rest = (ListView) again.findViewById(R.id.listview);
		// Position 0 of the full adapter, before header stripping, holds the empty_content view
		// that becomes visible when nothing is left.
		View empty = rest.getAdapter().getView(0, null, rest).findViewById(R.id.empty_content);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(0, rows(again).getCount());
	}

	@Test
	public void videoPickedFromThePhoneIsUploadedAndPlaysFromTheAlbum() throws Exception {
		// A small file named swim.mp4 is written to the public DCIM folder so that the local video
		// grid lists exactly one entry.
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dcim, "swim.mp4"));
		out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		out.close();
		seed("13900000000");
		PublishActivity pa = start(PublishActivity.class, new Intent().putExtra("isEdit", true));

		pa.findViewById(R.id.video).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_video_local).performClick();
		// The local option starts ImageGridActivity for a result; the test builds it from that
		// very request intent.
		Intent asked = shadowOf(pa).getNextStartedActivityForResult().intent;
		ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, asked).setup().get();
		GridView videos = (GridView) grid.findViewById(R.id.gridview);
		assertEquals(1, videos.getAdapter().getCount());
		// An item click at position 0 with a null view picks the only video; the grid finishes and
		// returns its path.
		videos.performItemClick(null, 0, 0);
		assertTrue(grid.isFinishing());
		assertTrue(shadowOf(grid).getResultIntent().getStringExtra("path").endsWith("/swim.mp4"));
		// The grid's result goes back with the original request intent, so PublishActivity
		// receives it as the answer to that request.
		shadowOf(pa).receiveResult(asked, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());

		PublishContentActivity editor = startNext(pa, PublishContentActivity.class);
		assertEquals("添加视频", text(editor, R.id.titlelayout_title_tv));
		confirm(editor, pa);
		waitFor(() -> rows(pa).getCount() == 1);
		PhotoAlbum video = (PhotoAlbum) rows(pa).getItem(0);
		// The uploaded item keeps the server path of the video in video.oldVideo, ending in .mp4.
		assertTrue(video.video.oldVideo.endsWith(".mp4"));

		View row = rows(pa).getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_play).getVisibility());
		row.findViewById(R.id.image).performClick();
		VideoPlayActivity1 player = startNext(pa, VideoPlayActivity1.class);
		// The player URL is CommonData.SERVER, then /api, then that path: an oldVideo of
		// /upload/a.mp4 would give SERVER + /api/upload/a.mp4.
		assertEquals(CommonData.SERVER + "/api" + video.video.oldVideo, player.getIntent().getStringExtra("url"));
		assertEquals(View.VISIBLE, player.findViewById(R.id.video_player_item_1).getVisibility());
	}

	@Test
	public void videoGivenByUrlIsSavedAndPlaysFromTheAlbum() throws Exception {
		seed("13900000000");
		PublishActivity pa = start(PublishActivity.class, new Intent().putExtra("isEdit", true));
		pa.findViewById(R.id.video).performClick();
		// The URL option opens an edit dialog; the text confirmed there becomes the item's
		// videoUrl unchanged.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_video_url).performClick();
		Dialog url = ShadowDialog.getLatestDialog();
		((TextView) url.findViewById(R.id.dialog_edit_et)).setText("https://video.example/sea.mp4");
		url.findViewById(R.id.dialog_edit_confirm).performClick();

		PublishContentActivity editor = startNext(pa, PublishContentActivity.class);
		((TextView) editor.findViewById(R.id.content)).setText("浪花");
		confirm(editor, pa);
		waitFor(() -> rows(pa).getCount() == 1);
		assertEquals("https://video.example/sea.mp4", ((PhotoAlbum) rows(pa).getItem(0)).videoUrl);

		rows(pa).getView(0, null, null).findViewById(R.id.image).performClick();
		VideoPlayActivity1 player = startNext(pa, VideoPlayActivity1.class);
		// A video given by URL plays from that URL as given, without the server prefix used for
		// uploaded videos.
		assertEquals("https://video.example/sea.mp4", player.getIntent().getStringExtra("url"));
	}

	@Test
	public void anAlbumWithoutTitleIsNotPublished() throws Exception {
		seed("13900000000");
		PublishActivity pa = start(PublishActivity.class, new Intent().putExtra("isEdit", true));
		// The latest dialog is noted before the click; finding the same one afterwards shows that
		// no confirm dialog opened while the theme was empty.
		Dialog before = ShadowDialog.getLatestDialog();
		pa.findViewById(R.id.titlelayout_func_btn).performClick();
		assertEquals("请输入主题", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void deletingAnAlbumThenLoadingMoreListsEveryAlbumLeft() throws Exception {
		// Twelve albums are saved directly for a new user, more than the 10 the first page shows,
		// so loading more has something to fetch.
		TestSupport.newUser("相册多");
		for (int i = 1; i <= 12; i++) {
			post("/api/photoalbum/front/save", "title", "第" + i + "本");
		}
		MyPublishActivity mine = start(MyPublishActivity.class, new Intent());
		ListView list = (ListView) mine.findViewById(R.id.listview);
		// The first page holds 10 of the 12.
		waitFor(() -> rows(list).getCount() == 10);
		String gone = text(rows(list).getView(0, null, list), R.id.name);
		rows(list).getView(0, null, list).findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		// Both the toast and the count are waited for: 11 albums remain, and the first page still
		// shows 10.
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && rows(list).getCount() == 10);

		// 滑到底部, 加载更多: 剩下的11本都在, 删掉的不在
		list.setSelection(list.getCount() - 1);
		// Selecting the last row and putting the list on screen with TestSupport.onScreen leads to
		// a second page, which adds the one remaining album for 11 in all.
		TestSupport.onScreen(list);
		waitFor(() -> rows(list).getCount() == 11);
		// Each of the 12 titles must be found exactly when it is not the deleted one; with 11
		// rows, this means no album is shown twice or skipped after the shift in paging.
		for (int i = 1; i <= 12; i++) {
			String title = "第" + i + "本";
			assertEquals(title, !title.equals(gone), row(list, title) != null);
		}
	}

	@Test
	public void contentEditorSavesNothingThatIsMissingItsContent() throws Exception {
		TestSupport.newUser("没内容");
		// 还没有相册, 文字为空: 不新建相册, 提示并关掉加载框
		PublishContentActivity1 txt = start(PublishContentActivity1.class, new Intent().putExtra("type", 1));
		// With no space extra there is no album yet; confirming empty text gives a toast, and the
		// backend must still list no albums.
		txt.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(() -> "请输入内容".equals(ShadowToast.getTextOfLatestToast()));
		// The looper is idled so that the loading dialog's dismissal runs before the dialog is
		// checked as not showing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, HttpTool.getReponseBeanList(post("/api/photoalbum/front/selectmine", "pageSize", 10, "pageNo", 1), Space.class).size());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		// 编辑视频: 删掉视频再确定, 不提交删掉的视频
		Space space = HttpTool.getReponseBean(post("/api/photoalbum/front/save", "title", "视频"), Space.class);
		// An album holding one video item is made directly, and the editor opens on it with edit,
		// space, imageTextId, path and oldVideo all set.
		PhotoAlbum item = HttpTool.getReponseBean(post("/api/imagetext/front/save", "photoAlbumId", space._id, "oldVideo", "/upload/a.mp4"), PhotoAlbum.class);
		PublishContentActivity1 video = start(PublishContentActivity1.class, new Intent().putExtra("type", 3).putExtra("edit", true).putExtra("space", space)
				.putExtra("imageTextId", item._id).putExtra("path", "/upload/a.mp4").putExtra("oldVideo", "/upload/a.mp4"));
		// Deleting the video and then confirming is refused with a toast and keeps the editor
		// open, so the removed video is not sent.
		video.findViewById(R.id.delete).performClick();
		video.findViewById(R.id.titlelayout_func_btn).performClick();
		assertEquals("请添加视频", ShadowToast.getTextOfLatestToast());
		assertFalse(video.isFinishing());
	}

	// ---- helpers ------------------------------------------------------------------

	/** The album with this title in the Space tab, or null. */
	private static Space titled(String title) throws Exception {
		// Only the first page of 10 albums is searched, so an album further down reads as null.
		for (Space s : HttpTool.getReponseBeanList(post("/api/photoalbum/front/select", "pageSize", 10, "pageNo", 1), Space.class)) {
			if (title.equals(s.title)) {
				return s;
			}
		}
		return null;
	}

	/** The album as the Space tab lists it. */
	private static Space published(String id) throws Exception {
		// The same first-page read as titled, but matched by _id, and it fails the test when the
		// album is absent.
		for (Space s : HttpTool.getReponseBeanList(post("/api/photoalbum/front/select", "pageSize", 10, "pageNo", 1), Space.class)) {
			if (id.equals(s._id)) {
				return s;
			}
		}
		throw new AssertionError("not in the Space tab: " + id);
	}

	private static String photo() throws Exception {
		// A 40 by 30 blue JPEG in the app's cache directory is the gallery pick; its path becomes
		// the file Uri returned for ACTION_PICK.
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	/** Waits for the location, confirms the editor and hands its item to the album page. */
	private static void confirm(PublishContentActivity editor, PublishActivity pa) throws Exception {
		// The address view filling in is the sign that the location has arrived; the editor is
		// confirmed only after that.
		waitFor(() -> !text(editor, R.id.address).isEmpty());
		editor.findViewById(R.id.titlelayout_func_btn).performClick();
		// The editor finishes right on the click, so no wait is needed before its result is read.
		assertTrue(editor.isFinishing());
		// returnResult does not use the request code; the result reaches PublishActivity through
		// the intent naming the editor's class.
		returnResult(editor, pa, 10);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setClass lets callers pass an Intent with extras only; because it is called on the
		// intent, a null intent throws here, unlike Me.start.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	private static <T extends Activity> T startNext(Activity from, Class<T> cls) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// assertEquals fails when a different activity was started; otherwise the expected one is
		// built from that same intent.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void returnResult(Activity finished, Activity to, int requestCode) {
		shadowOf(to).receiveResult(new Intent(to, finished.getClass()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The list's own adapter, without header and footer. */
	private static Adapter rows(ListView list) {
		// This works only on lists that have a header or footer, since ListView wraps its adapter
		// in HeaderViewListAdapter only then.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static Adapter rows(Activity a) {
		return rows((ListView) a.findViewById(R.id.listview));
	}

	private static int position(PublishActivity a, String text) {
		// Positions are indexes in the wrapped adapter, matching the getView calls made on
		// rows(a).
		for (int i = 0; i < rows(a).getCount(); i++) {
			if (text.equals(((PhotoAlbum) rows(a).getItem(i)).text)) {
				return i;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** The row whose title is this, or null. */
	private static View row(ListView list, String title) {
		// Each row is built with getView and its name compared, so only rows the adapter already
		// holds are searched, not ones still to load.
		for (int i = 0; i < rows(list).getCount(); i++) {
			View v = rows(list).getView(i, null, list);
			if (title.equals(text(v, R.id.name))) {
				return v;
			}
		}
		return null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
