/*
 * A keypad scroll view that builds an amount string from digit, separator and backspace presses
 * and shows it, with the currency, in an external TextView. Each key's tag is parsed as an index
 * into KEY_FACES. onClick edits amountString under the digit limit and the two-decimal rule, then
 * refresh notifies the refresh listener and updates amountView. setAmount seeds the string from a
 * number and sets clearAllAfterButtonPress so the next digit replaces it. setDecimalButtonDisabled
 * switches to whole-number mode, where the separator key appends "00".
 */
package pl.calvenix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.calvenix.R;
import pl.calvenix.util.Utils;

public class CalcGridView extends ScrollView implements View.OnClickListener {

	public interface OnDisplayRefreshListener {
		public void onDisplayRefresh();
	}
	
	public interface OnDisplayStateChangedListener {
		public void onButtonClicked(String buttonFace);
	}

	private static final int DIGITS_LIMIT_DEFAULT = 6;

	/**
	 * Indexed by each button's tag. Index 9 is the separator and the last index is backspace.
	 */
	private static final String[] KEY_FACES = { "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", "<" };

	private static final String DECIMAL_TWO_ZEROS = "00";

	private static final String DECIMAL_SEPARATOR = ".";

	private boolean clearAllAfterButtonPress = false;

	private String currency = "";

	private String amountString = "0";

	private TextView amountView;

	private int digitLimit = DIGITS_LIMIT_DEFAULT;

	private TextView buttonDecimal;

	private boolean isButtonDecimalDisabled;

	private OnDisplayRefreshListener onDisplayRefreshListener;

	private OnDisplayStateChangedListener onDisplayStateChangedListener;
	

	public CalcGridView(Context context) {
		super(context);
		init();
	}

	public CalcGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		// Inflates the keypad into this view; every id looked up below must exist in that layout.
		LayoutInflater.from(getContext()).inflate(R.layout.calc_grid_view, this);
		setFillViewport(true);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.button4).setOnClickListener(this);
		findViewById(R.id.button5).setOnClickListener(this);
		findViewById(R.id.button6).setOnClickListener(this);
		findViewById(R.id.button7).setOnClickListener(this);
		findViewById(R.id.button8).setOnClickListener(this);
		findViewById(R.id.button9).setOnClickListener(this);

		buttonDecimal = (TextView) findViewById(R.id.buttonDecimal);
		buttonDecimal.setOnClickListener(this);

		findViewById(R.id.button0).setOnClickListener(this);
		findViewById(R.id.buttonBackspace).setOnClickListener(this);

	}

	public void setDecimalButtonDisabled() {
		isButtonDecimalDisabled = true;
		buttonDecimal.setBackgroundResource(R.drawable.btn_keypad_sel);
		buttonDecimal.setText(DECIMAL_TWO_ZEROS);
		// Re-applies the current amount so that whole-number mode truncates it, e.g. 12.5 becomes
		// "12". As a side effect this also sets clearAllAfterButtonPress.
		setAmount(getAmount());
	}

	public void setAmountView(TextView amountView) {
		this.amountView = amountView;
	}

	public void setClearAllAfterButtonPress(boolean clearAllAfterButtonPress) {
		this.clearAllAfterButtonPress = clearAllAfterButtonPress;
	}

	public void setDigitLimit(int digitLimit) {
		this.digitLimit = digitLimit;
	}

	public void setAmount(double amount) {
		// Zero and negative amounts show "0". In whole-number mode the cast truncates toward zero.
		if (amount <= 0) {
			amountString = "0";
		} else {
			if (isButtonDecimalDisabled) {
				amountString = String.valueOf((int) amount);
			} else {
				amountString = Utils.formatDoubleNoThousand(amount);
			}
		}

		// Only an amount of exactly 0 leaves the flag false. Any other amount, negative ones
		// included, makes the next digit start a fresh entry.
		clearAllAfterButtonPress = (amount == 0) ? false : true;
		refresh();
	}

	public void setCurrency(String currency) {
		this.currency = currency;
		refresh();
	}

	public String getAmountString() {
		return amountString;
	}

	private void refresh() {
		if (onDisplayRefreshListener != null) {
			onDisplayRefreshListener.onDisplayRefresh();
		}

		if (amountView != null) {
			amountView.setText(amountString + " " + currency);
			amountView.requestLayout();
		}
	}

	public double getAmount() {
		// A trailing separator such as "12." still parses, giving 12.0.
		return Double.valueOf(amountString);
	}

	@Override
	public void onClick(View view) {

		// The tag must be a decimal string from 0 to 11, or parsing or the array lookup throws.
		int position = Integer.parseInt((String) view.getTag());
		String face = KEY_FACES[position];

		if (onDisplayStateChangedListener != null) {
			// The listener hears about every press, including ones that are refused below.
			onDisplayStateChangedListener.onButtonClicked(face);
		}

		String currentInput = amountString;

		if (position == (KEY_FACES.length - 1)) {
			// handle BACKSPACE button
			int endIndex = currentInput.length() - 1;
			// Removes the last character, and a single character becomes "0" rather than empty:
			// "7" becomes "0" and "12.5" becomes "12.". Clearing the flag lets editing continue on
			// the amount that is shown.
			if (endIndex < 1) {
				amountString = "0";
			} else {
				amountString = amountString.subSequence(0, endIndex).toString();
			}
			clearAllAfterButtonPress = false;
		} else if (face.equals(DECIMAL_SEPARATOR)) {

			// handle DECIMAL_SEPARATOR button

			if (isButtonDecimalDisabled) {
				// Example with a limit of 6: "1234" becomes "123400", while "12345" becomes
				// "1234500" and is cut to "123450".
				amountString += DECIMAL_TWO_ZEROS;

				if (amountString.length() > digitLimit) {
					amountString = amountString.subSequence(0, digitLimit).toString();
				}

			} else {
				// A second separator is refused.
				if (currentInput.contains(face)) {
					return;
				}
				amountString += face;
			}

		} else {

			// number keys 0-9

			if (clearAllAfterButtonPress) {
				// Both are reset so the checks below see "0" instead of the seeded amount.
				amountString = currentInput = "0";
				clearAllAfterButtonPress = false;
			}

			int sepPosition = currentInput.indexOf(DECIMAL_SEPARATOR);

			// The limit applies only while there is no separator, so it caps the whole-number
			// part.
			if (sepPosition < 0 && currentInput.length() >= digitLimit) {
				return;
			}

			// A lone zero is replaced rather than extended: "0" then "5" gives "5", and "0" then
			// "0" stays "0".
			if (currentInput.equals("0")) {
				amountString = face;

			} else {

				// Allows at most two decimals. For "3.4", 3 - 1 = 2 passes; for "3.45", 4 - 1 = 3
				// is refused.
				if (sepPosition > 0 && (currentInput.length() - sepPosition) > 2) {
					return;
				}
				amountString += face;
			}

		}

		// Refused presses returned earlier and skip this update.
		refresh();

	}

	public void setOnDisplayRefreshListener(OnDisplayRefreshListener onDisplayRefreshListener) {
		this.onDisplayRefreshListener = onDisplayRefreshListener;
	}

	public void setOnDisplayStateChangedListener(OnDisplayStateChangedListener onDisplayStateChangedListener) {
		this.onDisplayStateChangedListener = onDisplayStateChangedListener;
	}
	
	
}
