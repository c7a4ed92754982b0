/*
 * Date picker that opens on today, rejects future dates and hands the chosen day to the listener
 * as a Calendar.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 生日选择
 */
public class DateSelectorDialog extends DatePickerDialog {

	public interface OnDateTimeSelectListener {
		void OnDateTimeSelect(Calendar calendar);
	}

	public DateSelectorDialog(Activity context, final OnDateTimeSelectListener listener) {
		super(context, new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar calendar = Calendar.getInstance();
				// set keeps the current time of day. The month arrives zero-based from the picker
				// and goes into Calendar as is.
				calendar.set(year, month, day);
				listener.OnDateTimeSelect(calendar);
			}
		}, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// A maximum of now blocks any date after today.
		getDatePicker().setMaxDate(System.currentTimeMillis());
	}

	public void setmCurrentDatetime(Calendar c) {
		// Moves the picker to the date in the given calendar; the time part is ignored.
		updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
