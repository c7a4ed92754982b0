// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): one page of a paged result and the cursor of the next ("" at the end).
package com.hyphenate.chat;

import java.util.List;

public class EMCursorResult<T> {
	private final List<T> data;
	private final String cursor;

	public EMCursorResult(List<T> data, String cursor) {
		this.data = data;
		this.cursor = cursor;
	}

	public List<T> getData() {
		return data;
	}

	public String getCursor() {
		return cursor;
	}
}
