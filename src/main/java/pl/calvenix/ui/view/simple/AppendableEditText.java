package pl.calvenix.ui.view.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Tags field: the tags are typed or picked as comma-separated tokens.
 */
public class AppendableEditText extends MultiAutoCompleteTextView {

	/**
	 * Splitting into tokens needs a tokenizer, which the owner of this view has to set.
	 */
	public AppendableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
