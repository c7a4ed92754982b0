/*
 * Shows a chat group's detail screen with its name, a grid of members and the owner's actions.
 * onCreate reads the group id, asks GroupInfoPresenter for the group's details, and separately
 * fetches the member list from the IM SDK. The detail callback sets the shared isGroupOwner flag,
 * which decides whether renaming, dissolving and the extra grid tiles are offered. The member
 * callback rebuilds the shared list, hands it to ConvertUtil, and attaches the adapter to the grid
 * only when that call completes. Add and delete tiles start picker activities whose results return
 * through onActivityResult, which invites members or reloads the list.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.qcloud.presentation.presenter.GroupInfoPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.GroupInfoView;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.EditDialog;

import org.json.JSONException;
import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

/**
 * Implements OnClickListener so the title back button, the group name and the delete view all
 * route through onClick.
 */
public class GroupDetailsActivity1 extends BaseActivity implements OnClickListener {

	private static final String TAG = "GroupDetailsActivity";
	/**
	 * Request codes matched in onActivityResult; the member grid starts its pickers with the
	 * add-user and delete-user codes.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_EXIT_DELETE = 2;
	private static final int REQUEST_CODE_DELETE_USER = 4;

	private String groupId;

    /**
     * Set from the first entry passed to showGroupInfo and null until that callback runs;
     * addMembersToGroup reads its group name.
     */
    private TIMGroupDetailInfo info;

	private GridView gridView;
	private MyAdapter adapter;


    /**
     * True only when the group owner id equals the current user's id and the group introduction is
     * not JSON with type "family". The adapter reads it to decide whether the add and delete tiles
     * appear.
     */
    private boolean isGroupOwner; /*群主*/
    private boolean isInGroup; /*是否已经加入该组*/
	private boolean isgoods_group;//是否是商品群
	private GroupInfoPresenter groupInfoPresenter;

	String st = "";

	/**
	 * Members shown in the grid. Each fetch replaces it with a new list rather than changing it in
	 * place, and the adapter uses positions just past its end for the add and delete tiles.
	 */
	private List<EaseUser> list = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_details);
		// Every SDK call and every server request on this screen is keyed by this extra.
		groupId = getIntent().getStringExtra("groupId");

        isInGroup = GroupInfo.getInstance().isInGroup(groupId);

		// For goods groups the delete view is hidden and the group name loses its drawable, and
		// onClick ignores taps on the name.
		isgoods_group = getIntent().getBooleanExtra("isgoods_group", false);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("详细资料");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.group_name).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		if(isgoods_group){
			findViewById(R.id.delete).setVisibility(View.GONE);
			((TextView)findViewById(R.id.group_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new MyAdapter();

		// 保证每个item项能完整显示
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
			public void onGlobalLayout() {
				final int width = gridView.getWidth();
				final int numCount = gridView.getNumColumns();
				final int columnSpace = gridView.getHorizontalSpacing();
				// Splits the width left after the gaps between columns, with integer division; for
				// example width 1000, 4 columns and spacing 20 gives (1000 - 3*20) / 4 = 235
				// pixels per square tile.
				final int itemSize = (width - (numCount - 1) * columnSpace) / numCount;
				adapter.setItemSize(itemSize);

                // removeOnGlobalLayoutListener exists from API 16, and older platforms only offer
                // the removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gridView.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
                } else {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
                }
			}
		});

		// 获取群组详情
		groupInfoPresenter = new GroupInfoPresenter(new GroupInfoView() {
			@Override
			public void showGroupInfo(List<TIMGroupDetailInfo> groupInfos) {
                /*这里获取的groupInfos只有一项*/
				info = groupInfos.get(0);

                /*字段groupowner是群主的用户id*/
                isGroupOwner = info.getGroupOwner().equals(UserInfo.getInstance().getId());

                ((TextView) findViewById(R.id.group_name)).setText(info.getGroupName());
                String description = info.getGroupIntroduction();
				// An introduction parsed as JSON with type "family" takes away owner rights even
				// from the real owner. A non-JSON introduction throws, is only logged, and leaves
				// the flag as computed above.
				if(!TextUtils.isEmpty(description)){
					try {
						JSONObject json = new JSONObject(description);
						String type = json.optString("type");
						if("family".equals(type)){
							isGroupOwner = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Non-owners get a disabled name view with its drawable cleared; owners see the
				// delete view.
				if(isGroupOwner){
					//群主
					findViewById(R.id.delete).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.group_name).setEnabled(false);
					((TextView)findViewById(R.id.group_name)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				// getCount depends on isGroupOwner, so the grid is told to recount once the flag
				// is known.
				adapter.notifyDataSetChanged(); // 群主才有加减成员
			}
		}, Collections.singletonList(groupId), isInGroup);
		// The member fetch below runs in parallel with this request, so either callback may finish
		// first.
		groupInfoPresenter.getGroupDetailInfo();

		//群成员
		TIMGroupManagerExt.getInstance()
				.getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
					@Override
					public void onError(int code, String desc) {
						Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
						// Each EaseUser is built from the member's user id only. The grid gets its
						// adapter only after ConvertUtil reports completion, so a failure there
						// leaves the grid empty.
						list = new ArrayList<EaseUser>();
						for(TIMGroupMemberInfo info:timGroupMemberInfos){
							EaseUser user = new EaseUser(info.getUser());
							list.add(user);
						}
						
						ConvertUtil.convertFromServer(context, list, new HttpListener() {
							
							@Override
							public void onComplete(JSONObject json) throws Exception {
								dismissProgress();
								refreshMembersAdapter();
								
							}
							@Override
							public void onFail(String error, String result) throws Exception {
								super.onFail(error, result);
								dismissProgress();
								if(context!=null){
									// An empty error string shows a generic network message;
									// otherwise the server's result text is shown.
									if("".equals(error)){
										Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled, so a cancelled picker changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
                case REQUEST_CODE_ADD_USER:// 添加群成员
                    // The add-member picker must return the chosen ids in the "newmembers" string
                    // array; the loop in addMembersToGroup iterates it directly.
                    addMembersToGroup(data.getStringArrayExtra("newmembers"));
                    break;
                case REQUEST_CODE_EXIT: // 退出群
                    showProgress();
                    exitGrop();
                    break;
                case REQUEST_CODE_EXIT_DELETE: // 解散群
                    deleteGrop();
                    break;
                case REQUEST_CODE_DELETE_USER:
                    // After members are removed in the delete picker, the list is fetched again to
                    // redraw the grid.
                    updateGroup();
                    break;
                default:
                    break;
			}
		}
	}

	/**
	 * setAdapter is posted to the UI thread so this can be called from SDK and HTTP callbacks; the
	 * first call attaches the adapter and later calls rebind it to the current list.
	 */
	private void refreshMembersAdapter() {
		runOnUiThread(new Runnable() {
			public void run() {
				gridView.setAdapter(adapter);
			}
		});
	}

	public void exitGroup(View view) {
		showProgress();
		exitGrop();
	}

	public void exitDeleteGroup() {
		deleteGrop();
	}

	// 退出群组
	private void exitGrop() {
		// After a successful quit this screen closes with RESULT_OK and any open ChatActivity
		// instance is finished as well.
		TIMGroupManager.getInstance().quitGroup(groupId, new TIMCallBack() {
			@Override
			public void onSuccess() {
				dismissProgress();
				setResult(Activity.RESULT_OK);
				finish();
				if (ChatActivity.activityInstance != null) {
					ChatActivity.activityInstance.finish();
				}
			}

			@Override
			public void onError(int code, String desc) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.Exit_the_group_chat_failure) + " " + desc, Toast.LENGTH_LONG).show();
			}
		});
	}

	// 群主解散群
	private void deleteGrop() {
		// On success the ChatActivity is removed through ActivityManager and this screen closes
		// with RESULT_OK; errors only show a toast.
		GroupManagerPresenter.dismissGroup(groupId, new TIMCallBack() {

			@Override
			public void onSuccess() {
				ActivityManager.getInstance().remove(com.tencent.qcloud.timchat.ui.ChatActivity.class);
				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onError(int code, String desc) {
				Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 增加群成员
	private void addMembersToGroup(String [] newmembers) {
		String str  = getString(R.string.invite_join_group) + info.getGroupName();

		// Copies the array into the List that inviteGroupMember expects.
		List<String> list = new ArrayList<String>();
		for(String member : newmembers) {
			list.add(member);
		}
		TIMGroupManagerExt.getInstance().inviteGroupMember(groupId, list, new TIMValueCallBack() {
			@Override
			public void onError(int code, String desc) {
				Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(Object result) {
				Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
				// updateGroup reloads members and rebinds the adapter itself; the direct refresh
				// here rebinds at once with the list as it was.
				updateGroup();
				refreshMembersAdapter();
			}
		});
	}

	/**
	 * 修改群组名称
	 * @param name
	 */
	private void updateGroupName(String name){
		// Sends the new name to the app server after the IM SDK has accepted it; success is
		// ignored and failure falls back to HttpListener's default handling.
		Map<String, Object> params = new HashMap<>();
		params.put("groupId", groupId);
		params.put("groupName", name);
		HttpTool.doPost(context,CommonData.SERVER + "/api/signin/app/updategroup",params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject json) throws Exception {

			}

			@Override
			public void onFail(String error, String result) throws Exception {
				super.onFail(error, result);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			finish();
			break;
		case R.id.group_name:
			if(!isgoods_group){
				// Non-owners are told to contact an administrator instead of getting the edit
				// dialog.
				if(!isGroupOwner){
					Toast.makeText(context, "请联系管理员更改群名称",Toast.LENGTH_SHORT).show();
					break;
				}
				new EditDialog(context,"修改群名称", new EditDialog.OnClickListener(){
					public void onClick(final String returnData) {
						// Empty input is ignored, so the group name can't be cleared from here.
						if(!TextUtils.isEmpty(returnData)) {
							final TIMGroupManagerExt.ModifyGroupInfoParam param = new TIMGroupManagerExt.ModifyGroupInfoParam(groupId);
							param.setGroupName(returnData);
							TIMGroupManagerExt.getInstance().modifyGroupInfo(param, new TIMCallBack() {
								@Override
								public void onError(int code, String desc) {
									Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onSuccess() {
									// The server copy is updated only after the SDK rename
									// succeeds, and the name view is updated because info still
									// holds the old name.
									updateGroupName(returnData);
									((TextView) context.findViewById(R.id.group_name)).setText(returnData);
									setResult(RESULT_OK);
									Toast.makeText(getApplicationContext(), R.string.Modify_the_group_description_successful, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}){
					@Override
					public void initViews() {
						super.initViews();
						EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
						editText.setHint("请输入群名称");
						String name = ((TextView) context.findViewById(R.id.group_name)).getText().toString(); // 改名后info仍是旧名
						editText.setText(name);
						editText.setSelection(name.length());
						InputFilter[] fs = {new InputFilter.LengthFilter(10)}; // 限制群名称 10 个字
						editText.setFilters(fs);
					}
				}.show();

			}
			break;
		
		case R.id.delete:
			
			// Confirming calls exitDeleteGroup, which dissolves the group without showing
			// progress.
			final CommonDialog dialog = new CommonDialog(context,R.drawable.icon_wh_dialog,"亲，您确认要解散群吗？",null,"取消","确认",null,new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//解散群
					exitDeleteGroup();
				}
			});
			dialog.show();
			
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reloads members the same way onCreate does, but through ConvertUtil.convert; SDK errors are
	 * silently ignored, leaving the grid unchanged.
	 */
	protected void updateGroup() {
		TIMGroupManagerExt.getInstance()
		.getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
			@Override
			public void onError(int code, String desc) {
			}
	
			@Override
			public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfos) {
				list = new ArrayList<EaseUser>();
				for(TIMGroupMemberInfo info:timGroupMemberInfos){
					EaseUser user = new EaseUser(info.getUser());
					list.add(user);
				}
				ConvertUtil.convert(context, list, new HttpListener() {
					
					@Override
					public void onComplete(JSONObject json) throws Exception {
						dismissProgress();
						refreshMembersAdapter();
						
					}
					@Override
					public void onFail(String error, String result) throws Exception {
						super.onFail(error, result);
						dismissProgress();
						if(context!=null){
							if("".equals(error)){
								Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * 群组成员gridview适配器
	 */
	public class MyAdapter extends BaseAdapter {
		/**
		 * Side length of each square avatar; 0 until the layout listener supplies a real value.
		 */
		private int columnWidth;

		@Override
		public int getCount() {
            // Owners get the members plus two tiles (add and delete), or one tile (add only) in a
            // goods group; others get the members alone. For example, 5 members and an owner of an
            // ordinary group gives 7, with add at position 5 and delete at 6.
            int count = 0;
            if (isGroupOwner) {
                count = isgoods_group?1:2;//商品群
                if(list != null){
                    count += list.size();
                }
            } else {
                count = list == null ? 0 : list.size();
            }
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Items are not looked up through the adapter, so no item object or stable id is
			// provided.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void setItemSize(int columnWidth) {
			// Zero widths and repeated values are skipped so the grid is only redrawn when the
			// tile size really changes.
			if (columnWidth != 0 && this.columnWidth != columnWidth) {
				this.columnWidth = columnWidth;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Views are recycled, so every branch below resets the avatar, the name and the click
			// listener.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.groupdetail_item,null);
			}
			System.out.println("position="+position);

            // 显示群组成员 或 进行界面跳转
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(columnWidth, columnWidth);
            convertView.findViewById(R.id.user_headimg).setLayoutParams(params);

			// Positions past the members are only reached when getCount counted the owner's tiles:
			// list.size() is the add tile and list.size()+1 is the delete tile.
			if(position == list.size()){
				convertView.findViewById(R.id.user_headimg).setTag("group_add");
				convertView.findViewById(R.id.user_headimg).setTag(R.drawable.group_add);
				(
						(ImageView)convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.group_add);
				((TextView)convertView.findViewById(R.id.name)).setText("添加");
			}else if(position == list.size()+1){
				convertView.findViewById(R.id.user_headimg).setTag("group_delete");
				convertView.findViewById(R.id.user_headimg).setTag(R.drawable.group_delete);
				(
						(ImageView)convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.group_delete);
				((TextView)convertView.findViewById(R.id.name)).setText("删除");
			}else{
				EaseUser user = list.get(position);
				// Avatar and nickname come from the local contact store by username; a member not
				// found there shows the default avatar and a blank name.
				UserDao userDao = new UserDao();
				EaseUser u = userDao.getContactById(user.getUsername());
				if(u!=null){
					SimpleImageLoader.display(context,
							(ImageView)convertView.findViewById(R.id.user_headimg),
							u.getAvatar(),
							R.drawable.default_headimg);
					((TextView)convertView.findViewById(R.id.name)).setText(u.getNickname());
				}else{
					(
							(ImageView)convertView.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
					((TextView)convertView.findViewById(R.id.name)).setText("");
				}
			}

			// Only the tiles react to taps; member avatars do nothing. Delete also checks
			// isgoods_group, matching getCount giving goods groups no delete tile.
			convertView.findViewById(R.id.user_headimg).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (position == list.size()) { // 添加群组成员按钮
						startActivityForResult((new Intent(context, GroupPickContactsActivity.class).putExtra("groupId", groupId)), REQUEST_CODE_ADD_USER);
					}else if ((position == list.size() + 1) && !isgoods_group) { // 删除群组成员按钮
						startActivityForResult((new Intent(context, GroupContactsDeleteActivity.class).putExtra("groupId", groupId)), REQUEST_CODE_DELETE_USER);
					}
				}
			});

			return convertView;
		}

	}


}
