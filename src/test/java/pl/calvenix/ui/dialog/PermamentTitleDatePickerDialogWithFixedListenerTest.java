package pl.calvenix.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.app.DatePickerDialog;
import net.simonvt.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermamentTitleDatePickerDialogWithFixedListenerTest {
	private final List<String> picked = new ArrayList<String>();
	private final DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			picked.add(year + "-" + monthOfYear + "-" + dayOfMonth);
		}
	};

	private PermamentTitleDatePickerDialogWithFixedListener show() {
		PermamentTitleDatePickerDialogWithFixedListener dlg = new PermamentTitleDatePickerDialogWithFixedListener(
				RuntimeEnvironment.getApplication(), listener, 2014, 0, 31);
		dlg.setPermanentTitle(android.R.string.dialog_alert_title);
		dlg.show();
		return dlg;
	}

	@Test
	public void confirmCallsListenerOnceWithPickedDateAndTitleStays() {
		PermamentTitleDatePickerDialogWithFixedListener dlg = show();
		dlg.getDatePicker().updateDate(2015, 1, 14);
		assertEquals(RuntimeEnvironment.getApplication().getString(android.R.string.dialog_alert_title),
				shadowOf(dlg).getTitle().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[2015-1-14]", picked.toString());
	}

	@Test
	public void hideDayLeavesMonthAndYearSpinners() {
		PermamentTitleDatePickerDialogWithFixedListener dlg = show();
		assertEquals(3, visibleSpinners(dlg.getDatePicker()));
		dlg.hideDay(true);
		assertEquals(2, visibleSpinners(dlg.getDatePicker()));
	}

	private static int visibleSpinners(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return 0;
		}
		if (view instanceof android.widget.NumberPicker) {
			return 1;
		}
		int count = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += visibleSpinners(((ViewGroup) view).getChildAt(i));
			}
		}
		return count;
	}

	@Test
	public void cancelDoesNotCallListener() {
		show().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		show().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, picked.size());
	}
}
