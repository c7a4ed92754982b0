/*
 * Shows the address book: a fixed "new friends" header row followed by the IM friends. On every
 * resume it fetches friend ids from the IM SDK and runs ConvertUtil on them. It then rebuilds the
 * shared contacts list from UserDao cache entries, keeping a bare id-only user when no entry
 * exists, and refreshes the adapter.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录: "新的朋友"一行和IM好友
 */
public class ContactListActivity extends BaseActivity implements View.OnClickListener {

	private List<EaseUser> contacts = new ArrayList<>();
	/**
	 * The field initializer runs before onCreate, which works because the adapter constructor only
	 * stores this Context.
	 */
	private ContactAdapter adapter = new ContactAdapter(this, contacts, R.layout.contact_list_item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_friends_list);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("通讯录");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.listview);
		// Inflated with the list as parent but not attached, so it gets list layout params before
		// addHeaderView.
		View header = LayoutInflater.from(context).inflate(R.layout.contact_list_item, listView, false);
		((ImageView) header.findViewById(R.id.avatar)).setImageResource(R.drawable.icon_new_friend);
		((TextView) header.findViewById(R.id.name)).setText("新的朋友");
		listView.addHeaderView(header);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header: position 0 is the header and contact i sits at
				// position i+1, so position 3 opens contacts.get(2).
				if (position == 0) {
					startActivity(new Intent(context, NewFriendsMsgActivity.class));
				} else {
					startActivity(new Intent(context, UserProfileActivity1.class)
							.putExtra("username", contacts.get(position - 1).getUsername()).putExtra("showDelete", true));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 回来时好友可能已增删
		TIMFriendshipManager.getInstance().getFriendList(new TIMValueCallBack<List<TIMUserProfile>>() {
			@Override
			public void onError(int code, String desc) {
				// On error only a toast is shown, and the previous list stays as it was.
				Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(List<TIMUserProfile> list) {
				final List<EaseUser> users = new ArrayList<>();
				for (TIMUserProfile profile : list) {
					users.add(new EaseUser(profile.getIdentifier()));
				}
				ConvertUtil.convert(context, users, new HttpListener() {
					@Override
					public void onComplete(JSONObject json) throws Exception {
						UserDao dao = new UserDao();
						// Cleared only inside the completion callback, so old rows stay visible
						// until new data is ready; each resume rebuilds the list from scratch.
						contacts.clear();
						for (EaseUser user : users) {
							// Cache entries carry nickname and avatar; a missing entry keeps the
							// id-only user, whose row then shows the id.
							EaseUser u = dao.getContactById(user.getUsername());
							contacts.add(u == null ? user : u);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titlelayout_left_btn) {
			finish();
		}
	}
}
