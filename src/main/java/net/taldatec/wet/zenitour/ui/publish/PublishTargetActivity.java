/*
 * Lets the user pick where the space passed in the intent is published (institutions they manage,
 * activities they manage and their public chat groups), then posts the choice to the server. The
 * header list `group` and the list of row lists `child` are kept index-aligned, and each header's
 * id ("1" institution, "2" activity, "3" chat group) decides which of three id lists a tick is
 * stored in. onCreate builds the sections, the two network loads fill their row lists later, and
 * the confirm button sends the ticked ids through publish. A separate path, getGroupMembers,
 * expands the ticked chat groups into member ids on a worker thread before publishing.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMGroup;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.ProfileSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布目标
 */
public class PublishTargetActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Section headers; index i here matches index i in child, so both lists must always be
	 * appended together.
	 */
	private List<SimpleBean> group = new ArrayList<>();
	private List<List<SimpleBean>> child = new ArrayList<List<SimpleBean>>();
	/**
	 * Created only when the user is an activity manager; otherwise it stays null and no activity
	 * section exists.
	 */
	private List<SimpleBean> activityList;
	/**
	 * Created only when the user is an institution manager; otherwise it stays null and no
	 * institution section exists.
	 */
	private List<SimpleBean> institutionList;
	/**
	 * Ids of ticked rows, one list per section type; the checkbox listener keeps each free of
	 * duplicates, and publish sends them.
	 */
	private List<String> activityIdList = new ArrayList<String>();
	private List<String> groupIdList = new ArrayList<String>();
	private List<String> institutionIdList = new ArrayList<String>();
	/**
	 * Filled by getGroupMembers with the admins and members of every ticked chat group; an id can
	 * appear more than once when a user is in several groups.
	 */
	private List<String> userIdList = new ArrayList<String>();

	private ExpandableListView listView;
	private MyAdapter adapter;
	/**
	 * Read from the intent; publish needs its _id, so confirm does nothing while it is null.
	 */
	private Space space;
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_target);
		space = (Space) getIntent().getSerializableExtra("space");
		isEdit = getIntent().getBooleanExtra("isEdit", false);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("选择发布对象");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.titlelayout_func_btn)).setText("确定");
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		listView = (ExpandableListView) findViewById(R.id.listview);
		adapter = new MyAdapter();
		// Sections are added in a fixed order (institutions, activities, chat groups), so
		// positions shift with the user's flags. For example, a user with neither flag sees only
		// the chat section, at position 0, which is why rows look their section up by id rather
		// than by position.
		if (CommonData.user.institutionManager == 1) {
			// 机构
			group.add(new SimpleBean("1", "机构粉丝"));
			institutionList = new ArrayList<SimpleBean>();
			child.add(institutionList);
			showProgress();
			getInstitutions();
		}
		if (CommonData.user.isManager == 1) {
			// 活动
			group.add(new SimpleBean("2", "活动粉丝"));
			activityList = new ArrayList<SimpleBean>();
			child.add(activityList);
			showProgress();
			getActivitys();
		}
		// 群组
		group.add(new SimpleBean("3", "我的群聊"));
		List<SimpleBean> list = new ArrayList<SimpleBean>();
		// Chat groups come from the local group cache synchronously, so this section is complete
		// before the adapter is attached.
		List<ProfileSummary> grouplist = GroupInfo.getInstance().getGroupListByType("Public");
		for (ProfileSummary group : grouplist) {
			list.add(new SimpleBean(group.getIdentify(), group.getName()));
		}
		child.add(list);
		listView.setAdapter(adapter);
		// Every section starts expanded; both loaders repeat this after refreshing the adapter.
		for (int i = 0; i < adapter.getGroupCount(); ++i) {
			listView.expandGroup(i);
		}
	}

	private void getActivitys() {
		HttpTool.doPost(context, CommonData.SERVER + "/api/activity/front/selectmyactivity", null, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				setRefreshing(false);
				List<ActivityBean> data = HttpTool.getReponseBeanArray(jsonObject, ActivityBean.class);
				// A null result leaves the list as it was, while a non-null one replaces its
				// contents wholesale, so a repeated load never duplicates rows.
				if (data != null) {
					// Clearing the instance already held in child keeps the adapter's section in
					// step without adding it again.
					activityList.clear();
					for (ActivityBean bean : data) {
						activityList.add(new SimpleBean(bean._id, bean.name));
					}
					adapter.notifyDataSetChanged();
					for (int i = 0; i < adapter.getGroupCount(); ++i) {
						listView.expandGroup(i);
					}
				}
			}

			@Override
			public void onFail(String flag, String msg) throws Exception {
				setRefreshing(false);
				super.onFail(flag, msg);
			}
		});
	}

	private void getInstitutions() {
		HttpTool.doPost(context, CommonData.SERVER + "/api/institution/front/selectmyinstitution", null, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				setRefreshing(false);
				List<Institution> data = HttpTool.getReponseBeanArray(jsonObject, Institution.class);
				if (data != null) {
					// Same replace-in-place as the activity loader, on the list registered for the
					// institution section.
					institutionList.clear();
					for (Institution bean : data) {
						institutionList.add(new SimpleBean(bean._id, bean.name));
					}
					adapter.notifyDataSetChanged();
					for (int i = 0; i < adapter.getGroupCount(); ++i) {
						listView.expandGroup(i);
					}
				}
			}

			@Override
			public void onFail(String flag, String msg) throws Exception {
				setRefreshing(false);
				super.onFail(flag, msg);
			}
		});
	}

	/**
	 * 获取群成员
	 */
	protected void getGroupMembers() {
		showProgress();
		// The EMClient group calls wait on the network, so they run on a worker thread and hand
		// back to the UI thread to publish or to show the error.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Cleared first so a repeated run does not carry over members from the
					// previous one.
					userIdList.clear();
					for (String groupId : groupIdList) {
						// 获取群成员
						EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
						// Admins come from the group details; ordinary members are paged in the
						// loop below.
						userIdList.addAll(group.getAdminList());
						EMCursorResult<String> result = null;
						// Pages through members 200 at a time. The first call passes an empty
						// cursor, each later call passes the previous page's cursor, and the loop
						// stops when the cursor comes back null or empty. For example, 450 members
						// would take three calls returning 200, 200 and 50.
						do {
							result = EMClient.getInstance().groupManager().fetchGroupMembers(groupId, result != null ? result.getCursor() : "", 200);
							userIdList.addAll(result.getData());
						} while (result.getCursor() != null && !result.getCursor().isEmpty());
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							publish();
						}
					});
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
							dismissProgress();
						}
					});
				}
			}
		}).start();
	}

	private void publish() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Precondition: space is non-null, which onClick checks before calling.
		params.put("photoAlbumId", space._id);
		// activityId and institutionId are sent only when something is ticked, as JSON array
		// strings; for example, ids a and b become ["a","b"].
		if (!activityIdList.isEmpty()) {
			JSONArray activityArray = new JSONArray();
			for (String id : activityIdList) {
				activityArray.put(id);
			}
			params.put("activityId", activityArray.toString());
		}
		// Unlike the other two, groupId is always sent; with nothing ticked it is the empty array
		// string "[]".
		JSONArray grouparray = new JSONArray();
		if (!groupIdList.isEmpty()) {
			for (String id : groupIdList) {
				grouparray.put(id);
			}
		}
		params.put("groupId", grouparray.toString());
		if (!institutionIdList.isEmpty()) {
			JSONArray array = new JSONArray();
			for (String id : institutionIdList) {
				array.put(id);
			}
			params.put("institutionId", array.toString());
		}
		showProgress();
		HttpTool.doPost(context, CommonData.SERVER + "/api/photoalbum/front/public", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				// On success the result is RESULT_OK, so the caller can tell a publish from a back
				// press, and this screen closes.
				Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFail(String flag, String msg) throws Exception {
				setRefreshing(false);
				super.onFail(flag, msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlelayout_left_btn:
			finish();
			break;
		case R.id.titlelayout_func_btn:
			if (space != null) {
				publish();
			}
			break;
		}
	}

	private class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds returns false, so they carry no identity
			// across data changes.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.publish_target_item_child, null);
			}
			((TextView) convertView.findViewById(R.id.name)).setText(child.get(groupPosition).get(childPosition).name);
			// The last row of a section gets the bottom-edge background, and the others get the
			// middle one.
			if (childPosition == child.get(groupPosition).size() - 1) {
				convertView.findViewById(R.id.item_main).setBackgroundResource(R.drawable.contract_bottom_item_bg);
			} else {
				convertView.findViewById(R.id.item_main).setBackgroundResource(R.drawable.contract_content_item_bg);
			}
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// The old listener is removed before setChecked because a recycled view still holds
			// the listener of the row it last showed; without this, setChecked would add or remove
			// that other row's id.
			checkBox.setOnCheckedChangeListener(null);
			// The tick state is rebuilt from the id lists on every bind, so those lists, not the
			// checkboxes, hold the selection.
			if ("1".equals(group.get(groupPosition).id)) {
				// 机构
				checkBox.setChecked(institutionIdList.contains(child.get(groupPosition).get(childPosition).id));
			} else if ("2".equals(group.get(groupPosition).id)) {
				// 活动
				checkBox.setChecked(activityIdList.contains(child.get(groupPosition).get(childPosition).id));
			} else if ("3".equals(group.get(groupPosition).id)) {
				// 群组
				checkBox.setChecked(groupIdList.contains(child.get(groupPosition).get(childPosition).id));
			}
			// Captures this bind's positions. The contains check keeps each id at most once, and
			// remove drops it by value through List.remove(Object).
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ("1".equals(group.get(groupPosition).id)) {
						// 机构
						if (isChecked) {
							if (!institutionIdList.contains(child.get(groupPosition).get(childPosition).id)) {
								institutionIdList.add(child.get(groupPosition).get(childPosition).id);
							}
						} else {
							institutionIdList.remove(child.get(groupPosition).get(childPosition).id);
						}
					} else if ("2".equals(group.get(groupPosition).id)) {
						// 活动
						if (isChecked) {
							if (!activityIdList.contains(child.get(groupPosition).get(childPosition).id)) {
								activityIdList.add(child.get(groupPosition).get(childPosition).id);
							}
						} else {
							activityIdList.remove(child.get(groupPosition).get(childPosition).id);
						}
					} else if ("3".equals(group.get(groupPosition).id)) {
						// 群组
						if (isChecked) {
							if (!groupIdList.contains(child.get(groupPosition).get(childPosition).id)) {
								groupIdList.add(child.get(groupPosition).get(childPosition).id);
							}
						} else {
							groupIdList.remove(child.get(groupPosition).get(childPosition).id);
						}
					}
				}
			});
			// Tapping anywhere on the row toggles the box, which runs the listener above.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkBox.toggle();
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null row list counts as an empty section.
			return child.get(groupPosition) != null ? child.get(groupPosition).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group != null ? group.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.publish_target_item_group, null);
			}
			((TextView) convertView.findViewById(R.id.name)).setText(group.get(groupPosition).name);
			if (isExpanded) {
				((ImageView) convertView.findViewById(R.id.image)).setImageResource(R.drawable.item_bottom);
			} else {
				((ImageView) convertView.findViewById(R.id.image)).setImageResource(R.drawable.item_top);
			}
			convertView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			// The header reuses a layout that includes a checkbox; it is hidden because a whole
			// section cannot be ticked.
			convertView.findViewById(R.id.checkbox).setVisibility(View.GONE);
			// An empty section, for example one whose load has not returned or found nothing, gets
			// a different icon and the plain background. A non-empty expanded one gets the
			// top-edge background that joins it to its rows.
			if (child.get(groupPosition).isEmpty()) {
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_new_friend);
				convertView.findViewById(R.id.item_main).setBackgroundResource(R.drawable.item_bg);
			} else {
				if (isExpanded) {
					convertView.findViewById(R.id.item_main).setBackgroundResource(R.drawable.contract_top_item_bg);
				} else {
					convertView.findViewById(R.id.item_main).setBackgroundResource(R.drawable.item_bg);
				}
				convertView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_group);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
