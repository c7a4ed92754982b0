/*
 * Picks friends from the IM friend list in one of two modes. With singleChoice, the checkboxes and
 * confirm button are hidden and a tap returns that EaseUser at once. Otherwise taps toggle ids in
 * checked, and confirm returns them as a "newmembers" string array. When a groupId extra is given,
 * current group members are loaded first into members; those rows are shown ticked and disabled
 * and are never added to the result. The friend list is fetched only after that call finishes, so
 * members is filled before rows show.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择好友: 邀请入群(多选, 返回newmembers), 或singleChoice选一个联系人(返回easeUser)
 */
public class GroupPickContactsActivity extends BaseActivity implements View.OnClickListener {

	private boolean singleChoice;
	private List<EaseUser> contacts = new ArrayList<>();
	/**
	 * Ids already in the group; empty when no groupId is given or the member query fails.
	 */
	private Set<String> members = new HashSet<>();
	/**
	 * A set, so adding the same id twice keeps one entry.
	 */
	private Set<String> checked = new HashSet<>();
	private ContactAdapter adapter = new ContactAdapter(this, contacts, R.layout.group_pick_contacts_item) {
		@Override
		void bind(View row, EaseUser user) {
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
			checkBox.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
			checkBox.setEnabled(!members.contains(user.getUsername()));
			checkBox.setChecked(members.contains(user.getUsername()) || checked.contains(user.getUsername()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_pick_contacts);
		singleChoice = getIntent().getBooleanExtra("singleChoice", false);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("选择联系人");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		TextView funcBtn = (TextView) findViewById(R.id.titlelayout_func_btn);
		funcBtn.setVisibility(singleChoice ? View.GONE : View.VISIBLE);
		funcBtn.setText("确定");
		funcBtn.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EaseUser user = contacts.get(position);
				if (singleChoice) {
					setResult(RESULT_OK, new Intent().putExtra("easeUser", user));
					finish();
				} else if (!members.contains(user.getUsername()) && !checked.remove(user.getUsername())) {
					checked.add(user.getUsername());
				}
				adapter.notifyDataSetChanged();
			}
		});
		String groupId = getIntent().getStringExtra("groupId");
		if (TextUtils.isEmpty(groupId)) {
			getFriends();
			return;
		}
		// 已在群里的好友不能再选
		TIMGroupManagerExt.getInstance().getGroupMembers(groupId, new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
			@Override
			public void onError(int code, String desc) {
				// A failed member query still shows the friends, just without any locked rows.
				getFriends();
			}

			@Override
			public void onSuccess(List<TIMGroupMemberInfo> list) {
				for (TIMGroupMemberInfo info : list) {
					members.add(info.getUser());
				}
				getFriends();
			}
		});
	}

	private void getFriends() {
		TIMFriendshipManager.getInstance().getFriendList(new TIMValueCallBack<List<TIMUserProfile>>() {
			@Override
			public void onError(int code, String desc) {
				Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(List<TIMUserProfile> list) {
				for (TIMUserProfile profile : list) {
					contacts.add(new EaseUser(profile.getIdentifier()));
				}
				// Passes contacts itself rather than a copy; the rows already show ids while this
				// runs.
				ConvertUtil.convert(context, contacts, new HttpListener() {
					@Override
					public void onComplete(JSONObject json) throws Exception {
						UserDao dao = new UserDao();
						// Replaces by index so the friend-list order is kept; ids with no cache
						// entry stay as bare users.
						for (int i = 0; i < contacts.size(); i++) {
							EaseUser user = dao.getContactById(contacts.get(i).getUsername());
							if (user != null) {
								contacts.set(i, user);
							}
						}
						adapter.notifyDataSetChanged();
					}
				});
				// Shows the id-only rows right away, before the conversion callback arrives.
				adapter.notifyDataSetChanged();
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
				if (checked.isEmpty()) {
					Toast.makeText(context, "请选择联系人", Toast.LENGTH_SHORT).show();
					break;
				}
				// Converted to String[] for the Intent extra; the order follows HashSet iteration,
				// not the list order.
				setResult(RESULT_OK, new Intent().putExtra("newmembers", checked.toArray(new String[checked.size()])));
				finish();
				break;
		}
	}
}
