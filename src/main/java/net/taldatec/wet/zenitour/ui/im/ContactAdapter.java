/*
 * List adapter over a list the caller owns. Each row is inflated from the given layout and shows
 * an avatar and display name; subclasses then fill in the rest through bind.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import java.util.List;

/**
 * 联系人列表: 头像和昵称(没有昵称时显示id), 行的其余部分由bind填写
 */
class ContactAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Shared with the owning activity, which changes it and then calls notifyDataSetChanged; the
	 * adapter never copies it.
	 */
	private final List<EaseUser> users;
	private final int layout;

	ContactAdapter(Context context, List<EaseUser> users, int layout) {
		this.context = context;
		this.users = users;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so bind must set every row field it touches, or a previous
		// user's state shows through.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		EaseUser user = users.get(position);
		SimpleImageLoader.display(context, (ImageView) convertView.findViewById(R.id.avatar), user.getAvatar(), R.drawable.head_other);
		((TextView) convertView.findViewById(R.id.name)).setText(TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
		bind(convertView, user);
		return convertView;
	}

	/**
	 * Does nothing by default; subclasses override it to set per-row checkbox state.
	 */
	void bind(View row, EaseUser user) {
	}
}
