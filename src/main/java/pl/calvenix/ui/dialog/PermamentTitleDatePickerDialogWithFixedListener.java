package pl.calvenix.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import net.simonvt.app.DatePickerDialog;

/**
 * Date picker dialog whose title can be fixed to a text that stays while the date changes, and
 * whose day column can be hidden. The listener is called once, when the user confirms.
 */
public class PermamentTitleDatePickerDialogWithFixedListener extends DatePickerDialog {
	private int permanentTitle;

	public PermamentTitleDatePickerDialogWithFixedListener(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Shows the given string as the title instead of the picked date.
	 */
	public void setPermanentTitle(int resId) {
		permanentTitle = resId;
		setTitle(resId);
	}

	@Override
	public void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Zero means no fixed title, and the base class puts the date in the title. Otherwise date
		// changes leave the set title alone.
		if (permanentTitle == 0) {
			super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		}
	}

	/**
	 * Hides or shows the day column, leaving month and year to pick.
	 */
	public void hideDay(boolean hide) {
		// The day column is looked up by the platform's "day" id. If the picker holds no view with
		// that id, the call does nothing.
		int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
		View day = getDatePicker().findViewById(dayId);
		if (day != null) {
			day.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}
}
