// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): a contact (user name and nick), Parcelable.
package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class EMContact implements Parcelable {
	protected String username;
	protected String nick;

	public EMContact(String username) {
		this.username = username;
	}

	protected EMContact(Parcel in) {
		username = in.readString();
		nick = in.readString();
	}

	public String getUsername() {
		return username;
	}

	public String getNickname() {
		return nick;
	}

	public void setNickname(String nick) {
		this.nick = nick;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(username);
		out.writeString(nick);
	}

	public static final Creator<EMContact> CREATOR = new Creator<EMContact>() {
		@Override
		public EMContact createFromParcel(Parcel in) {
			return new EMContact(in);
		}

		@Override
		public EMContact[] newArray(int size) {
			return new EMContact[size];
		}
	};
}
