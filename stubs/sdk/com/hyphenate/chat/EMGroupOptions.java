// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): options of a new group.
package com.hyphenate.chat;

public class EMGroupOptions {
	public int maxUsers = 200;
	public boolean inviteNeedConfirm;
	public String extField;
}
