/*
 * Creates an EaseUser whose username is always stored in lowercase.
 */
package net.taldatec.wet.zenitour.ui.im.db;

import com.hyphenate.easeui.domain.EaseUser;

public class RobotUser extends EaseUser {

	public RobotUser(String username) {
		// Lowercasing maps "Bot" and "bot" to one username; null input throws
		// NullPointerException.
		super(username.toLowerCase());
	}
}
