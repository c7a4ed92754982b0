/*
 * Lets the current user pick group members to remove. onCreate loads the group's members from the
 * IM SDK, skips the current user, and fills in details through ConvertUtil and the UserDao cache.
 * The members are then listed with checkboxes, and taps toggle their ids in the checked list. The
 * delete button sends those ids in one deleteGroupMember call, then sets RESULT_OK and closes on
 * success.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.qcloud.timchat.model.UserInfo;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要移出群的成员(群主自己除外), 删除后RESULT_OK
 */
public class GroupContactsDeleteActivity extends BaseActivity implements View.OnClickListener {

	private String groupId;
	private List<EaseUser> members = new ArrayList<>();
	/**
	 * Usernames of the selected rows; bind reads it for the checkboxes and the delete request
	 * passes it as the member list.
	 */
	private List<String> checked = new ArrayList<>();
	/**
	 * Anonymous subclass so each row's checkbox mirrors whether its username is in checked.
	 * setChecked runs for every row, so recycled rows are always reset.
	 */
	private ContactAdapter adapter = new ContactAdapter(this, members, R.layout.group_pick_contacts_item) {
		@Override
		void bind(View row, EaseUser user) {
			((CheckBox) row.findViewById(R.id.checkbox)).setChecked(checked.contains(user.getUsername()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_pick_contacts);
		groupId = getIntent().getStringExtra("groupId");
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("删除成员");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.titlelayout_func_btn)).setText("删除");
		findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
		((TextView) findViewById(R.id.empty)).setText("群里没有其他成员");
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String user = members.get(position).getUsername();
				// List.remove returns false when the id was absent, so one call unticks a selected
				// row and otherwise falls through to add it; tapping twice leaves the row
				// unselected.
				if (!checked.remove(user)) {
					checked.add(user);
				}
				adapter.notifyDataSetChanged();
			}
		});
		TIMGroupManagerExt.getInstance().getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
			@Override
			public void onError(int code, String desc) {
				Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(List<TIMGroupMemberInfo> list) {
				final List<EaseUser> users = new ArrayList<>();
				for (TIMGroupMemberInfo info : list) {
					// The current user's id is left out, so they never appear as a removable
					// member.
					if (!info.getUser().equals(UserInfo.getInstance().getId())) {
						users.add(new EaseUser(info.getUser()));
					}
				}
				ConvertUtil.convert(context, users, new HttpListener() {
					@Override
					public void onComplete(JSONObject json) throws Exception {
						UserDao dao = new UserDao();
						for (EaseUser user : users) {
							EaseUser u = dao.getContactById(user.getUsername());
							// Members are appended without clearing, since this load runs once per
							// onCreate.
							members.add(u == null ? user : u);
						}
						adapter.notifyDataSetChanged();
					}
				});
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
				// An empty selection shows a toast and sends no request.
				if (checked.isEmpty()) {
					Toast.makeText(context, "请选择要删除的成员", Toast.LENGTH_SHORT).show();
					break;
				}
				// The progress indicator stays up until one of the two callbacks dismisses it.
				showProgress();
				TIMGroupManagerExt.getInstance().deleteGroupMember(new TIMGroupManagerExt.DeleteMemberParam(groupId, checked),
						new TIMValueCallBack<List<TIMGroupMemberResult>>() {
							@Override
							public void onError(int code, String desc) {
								dismissProgress();
								Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onSuccess(List<TIMGroupMemberResult> results) {
								// Per-member results are not inspected; any success callback
								// counts as done.
								dismissProgress();
								setResult(RESULT_OK);
								finish();
							}
						});
				break;
		}
	}
}
