/*
 * A clickable row with a text and a checkbox that toggles when tapped anywhere. Disabling the row
 * unchecks the box and records whether it was checked, and enabling it restores that recorded
 * state. Subclasses change the row by overriding `getLayoutResId` and extending `init`, both
 * called from the constructors.
 */
package pl.calvenix.ui.view.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.calvenix.R;

public class AddCachFlowDetailsCheckBoxItem extends FrameLayout implements View.OnClickListener {

	private View wrapper;
	private TextView mainTextView;
	private CheckBox checkBoxView;

	/**
	 * The check state to restore on enable; it also takes checks requested while the row is
	 * disabled.
	 */
	private boolean wasCheckedBeforeDisabling = false;

	public AddCachFlowDetailsCheckBoxItem(Context context) {
		super(context);
		init();
	}

	public AddCachFlowDetailsCheckBoxItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddCachFlowDetailsCheckBoxItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	/**
	 * Called from the constructor before subclass fields are set, so an override should return a
	 * constant.
	 */
	protected int getLayoutResId() {
		return R.layout.add_cashflow_details_checkbox_item;
	}
	
	protected void init() {
		LayoutInflater.from(getContext()).inflate(getLayoutResId(), this);

		// The root of the inflated layout, since inflation adds it as this `FrameLayout`'s only
		// child.
		wrapper = getChildAt(0);
		mainTextView = (TextView)findViewById(R.id.mainTextView);
		checkBoxView = (CheckBox)findViewById(R.id.checkBoxView);
		
		setOnClickListener(this);
	}

	
	public void removeLineAtBottom() {
		wrapper.setBackgroundResource(R.color.white_list_pressed_bg_e3_sel);
	}

	public void setMainText(int textResId) {
		mainTextView.setText(textResId);
	}

	public void setMainText(String text) {
		mainTextView.setText(text);
	}

	public boolean isChecked() {
		return checkBoxView.isChecked();
	}

	/**
	 * While disabled, the box stays unchecked, and only a request to check is recorded for later;
	 * a request to uncheck leaves the record as it was.
	 */
	public void setChecked(boolean isChecked) {
		if (isEnabled()) {
			checkBoxView.setChecked(isChecked);
			wasCheckedBeforeDisabling = isChecked;
		} else {
			if (isChecked) {
				wasCheckedBeforeDisabling = true;
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The state is saved before clearing the box, since afterwards `isChecked` would always
		// read false.
		if (!enabled) {
			if (checkBoxView.isChecked()) {
				wasCheckedBeforeDisabling = true;
			}
			checkBoxView.setChecked(false);
		} else {
			checkBoxView.setChecked(wasCheckedBeforeDisabling);
		}
		super.setEnabled(enabled);
	}

	@Override
	public void onClick(View v) {
		setChecked(!checkBoxView.isChecked());
	}

}
