package pl.calvenix.ui.view.simple;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports every layout pass to a listener.
 */
public class OnSizeChangedRelativeLayout extends RelativeLayout {

	/**
	 * This layout never calls this listener; OnSizeChangedViewPager uses the type.
	 */
	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public interface OnLayoutChangedListener {
		void onLayout(boolean changed, int l, int t, int r, int b);
	}

	/**
	 * Only one listener is held. Setting another replaces it, and null stops the reports.
	 */
	private OnLayoutChangedListener onLayoutChangedListener;

	public OnSizeChangedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutChangedListener(OnLayoutChangedListener onLayoutChangedListener) {
		this.onLayoutChangedListener = onLayoutChangedListener;
	}

	public OnLayoutChangedListener getOnLayoutChangedListener() {
		return onLayoutChangedListener;
	}

	/**
	 * The listener is called on every pass, changed or not, after the children are laid out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The base lays out the children first, so the listener sees their final positions.
		super.onLayout(changed, l, t, r, b);
		if (onLayoutChangedListener != null) {
			onLayoutChangedListener.onLayout(changed, l, t, r, b);
		}
	}
}
