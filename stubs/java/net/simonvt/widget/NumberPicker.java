// Stand-in for the simonvt NumberPicker widget: a small working replacement of the members this app calls.
package net.simonvt.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Hands on to the framework's number picker.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
