/*
 * Full-screen text input dialog. The caller gives the title, an optional maximum length and a
 * confirm callback. onCreate inflates the layout, calls the initViews hook and then wires the
 * cancel and confirm buttons. Subclasses override initViews to change the input and call super to
 * keep the title.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;

/**
 * 输入框对话框; 子类可重写initViews()设置输入框
 */
public class EditDialog extends Dialog {

	public interface OnClickListener {
		void onClick(String text);
	}

	private String title;
	private OnClickListener listener;
	/**
	 * The default of 0 means no length limit.
	 */
	private int limitLen;

	public EditDialog(Context context, String title, OnClickListener listener) {
		super(context, R.style.dialog_full);
		this.title = title;
		this.listener = listener;
	}

	/**
	 * Takes effect only if called before the dialog first runs onCreate, because the filter is
	 * added there.
	 */
	public void setLimitLen(int limitLen) {
		this.limitLen = limitLen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit);
		// Runs before the filter and the buttons are set up, so a subclass can adjust the input
		// first.
		initViews();
		final EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
		if (limitLen > 0) {
			// The input's existing filters are kept, and the length filter is added after them.
			InputFilter[] old = editText.getFilters();
			InputFilter[] filters = new InputFilter[old.length + 1];
			System.arraycopy(old, 0, filters, 0, old.length);
			filters[old.length] = new InputFilter.LengthFilter(limitLen);
			editText.setFilters(filters);
		}
		findViewById(R.id.dialog_edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.dialog_edit_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed before it is passed on, and empty input still reaches the
				// listener.
				dismiss();
				listener.onClick(editText.getText().toString().trim());
			}
		});
	}

	public void initViews() {
		((TextView) findViewById(R.id.dialog_edit_title_tv)).setText(title);
	}
}
