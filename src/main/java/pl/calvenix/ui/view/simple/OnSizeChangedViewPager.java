/*
 * Lets the owner of the layout learn the pager's new and old size in pixels whenever the view
 * system reports a size change. It reuses the listener interface declared on
 * OnSizeChangedRelativeLayout.
 */
package pl.calvenix.ui.view.simple;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that reports its size changes to a listener.
 */
public class OnSizeChangedViewPager extends ViewPager {

	private OnSizeChangedRelativeLayout.OnSizeChangedListener onSizeChangedListener;

	public OnSizeChangedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedRelativeLayout.OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first and then the listener, if one is set; with no listener the
		// change passes silently.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
