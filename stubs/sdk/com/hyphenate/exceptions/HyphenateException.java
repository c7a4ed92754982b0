// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): an error of a blocking call.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {
	public HyphenateException(int errorCode, String desc) {
		super(errorCode + ": " + desc);
	}
}
