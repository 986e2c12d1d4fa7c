/*
 * Draws a six-month bar chart: three horizontal lines with amount labels, month labels under the
 * lowest line, and one nine-patch bar per month scaled against topValue. init takes the values,
 * derives a rounded top scale and a middle label from their maximum, builds six short month names
 * ending at currentMonth, and invalidates. onDraw reads mValues, amountTitles, monthTitles and
 * topValue. Until init runs, every value is zero and topValue is 0, so no bars are drawn.
 */
package pl.calvenix.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Locale;

import pl.calvenix.R;
import pl.calvenix.util.Utils;

public class BarChartView extends View {

	private int[] mValues;

	private String[] amountTitles;

	private String[] monthTitles;

	private NinePatchDrawable barDrawable;

	private Drawable arrowHead, arrowBody;

	private Paint textPaint;

	private Paint linePaint;

	private int topValue;

	private final int LINE_WIDTH;

	private Rect fillRect;

	public BarChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LINE_WIDTH = Utils.getPixels(context, 1);
		Resources res = getResources();
		float textSize = res.getDimensionPixelSize(R.dimen.barChartTextDimension);

		textPaint = new Paint();
		textPaint.setColor(res.getColor(R.color.bar_chart_text_color));
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(res.getColor(R.color.bar_chart_line_color));
		linePaint.setStrokeWidth(LINE_WIDTH);
		linePaint.setAntiAlias(true);
		topValue = 0;

		fillRect = new Rect();
		barDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.wykres);
		arrowHead = getResources().getDrawable(R.drawable.graph_arrow);
		arrowBody = getResources().getDrawable(R.drawable.graph_arrow_stem);

		amountTitles = new String[] { "0", "0", "0" };
		monthTitles = new String[] { "", "", "", "", "", "" };
		mValues = new int[6];
	}

	public BarChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BarChartView(Context context) {
		this(context, null);
	}

	/**
	 * onDraw reads mValues[0] to mValues[5], so values needs at least six entries. currentMonth
	 * indexes the locale's short month names and must lie in 0 to 11.
	 */
	public void init(String currency, int currentMonth, int[] values) {

		mValues = values;

		// amount titles
		int max = getMaxValueFromArray(values);
		int increase = 0;
		int restIncrease = 0;

		// Picks the largest power of ten from 10 to 1,000,000 that fits into max and keeps the
		// remainder. For max from 1 to 9 no branch matches, so both stay 0 and the scale is max
		// itself.
		if (max / 1000000 != 0) {
			restIncrease = max % 1000000;
			increase = 1000000;
		} else if (max / 100000 != 0) {
			restIncrease = max % 100000;
			increase = 100000;
		} else if (max / 10000 != 0) {
			restIncrease = max % 10000;
			increase = 10000;
		} else if (max / 1000 != 0) {
			restIncrease = max % 1000;
			increase = 1000;
		} else if (max / 100 != 0) {
			restIncrease = max % 100;
			increase = 100;
		} else if (max / 10 != 0) {
			restIncrease = max % 10;
			increase = 10;
		} else if (max == 0) {
			increase = restIncrease = 0;
		}

		int largeAmount = max - restIncrease;
		// Rounds the scale up one step when the remainder is large relative to it. Example: max
		// 3450 gives 3000 with remainder 450, and 3000 < 3600, so the top is 4000. For max 3100,
		// 3000 ≥ 800, so the top stays 3000.
		if (largeAmount > 0 && restIncrease > 0 && largeAmount < (restIncrease * 8)) {
			largeAmount += increase;
		}

		topValue = largeAmount;
		int middleVal = largeAmount / 2;

		amountTitles = new String[] { topValue + " " + currency, middleVal + " " + currency, "0 " + currency };

		// month titles
		String[] shortMonthNames = new DateFormatSymbols(Locale.getDefault()).getShortMonths();
		monthTitles = new String[6];

		for (int i = 0; i < 6; i++) {

			int current;
			// Example: currentMonth 2 gives a deviation of -3, so i=0 maps to 9 after adding 12
			// and i=5 maps to 2. The last column is the current month, and earlier months wrap
			// back into the previous year.
			int constantDeviation = currentMonth - 5;
			if (i + constantDeviation < 0) {
				current = i + constantDeviation + 12;
			} else {
				current = i + constantDeviation;
			}
			monthTitles[i] = shortMonthNames[current] + ".";
		}
		invalidate();
	}

	private int getMaxValueFromArray(int[] array) {
		// Starting at 0 means an empty array or an array with no positive values yields 0.
		int candidate = 0;
		for (int value : array) {
			if (value > candidate) {
				candidate = value;
			}
		}
		return candidate;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The height is split into quarters. The lines sit at 1/4, 2/4 and 3/4, and
		// amountTitles[0] to [2] (top, middle, zero) are drawn a fifth of a quarter above each
		// line.
		int lineOffset = height / 4;
		// The left margin is a quarter of the width, widened to the widest amount label plus 25%
		// when that is larger.
		float maxAmountWidth = width * 4 / 16;
		// X & Y lines
		for (int i = 1; i < 4; i++) {
			if (amountTitles != null) {
				canvas.drawText(amountTitles[i - 1], 0, (i * lineOffset) - lineOffset / 5, textPaint);
				// title amounts

				float textWidth = textPaint.measureText(amountTitles[i - 1]);
				textWidth += textWidth / 4;
				if (textWidth > maxAmountWidth) {
					maxAmountWidth = textWidth;
				}
			}

			canvas.drawLine(0, i * lineOffset, width, i * lineOffset, linePaint);
		}

		// month texts
		int h = ((3 * lineOffset) + lineOffset / 3);

		// The width right of the margin is split into six equal columns.
		float xOffset = (width - maxAmountWidth) / 6;

		for (int i = 0; i < 6; i++) {
			canvas.drawText(monthTitles[i], (xOffset * i) + maxAmountWidth, h, textPaint);
			float textWidth = textPaint.measureText(monthTitles[i]);
			float bottomY = 3 * lineOffset + (LINE_WIDTH / 2);

			if (topValue > 0) {
				// A value equal to topValue reaches 2*lineOffset above the bottom, which is the
				// top line. Example: height 400 gives lineOffset 100, so half of topValue makes a
				// bar 100 px tall. The ratio uses integer division.
				float amountHeightMarker = bottomY - ((2 * lineOffset * mValues[i]) / topValue)
						- (LINE_WIDTH / 2);
				// The bar spans two-thirds of a column, centred on the midpoint of the month
				// label's width.
				fillRect.set((int) ((xOffset * i) + maxAmountWidth - (xOffset / 3) + textWidth / 2),
						(int) amountHeightMarker, (int) ((xOffset * i) + maxAmountWidth + (xOffset / 3) + textWidth
								/ 2), (int) bottomY);
				barDrawable.setBounds(fillRect);

				// The bounds are set for every month, but zero and negative values are not drawn.
				if (mValues[i] > 0) {
					barDrawable.draw(canvas);
				}
			}

		}

	}

}
