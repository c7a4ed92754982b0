/*
 * Lists the photo albums returned by the selectmine endpoint, page by page, and lets the user
 * preview, edit, delete or publish each one. getData posts a page request and either replaces or
 * extends the shared list, which MyAdapter renders. The base class's refresh and load-more hooks
 * call getData. Delete and publish post to the server and then reload from page one. Every screen
 * opened with request code 1 makes onActivityResult reload page one when it returns.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.TimeUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPublishActivity extends BaseActivity implements View.OnClickListener {
	private List<Space> list;
	private MyAdapter adapter;
	private ListView listView;
	private View emptyView;
	/**
	 * Counts the pages now held in list. It is reset to 1 on refresh and raised by one after each
	 * appended page, and together with size it decides whether load-more stays enabled.
	 */
	private int index = 1;// 页号
	/**
	 * Sent as pageSize and used in the load-more check, so both must use the same value.
	 */
	private int size = 10;// 每页数量
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_list);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的相册");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title_add, 0, 0, 0);
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		setRefreshView(listView);
		// The empty notice is a list header rather than a separate view, so it scrolls with the
		// list and is only toggled through emptyView's visibility.
		View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
		emptyView = headerView.findViewById(R.id.empty_content);
		((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
		headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
		headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
		((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
		listView.addHeaderView(headerView);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// The first load is a refresh, so page 1 fills list and sets the empty notice.
		getData(true);
	}
	
	@Override
	protected void onRefresh() {
		// 刷新
		getData(true);
	}
	
	@Override
	protected void onLoadingMore() {
		// 加载更多
		getData(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is shared by every launch that expects a result, and resultCode is not
		// checked, so returning from any of those screens by any means reloads page 1.
		if (requestCode == 1) {
			// 刷新
			showProgress();
			getData(true);
		}
	}
	
	/**
	 * A refresh asks for page 1; otherwise the next page is index + 1, so with 2 pages loaded it
	 * asks for page 3. index only changes in onComplete, so a failed load-more leaves it unchanged
	 * and the same page is asked for next time.
	 */
	private void getData(final boolean isrefresh) {
		int number = index + 1;
		if (isrefresh) {
			number = 1;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageSize", size);
		params.put("pageNo", number);
		HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/selectmine", params, new HttpListener(context) {
			
			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				setRefreshing(false);
				List<Space> data = HttpTool.getReponseBeanList(jsonObject, Space.class);
				// On refresh the whole list is replaced by the first page, and the empty notice
				// follows the new contents.
				if (isrefresh) {
					index = 1;
					list = data;
					if (list == null || list.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					// The appended page is counted before the size check below, so the check sees
					// the new page total.
					index++;
					// 分页数据
					list.addAll(data);
				}
				// More pages are assumed only when every loaded page was full. For example, 2
				// pages of 10 give 20 items and keep load-more on, while a last page of 7 gives 17
				// and turns it off.
				if (list != null && list.size() == index * size) {
					setLoadMoreEnbled(true);
				} else {
					setLoadMoreEnbled(false);
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFail(String code, String message) throws Exception {
				// Stops the refresh indicator before the base listener handles the error.
				setRefreshing(false);
				super.onFail(code, message);
			}
		});
	}
	
	private void delete(final Space space) {
		showProgress();
		HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/delete/" + space._id, null, new HttpListener(context) {
			
			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				// Removes the same Space object that was bound to the row, so the row disappears
				// and the empty notice can show before the reload finishes.
				list.remove(space);
				adapter.notifyDataSetChanged();
				if (list == null || list.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				// 服务器上后面的相册前移了一位, 从第一页重新加载, 页号才对得上
				getData(true);
			}
			
			@Override
			public void onFail(String code, String message) throws Exception {
				setRefreshing(false);
				super.onFail(code, message);
			}
		});
	}
	
	private void publish(final Space space) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("photoAlbumId", space._id);
		// The group ids come from the chat SDK's group manager and are sent as one JSON array
		// string in groupId, so the album is published to every group listed there.
		List<EMGroup> grouplist = EMClient.getInstance().groupManager().getAllGroups();
		JSONArray array = new JSONArray();
		for (EMGroup group : grouplist) {
			array.put(group.getGroupId());
		}
		params.put("groupId", array.toString());
		showProgress();
		HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/public", params, new HttpListener(context) {
			
			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
				// Shows the progress indicator again for the reload of page 1, which brings back
				// the album with its new status.
				showProgress();
				getData(true);
			}
			
			@Override
			public void onFail(String code, String message) throws Exception {
				setRefreshing(false);
				super.onFail(code, message);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			context.finish();
			break;
		case R.id.titlelayout_func_btn:
			// The add button reopens the first draft (status 0) found in list, if there is one.
			// Otherwise it opens an empty editor. Either way request code 1 triggers a reload on
			// return.
			if (list != null) {
				for (Space space : list) {
					if (space.status == 0) {
						startActivityForResult(new Intent(context, PublishActivity.class).putExtra("space", space).putExtra("isEdit", true), 1);
						return;
					}
				}
			}
			startActivityForResult(new Intent(context, PublishActivity.class).putExtra("isEdit", true), 1);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * getItem returns null and getItemId returns 0, so each row reads its Space straight from list
	 * by position.
	 */
	public class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}
		
		@Override
		public Object getItem(int i) {
			return null;
		}
		
		@Override
		public long getItemId(int i) {
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// Rows are recycled, so each field below must be set on every call. This is why the
			// image is reset first and the visibility of the play icon and of both bars is set in
			// both branches.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.mypublish_list_item, null);
			}
			final Space bean = list.get(position);
			// name
			((TextView) view.findViewById(R.id.name)).setText(bean.title);
			// time
			((TextView) view.findViewById(R.id.time)).setText(TimeUtil.formatDate(bean.addDateTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm") + "　　" + bean.readCount + "浏览");
			// address
			((TextView) view.findViewById(R.id.address)).setText(bean.location);
			// real user
			if (bean.userId != null) {
				SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + bean.userId.headPic, R.drawable.default_headimg);
				((TextView) view.findViewById(R.id.username)).setText(" by " + bean.userId.nickName);
			}
			// image
			((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
			// The loader depends on headPic. For .mp4, an absolute http link keeps the
			// placeholder, while a server path shows a video frame. A gif goes through Glide, and
			// anything else goes through SimpleImageLoader. Each server path is prefixed with
			// SERVER + "/api".
			if (bean.headPic != null) {
				if (bean.headPic.endsWith(".mp4")) {
					// 视频
					if (bean.headPic.startsWith("http")) {
						// 外连
						((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
					} else {
						// 内连
						SimpleImageLoader.displayVideo(context, (ImageView) view.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.headPic);
					}
				} else if (bean.headPic.endsWith("gif")) {
					// Glide keeps its request in the view's tag, so any tag left on a recycled row
					// is cleared before Glide is called.
					view.findViewById(R.id.image).setTag(null);
					Glide.with(context).load(CommonData.SERVER + "/api" + bean.headPic).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).into((ImageView) view.findViewById(R.id.image));
				} else {
					SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.image), CommonData.SERVER + "/api" + bean.headPic, R.drawable.default_img);
				}
			}
			// video
			if (bean.isVideo == 1) {
				// 视频
				view.findViewById(R.id.video_play).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.video_play).setVisibility(View.GONE);
			}
			// 功能区
			if (bean.status == 0) {
				// 草稿
				view.findViewById(R.id.function_bar).setVisibility(View.VISIBLE);
				// A draft shows function_bar and hides the info line, while a published album
				// shows info_layout and function_bar1. The listeners below are set on the buttons
				// of both bars, since a recycled row may change state.
				view.findViewById(R.id.function_bar1).setVisibility(View.GONE);
				view.findViewById(R.id.info_layout).setVisibility(View.GONE);
			} else {
				// 已发布
				view.findViewById(R.id.info_layout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.function_bar).setVisibility(View.GONE);
				view.findViewById(R.id.function_bar1).setVisibility(View.VISIBLE);
			}
			// preview
			view.findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Preview opens the album without isEdit and without a request code, so
					// returning does not reload the list.
					startActivity(new Intent(context, PublishActivity.class).putExtra("space", bean));
				}
			});
			view.findViewById(R.id.preview1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(context, PublishActivity.class).putExtra("space", bean));
				}
			});
			// edit
			view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Edit passes isEdit and request code 1, so saved changes appear after the
					// reload in onActivityResult.
					startActivityForResult(new Intent(context, PublishActivity.class).putExtra("space", bean).putExtra("isEdit", true), 1);
				}
			});
			// delete
			view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 提示的dialog
					CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除相册吗？", null, "取消", "确认", null, new View.OnClickListener() {
						// 设置的确定按钮被单击后，向外分发单击事件
						@Override
						public void onClick(View v) {
							// The delete request is sent only after the confirm button in the
							// dialog is pressed; cancel does nothing.
							delete(bean);
						}
					});
					dialog.show();
				}
			});
			view.findViewById(R.id.delete1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 提示的dialog
					CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除相册吗？", null, "取消", "确认", null, new View.OnClickListener() {
						// 设置的确定按钮被单击后，向外分发单击事件
						@Override
						public void onClick(View v) {
							delete(bean);
						}
					});
					dialog.show();
				}
			});
			// publish
			view.findViewById(R.id.publish).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Publishing is blocked until the album has a title.
					if (TextUtils.isEmpty(bean.title)) {
						Toast.makeText(context, "请输入主题", Toast.LENGTH_SHORT).show();
					} else {
						// 提示的dialog
						CommonDialog dialog = new CommonDialog(context, R.drawable.icon_fb_dialog, "亲，确认发布相册吗？", null, "取消", "发布", null, new View.OnClickListener() {
							
							// 设置的确定按钮被单击后，向外分发单击事件
							@Override
							public void onClick(View v) {
								// management
								if (CommonData.user.isManager == 1) {
									startActivityForResult(new Intent(context, PublishTargetActivity.class).putExtra("space", bean), 1);
								} else {
									publish(bean);
								}
							}
						});
						dialog.show();
					}
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tapping anywhere else on the row also opens the album with request code 1,
					// so the list reloads on return even though isEdit is not set.
					startActivityForResult(new Intent(context, PublishActivity.class).putExtra("space", bean), 1);
				}
			});
			return view;
		}
	}
}
