/*
 * Draws a horizontal meter: a background, a fill sized by amount relative to limit, and a marker
 * line placed at dateProgress. init loads the drawables. refreshFgDrawable sets the fill and
 * marker bounds on size changes and on setAmountAndLimit, and picks the over-limit fill when
 * amount exceeds limit. Until both amount and limit are non-negative, it returns before setting
 * any bounds.
 */
package pl.calvenix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.calvenix.R;

public class LimitBarView extends ImageView {

	/**
	 * -1 means unset; refreshFgDrawable does nothing while either this or limit is negative.
	 */
	private double amount = -1;

	private double limit = -1;
	private double dateProgress = 0.0;


	private Drawable meterBg;
	private Drawable meterFg;
	private Drawable meterFgOverLimit;
	private Drawable meterFgBelowLimit;

	private Drawable meterDateProgressLine;

	private static final float WHERE_IS_100_PERCENT = 1f;

	public LimitBarView(Context context) {
		super(context);
		init();
	}

	public LimitBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LimitBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (meterBg == null)
			meterBg = getResources().getDrawable(R.drawable.meter_bg);
		if (meterFgBelowLimit == null)
			meterFgBelowLimit = getResources().getDrawable(R.drawable.meterfill_purple);
		if (meterFgOverLimit == null)
			meterFgOverLimit = getResources().getDrawable(R.drawable.meterfill_orange);
		if (meterDateProgressLine == null)
			meterDateProgressLine = getResources().getDrawable(R.drawable.meter_limit_line);

		meterFg = meterFgBelowLimit;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is forced to the background's intrinsic height, while the width comes from
		// normal measurement.
		setMeasuredDimension(getMeasuredWidth(), meterBg.getIntrinsicHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		meterBg.setBounds(0, 0, w, h);

		refreshFgDrawable();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		meterBg.draw(canvas);
		meterFg.draw(canvas);

		meterDateProgressLine.draw(canvas);
	}

	public void setDateProgress(double dateProgress) {
		// Only stores the value; the marker moves the next time refreshFgDrawable runs, on
		// setAmountAndLimit or a size change.
		this.dateProgress = dateProgress;
	}

	public void setAmountAndLimit(double amount, double limit) {
		this.amount = amount;
		this.limit = limit;
		refreshFgDrawable();
	}

	private void refreshFgDrawable() {

		if (amount < 0 || limit < 0)
			return;

		meterFg = (amount > limit) ? meterFgOverLimit : meterFgBelowLimit;

		// Before layout the width is 0, so only the fill drawable is chosen; onSizeChanged calls
		// this again to set the bounds.
		if (getWidth() > 0) {

			double percentage = amount / limit;

			float w = getWidth() * WHERE_IS_100_PERCENT;

			// Tiny positive ratios are raised to 1% so a small spend still shows a fill.
			if (percentage < 0.01 && percentage > 0.0) {
				percentage = 0.01;
			}

			int fgWidth;

			if (percentage > 1.0) {
				// With WHERE_IS_100_PERCENT at 1, w equals the full width and the log term is
				// multiplied by 0, so any ratio over 100% fills the whole width. Example: width
				// 200, amount 150 and limit 100 give 200.
				fgWidth = (int) (w + Math.log10(percentage) * (getWidth() - w));
			} else {
				// Example: width 200, amount 25 and limit 100 give 50 px.
				fgWidth = (int) (w * percentage);
			}

			// The fill is clamped to the view width, and a non-zero fill narrower than the
			// drawable's intrinsic width is widened to it. A zero fill stays empty.
			if (fgWidth > getWidth()) {
				fgWidth = getWidth();
			} else if (fgWidth < meterFg.getIntrinsicWidth() && fgWidth != 0) {
				fgWidth = meterFg.getIntrinsicWidth();
			}

			meterFg.setBounds(0, 0, fgWidth, getHeight());

			// Example: dateProgress 0.5 on width 200 puts the marker's left edge at 100.
			int dateProgressPos = (int) (w * dateProgress);
			meterDateProgressLine.setBounds(dateProgressPos, 0, dateProgressPos
					+ meterDateProgressLine.getIntrinsicWidth(), getHeight());
		}
	}

}
