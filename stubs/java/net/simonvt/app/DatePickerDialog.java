// Stand-in for the simonvt DatePickerDialog: a small working replacement of the members this app calls.
package net.simonvt.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;

import java.util.Calendar;

import net.simonvt.widget.DatePicker;

/**
 * A dialog holding a date picker. The title shows the date being picked; the listener is told the
 * date when the user confirms with the positive button (not on cancel or dismiss).
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener, android.widget.DatePicker.OnDateChangedListener {

	/**
	 * Told the picked date; monthOfYear is 0-based like Calendar.MONTH.
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker datePicker;
	private final OnDateSetListener callBack;

	public DatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context);
		this.callBack = callBack;

		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);

		datePicker = new DatePicker(getContext());
		setView(datePicker);
		datePicker.init(year, monthOfYear, dayOfMonth, this);
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && callBack != null) {
			// Commits a value still being typed into a spinner.
			datePicker.clearFocus();
			callBack.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}

	public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		updateTitle(year, monthOfYear, dayOfMonth);
	}

	private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, monthOfYear, dayOfMonth);
		setTitle(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY));
	}
}
