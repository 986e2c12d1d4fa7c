/*
 * Checks that a NumberPickerDialog for the range 1 to 31 reports the value set on its picker.
 */
package net.simonvt.app;

import static org.junit.Assert.assertEquals;

import net.simonvt.widget.NumberPicker;
import net.simonvt.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerDialogTest {

	@Test
	public void returnsPickedValue() {
		NumberPickerDialog dlg = new NumberPickerDialog(RuntimeEnvironment.getApplication(), 1, 31);
		// Showing the dialog builds its content, so findViewById can reach the picker.
		dlg.show();
		((NumberPicker) dlg.findViewById(R.id.numberPicker)).setValue(12);
		assertEquals(12, dlg.getValue());
	}
}
