/*
 * A checkbox row with an extra description line. The parent's constructors call `init`, which
 * inflates whatever `getLayoutResId` returns. This class supplies its own layout and extends
 * `init` to find the description view.
 */
package pl.calvenix.ui.view.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.calvenix.R;

public class AddCachFlowDetailsCheckBoxDescItem extends AddCachFlowDetailsCheckBoxItem {

	/**
	 * Assigned inside the parent constructor through the overridden `init`; it has no initializer,
	 * so that value is not reset afterwards.
	 */
	private TextView descriptionTextView;

	public AddCachFlowDetailsCheckBoxDescItem(Context context) {
		super(context);
	}

	public AddCachFlowDetailsCheckBoxDescItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddCachFlowDetailsCheckBoxDescItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	protected int getLayoutResId() {
		return R.layout.add_cashflow_details_checkbox_desc_item;
	}
	
	@Override
	protected void init() {
		super.init();
		
		descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
	}
	
	public void setDescriptionText(int textResId) {
		descriptionTextView.setText(textResId);
	}


}
