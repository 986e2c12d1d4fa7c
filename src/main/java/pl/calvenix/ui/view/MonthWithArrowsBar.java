/*
 * A horizontal bar shows a month name and year between two arrows and holds the month being
 * viewed. `initDate` sets that month, and the arrows step it back or forward, unless an
 * `OnArrowsClickListener` takes over the clicks. Each change updates the label and then tells the
 * `OnMonthChangedListener`. The month stays null until `initDate` runs, so `initDate` must come
 * before any stepping. Static helpers turn one or two months into SQL WHERE fragments covering a
 * month range, using a `QueryConfig` and `DateUtils`.
 */
package pl.calvenix.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import pl.calvenix.R;
import pl.calvenix.util.DateUtils;

public class MonthWithArrowsBar extends LinearLayout {
	
	/**
	 * Settings for the SQL helpers. `monthStart` is passed to `DateUtils` to compute month bounds,
	 * and `truncateToMonthYear` makes each bound go through `DateUtils.getMonthYearForDate` as
	 * well.
	 */
	public static class QueryConfig {
		public final int monthStart;
		public final boolean truncateToMonthYear;
		
		public QueryConfig(int monthStart, boolean truncate) {
			this.monthStart = monthStart;
			this.truncateToMonthYear = truncate;
		}
	}
	
	public interface OnMonthChangedListener {
		void onMonthChanged(Date date);
	}
	
	/**
	 * Receives arrow clicks in place of the bar's own stepping: true for the next arrow, false for
	 * the previous one.
	 */
	public interface OnArrowsClickListener {
		void onMonthChangedForNext(boolean next);
	}

	public interface MonthYearDateProvider {
		Date getDate();
	}
	
	private View prevArrow;
	private TextView textView;
	private View nextArrow;
	
	/**
	 * The displayed month, as returned by `DateUtils.getRawDateForMonth`; null until `initDate` is
	 * called.
	 */
	private Date date;
	/**
	 * Month names indexed by `Calendar.MONTH`, so index 0 is January.
	 */
	private String months[];
	
	private OnMonthChangedListener onMonthChangedListener;
	private OnArrowsClickListener onArrowsClickListener;
	

	public MonthWithArrowsBar(Context context) {
		super(context);
		init();
	}

	public MonthWithArrowsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public MonthWithArrowsBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public Date getDate() {
		return this.date;
	}

	private void init() {
		// Inflating with `attachToRoot` true adds the layout's children to this bar, so lookups
		// through `view` search this bar.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.month_with_arrows_bar, this, true);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.bg_whitebar);
		setGravity(Gravity.CENTER_VERTICAL);

		prevArrow = view.findViewById(R.id.prevArrow);
		textView = (TextView)view.findViewById(R.id.textView);
		nextArrow = view.findViewById(R.id.nextArrow);
		
		// When an arrows listener is set, a click only reports the direction and leaves the date
		// alone; the listener may then call `previousMonth` or `nextMonth` itself.
		prevArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onArrowsClickListener != null) {
					onArrowsClickListener.onMonthChangedForNext(false);
				} else {
					previousMonth();
				}
			}
		});
		
		nextArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onArrowsClickListener != null) {
					onArrowsClickListener.onMonthChangedForNext(true);
				} else {
					nextMonth();
				}
			}
		});
		
		months = getContext().getResources().getStringArray(R.array.months);
	}
	
	/**
	 * `Calendar.add` carries across years, so January minus one month becomes December of the
	 * previous year.
	 */
	private void changeMonth(int monthsToAdd) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, monthsToAdd);
		date = cal.getTime();
	}

	/**
	 * Builds a label such as the third name in `months` followed by a space and the year. The
	 * listener fires after the label is set, both on `initDate` and on every step.
	 */
	private void refreshAndNotify() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		textView.setText(new StringBuilder(String.valueOf(months[month])).append(' ').append(String.valueOf(year)).toString());
		
		if (onMonthChangedListener != null) {
			onMonthChangedListener.onMonthChanged(date);
		}
	}
	
	public void initDate() {
		initDate(new Date());
	}
	
	/**
	 * A null argument falls back to the current date.
	 */
	public void initDate(Date newDate) {
		if (newDate == null) {
			initDate();
		} else {
			date = DateUtils.getRawDateForMonth(newDate);
			refreshAndNotify();
		}
	}
	
	public void previousMonth() {
		changeMonth(-1);
		refreshAndNotify();
	}
	
	public void nextMonth() {
		changeMonth(+1);
		refreshAndNotify();
	}
	
	public void setPreviousArrowEnabled(boolean isEnabled) {
		// `INVISIBLE` keeps the arrow's space so the label does not shift, and disabling it blocks
		// clicks.
		prevArrow.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
		prevArrow.setEnabled(isEnabled);
	}
	
	public void setNextArrowEnabled(boolean isEnabled) {
		nextArrow.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
		nextArrow.setEnabled(isEnabled);
	}

	public void setOnMonthChangedListener(OnMonthChangedListener onMonthChangedListener) {
		this.onMonthChangedListener = onMonthChangedListener;
	}
	
	public void setOnArrowsClickListener(OnArrowsClickListener listener) {
		this.onArrowsClickListener = listener;
	}
	
	/**
	 * Spans several months: the lower bound comes from the start of the first month and the upper
	 * bound from the end of the second.
	 */
	public static String getWhereMonthSqlQueryStringForFieldWithBothMonths(String field, Date monthDate1, Date monthDate2, QueryConfig queryConfig) {
		return new StringBuilder()
				.append(getWhereMonthSqlQueryStringForField(field, monthDate1, true, queryConfig))
				.append(" AND ")
				.append(getWhereMonthSqlQueryStringForField(field, monthDate2, false, queryConfig))
				.toString();
	}
	
	/**
	 * Limits `field` to a single month by joining that month's lower and upper bounds.
	 */
	public static String getWhereMonthSqlQueryStringForField(String field, Date monthDate, QueryConfig queryConfig) {		
		return new StringBuilder()
				.append(getWhereMonthSqlQueryStringForField(field, monthDate, true, queryConfig))
				.append(" AND ")
				.append(getWhereMonthSqlQueryStringForField(field, monthDate, false, queryConfig))
				.toString();
	}
	
	/**
	 * Builds one side of a half-open range. A true `startMonth` gives an inclusive `>=` on the
	 * month start, and false gives an exclusive `<` on the month end, so values equal to the end
	 * belong to the next month.
	 */
	public static String getWhereMonthSqlQueryStringForField(String field, Date monthDate, boolean startMonth, QueryConfig queryConfig) {
		Date startDate = null;
		Date endDate = null;
		
		if (startMonth) {
			//1) Get start of the month date
			startDate = DateUtils.getStartDateForMonth(monthDate, queryConfig.monthStart);
			
			//2) Truncate to month and year if needed
			if (queryConfig.truncateToMonthYear) {
				startDate = DateUtils.getMonthYearForDate(startDate, queryConfig.monthStart);
			}
			
			//3) Format string for db
			String startString = DateUtils.formatDateForDb(startDate);
			
			return new StringBuilder()
					.append(field).append(" >= ").append("'").append(startString).append("'")
					.toString();
		} else {
			//1) Get end of the month date
			endDate = DateUtils.getEndDateForMonth(monthDate, queryConfig.monthStart);
			
			//2) Truncate to month and year if needed
			if (queryConfig.truncateToMonthYear) {
				endDate = DateUtils.getMonthYearForDate(endDate, queryConfig.monthStart);
			}
			
			//3) Format string for db
			String endString = DateUtils.formatDateForDb(endDate);
			
			return new StringBuilder()
					.append(field).append(" < ").append("'").append(endString).append("'")
					.toString();
		}
	}
}
