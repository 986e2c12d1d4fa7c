/*
 * Shows a number picker inside an alert dialog. The constructor inflates the dialog layout, limits
 * the picker to the given range, and sets that layout as the dialog's view. getValue then reads
 * the picker's current value back.
 */
package net.simonvt.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import net.simonvt.widget.NumberPicker;
import net.simonvt.widget.R;

/**
 * A dialog containing a number picker view.
 */
public class NumberPickerDialog extends AlertDialog {

    private NumberPicker numberPicker;

    public NumberPickerDialog(Context context, int minValue, int maxValue) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.number_picker_dialog, null);

        numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(minValue);
        numberPicker.setMaxValue(maxValue);
        setView(view);
    }

    public int getValue() {
        return numberPicker.getValue();
    }
}
