/*
 * Contact record that extends the IM SDK contact with an initial letter, an avatar, a gender and a
 * mobile number, and makes it parcelable so it can travel in intents and bundles. The parcel
 * constructor reads the parent's fields first and then the four extra strings in exactly the order
 * writeToParcel writes them. CREATOR rebuilds instances through that constructor.
 */
package com.hyphenate.easeui.domain;

import android.os.Parcel;

import com.hyphenate.chat.EMContact;

/**
 * 联系人: IM帐号(用户_id), 昵称, 头像, 以及本应用加的性别和手机号
 */
public class EaseUser extends EMContact {

    protected String initialLetter;
    protected String avatar;
    /** 性别 "0"男 "1"女 */
    public String gender;
    public String mobile;

    public EaseUser(String username) {
        super(username);
    }

    /**
     * The read order must mirror writeToParcel (parent data, then initialLetter, avatar, gender,
     * mobile). Reordering either side shifts every value into the wrong field.
     */
    protected EaseUser(Parcel in) {
        super(in);
        initialLetter = in.readString();
        avatar = in.readString();
        gender = in.readString();
        mobile = in.readString();
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parent's data goes first because the parcel constructor calls super(in) before
        // reading the extra strings.
        super.writeToParcel(out, flags);
        out.writeString(initialLetter);
        out.writeString(avatar);
        out.writeString(gender);
        out.writeString(mobile);
    }

    public static final Creator<EaseUser> CREATOR = new Creator<EaseUser>() {
        @Override
        public EaseUser createFromParcel(Parcel in) {
            return new EaseUser(in);
        }

        @Override
        public EaseUser[] newArray(int size) {
            return new EaseUser[size];
        }
    };
}
