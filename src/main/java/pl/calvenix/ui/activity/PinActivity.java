/*
 * A four-digit PIN entry screen driven by the keypad view's callback, working in one of three
 * modes taken from the "action" extra of the launch intent. Each key press reaches
 * onButtonClicked, which edits pinString and redraws the masked indicator. Once four digits are
 * entered, the mode decides what happens. New-PIN mode asks for the PIN twice and returns it under
 * "new_pin" when both entries match. The two check modes compare the entry with the stored PIN and
 * then either finish with RESULT_OK or open MainActivity. A failed entry shows a dialog that
 * cannot be cancelled, and its button clears the entry.
 */
package pl.calvenix.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.ui.view.CalcGridView;

public class PinActivity extends Activity implements CalcGridView.OnDisplayStateChangedListener {
	/**
	 * Values callers pass as the "action" extra; any other value falls through to no result action
	 * once four digits are in, since onButtonClicked only tests these three.
	 */
	public static final int ACTION_CHECK_PIN = 789;
	public static final int ACTION_NEW_PIN = 456;
	public static final int ACTION_CHECK_PIN_MAIN = 911;
	
    private TextView firstDigit;
    private TextView secondDigit;
    private TextView thirdDigit;
    private TextView fourthDigit;
    /**
     * Characters shown in the four indicator slots: PASS_CHAR for an entered digit, EMPTY_CHAR for
     * a free one.
     */
    private final String PASS_CHAR = "*";
    private final String EMPTY_CHAR = " ";
    private String pinString = "";
    private TextView headerTextView;
    /**
     * Holds the first new-PIN entry; a length of 4 is how onButtonClicked knows the next complete
     * entry is the confirmation.
     */
    String newPinFirstTry = "";
    String newPinSecondTry = "";
    private CalcGridView pinKeypad;
    /**
     * Defaults to plain checking when the intent carries no extras or no "action" key.
     */
    private int actionMode = ACTION_CHECK_PIN; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_activity);
        firstDigit = (TextView) findViewById(R.id.first_digit);
        secondDigit = (TextView) findViewById(R.id.second_digit);
        thirdDigit = (TextView) findViewById(R.id.third_digit);
        fourthDigit = (TextView) findViewById(R.id.fourth_digit);
        headerTextView = (TextView) findViewById(R.id.headerTextView);
        pinKeypad = (CalcGridView) findViewById(R.id.pinKeypad);
        // Only whole digits are allowed and the keypad stops at four, matching the four indicator
        // slots and the length test in onButtonClicked.
        pinKeypad.setDecimalButtonDisabled();
        pinKeypad.setDigitLimit(4);
        pinKeypad.setOnDisplayStateChangedListener(this);
        Bundle data = getIntent().getExtras();
        if (data != null) {
        	actionMode = data.getInt("action", ACTION_CHECK_PIN);
        }
        
        if (actionMode == ACTION_NEW_PIN) {
        	setupScreenForNewPin();
        }
     }
    
    public void setupScreenForNewPin() {
    	headerTextView.setText(R.string.set_pin_header_new);
    }
    
    public void setupScreenForNewPinRepeat() {
    	headerTextView.setText(R.string.set_pin_header_new_repeat);
    }
    
    /**
     * Only rewrites the slots from the new length onward, which yields the right picture because
     * each key press changes the length by exactly one; for example, going from 3 to 2 marks the
     * second slot and blanks the third and fourth, while the first is already marked.
     */
    private void updatePasswordDisplay(int passLength) {
    	switch (passLength) {
		case 0: {
			firstDigit.setText(EMPTY_CHAR);
			secondDigit.setText(EMPTY_CHAR);
			thirdDigit.setText(EMPTY_CHAR);
			fourthDigit.setText(EMPTY_CHAR);
			break;
		}
		case 1: {
			firstDigit.setText(PASS_CHAR);
			secondDigit.setText(EMPTY_CHAR);
			thirdDigit.setText(EMPTY_CHAR);
			fourthDigit.setText(EMPTY_CHAR);
			break;
		}
		case 2: {
			secondDigit.setText(PASS_CHAR);
			thirdDigit.setText(EMPTY_CHAR);
			fourthDigit.setText(EMPTY_CHAR);
			break;
		}
		case 3: {
			thirdDigit.setText(PASS_CHAR);
			fourthDigit.setText(EMPTY_CHAR);
			break;
		}	
		case 4: {
			fourthDigit.setText(PASS_CHAR);
			break;
		}	
		}
    }
    
    /**
     * A missing or empty stored PIN never matches, so check modes cannot pass when no PIN has been
     * set.
     */
    private boolean checkPassword(String psswd) {
    	String pass = UserPrefsDao.getCurrentUserPinCode(this);
    	return !TextUtils.isEmpty(pass) && psswd.equals(pass);
    }
    
    private void showWrongPasswordDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.wrong_password_dialog_title);
    	builder.setMessage(R.string.wrong_password_dialog_message);
    	builder.setPositiveButton(R.string.wrong_password_dialog_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearPasswordData();
			}
    	});
    	// Not cancellable, so the entry is only reset through the button's clearPasswordData call.
    	builder.setCancelable(false);
    	builder.show();
    }

    private void showPinNotMachingDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.pin_not_matching_dialog_title);
    	builder.setMessage(R.string.pin_not_matching_dialog_message);
    	builder.setPositiveButton(R.string.pin_not_matching_dialog_button, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both attempts are dropped, so after a mismatch the user starts again from the
				// first entry and the header is reset to the first prompt.
				newPinFirstTry = "";
				newPinSecondTry = "";
				if (actionMode == ACTION_NEW_PIN) {
					setupScreenForNewPin();
				}
				clearPasswordData();
			}
    	});
    	builder.setCancelable(false);
    	builder.show();
    }
    
    /**
     * Resets the keypad's own amount along with pinString, so the keypad's four-digit limit counts
     * from zero again.
     */
    private void clearPasswordData() {
    	pinKeypad.setAmount(0);
        pinString = "";
        updatePasswordDisplay(0);
    }
    
	/**
	 * Called by the keypad with the pressed button's face: "<" removes the last character, and any
	 * other face is appended, so pinString and the indicator stay in step.
	 */
	public void onButtonClicked(String face) {
		int passSize = pinString.length();
		if (!face.equals("<")) {
			pinString += face;
		} else if (passSize > 0) {
			// Backspace on an empty entry is ignored, which keeps substring from getting a
			// negative end index.
			pinString = pinString.substring(0, passSize - 1);
		}
		passSize = pinString.length();
		updatePasswordDisplay(passSize);
		// A full entry of four characters triggers the check; shorter entries only update the
		// indicator.
		if (passSize >= 4) {
			// check password
			if (actionMode == ACTION_NEW_PIN) {
				// For example, entering 1234 stores it as the first try and clears the screen;
				// entering 1234 again returns it, while 1243 shows the mismatch dialog.
				if (newPinFirstTry.length() == 4) {
					// second try, check against first one
					newPinSecondTry = pinString;
					if (newPinSecondTry.equals(newPinFirstTry)) {
						// ok, return new pin
						Intent i = new Intent();
						i.putExtra("new_pin", newPinSecondTry);
						setResult(RESULT_OK, i);
						finish();
					} else {
						showPinNotMachingDialog();
					}
				} else {
					// first password
					setupScreenForNewPinRepeat();
					newPinFirstTry = pinString;
					clearPasswordData();
				}
			} else {
				if (checkPassword(pinString)) {
					// In ACTION_CHECK_PIN_MAIN the screen hands over to MainActivity instead of
					// returning a result to a caller.
					if (actionMode == ACTION_CHECK_PIN_MAIN) {
						// correct for main activity
						startActivity(new Intent(this, MainActivity.class));
						finish();
					} else if (actionMode == ACTION_CHECK_PIN) {
						// correct, send OK
						setResult(RESULT_OK);
						finish();
					}
				} else {
					showWrongPasswordDialog();
				}
			}
		}
	}
}
