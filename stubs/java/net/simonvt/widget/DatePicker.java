// Stand-in for the simonvt DatePicker widget: a small working replacement of the members this app calls.
package net.simonvt.widget;

import android.content.Context;

/**
 * Hands on to the framework's date picker, always in its spinner form (day, month and year
 * columns), never the calendar.
 */
public class DatePicker extends android.widget.DatePicker {

	public DatePicker(Context context) {
		// The plain style gives the day, month and year spinners without a calendar; the
		// theme's material style would show a calendar instead.
		super(context, null, 0, android.R.style.Widget_DatePicker);
	}
}
