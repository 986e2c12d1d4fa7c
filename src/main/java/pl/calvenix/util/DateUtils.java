/*
 * Formats and parses dates through shared SimpleDateFormat patterns, and works out budget periods
 * whose month begins on a configurable day, monthStart. The format and parse helpers lock each
 * shared formatter while using it, and turn any failure into an empty string or null. The period
 * methods share one rule: below UserPrefsDao.MONTH_START_THRESHOLD a period takes the month it
 * starts in, otherwise the month it ends in. So a date is first shifted to its period's month and
 * then handed to getStartDateForMonth or getEndDateForMonth. Other helpers read distinct months
 * from the database and build today, yesterday or relative-time labels from string resources.
 */
package pl.calvenix.util;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.calvenix.R;
import pl.calvenix.api.dao.generic.UserPrefsDao;
import pl.calvenix.db.DbHelper;
import pl.calvenix.ui.view.MonthWithArrowsBar;

public class DateUtils {

	public static final String AVAILABLE_DATES_PREFERENCE_KEY = "available_dates";
	
	/**
	 * Matches the '%m-%Y' strings produced by the query in getDatesWithCashflowOrBudget, e.g.
	 * 03-2021.
	 */
	public static final SimpleDateFormat MONTHYEAR_DATE_FORMAT = new SimpleDateFormat("MM-yyyy");  
	
	public static final SimpleDateFormat YEARMONTH_DATE_FORMAT = new SimpleDateFormat("yyyyMM");  
	
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    
    public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    /**
     * Year-first with zero padding, so these strings sort as text in date order.
     */
    public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    
    public static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    
    /**
     * Day and month names come from the default locale when the class loads, since no Locale is
     * passed.
     */
    public static final SimpleDateFormat HEADER_DATE_FORMAT = new SimpleDateFormat("EEEE, d MMMM");
    
    public static final SimpleDateFormat PAYMENTS_DATE_FORMAT = new SimpleDateFormat("d MMMM");
    
    public static final SimpleDateFormat TAG_LIMIT_DATE_FORMAT = new SimpleDateFormat("MMMMM, yyyy");
    
    public static final SimpleDateFormat ONLY_YEAR_DATE_FORMAT = new SimpleDateFormat("yyyy");
    
    public static final SimpleDateFormat ONLY_MONTH_DATE_FORMAT = new SimpleDateFormat("MMMM");

    public static final String formatDate(Date date, SimpleDateFormat dateFormat) {
    	// SimpleDateFormat keeps mutable state, so each shared instance is locked while in use;
    	// any exception ends as an empty string.
    	synchronized (dateFormat) {
	        String ret = "";
	        try {
	            ret = dateFormat.format(date);
	        } catch (Exception ex) {
	        }
	        return ret;
    	}
    }
    
    public static final String formatPaymentsDate(Date date) {
    	return formatDate(date, PAYMENTS_DATE_FORMAT);
    }
    
    public static final String formatMonthYearDate(Date date) {
    		return formatDate(date, MONTHYEAR_DATE_FORMAT);		
    	}    
    
    public static final String formatYearMonthDate(Date date) {
		return formatDate(date, YEARMONTH_DATE_FORMAT);		
	}    
    
    public static final String formatDate(Date date) {
    	return formatDate(date, DATE_FORMAT);
    }    
    
    public static final String formatDateForHeader(Date date) {
    	return formatDate(date, HEADER_DATE_FORMAT);
    }    
    
    public static final String formatDateTime(Date date) {
    	return formatDate(date, DATETIME_FORMAT);
    }
    
    public static final String formatDateForDb(Date date) {
    	return formatDate(date, DB_DATE_FORMAT);
    }
    
    public static final String formatDateTimeForDb(Date date) {
    	return formatDate(date, DB_DATETIME_FORMAT);
    }
    
    public static final String formatDateForTagLimit(Date date) {
    	return formatDate(date, TAG_LIMIT_DATE_FORMAT);
    }
    
    public static final String formatDateForYearOnly(Date date) {
    	return formatDate(date, ONLY_YEAR_DATE_FORMAT);
    }
    
    public static final String formatDateForMonthOnly(Date date) {
    	return formatDate(date, ONLY_MONTH_DATE_FORMAT);
    }
    
    public static final Date parseDate(String str, SimpleDateFormat dateFormat) {
    	// Uses the same locking as formatDate; text that does not parse gives null, so callers
    	// must check for it. The formats are lenient by default, so 13-2021 rolls over to January
    	// 2022 rather than failing.
    	synchronized (dateFormat) {
	        Date ret = null;
	        try {
	            ret = dateFormat.parse(str);
	        } catch (Exception ex) {
	        }
	        return ret;
    	}
    }   
    
    public static final Date parseMontYearDate(String str) {
		return parseDate(str, MONTHYEAR_DATE_FORMAT);		
	} 
    
    public static final Date parseDate(String str) {
    	return parseDate(str, DATE_FORMAT);
    }
    
    public static final Date parseDateTime(String str) {
    	return parseDate(str, DATETIME_FORMAT);
    }
    
    public static final Date parseDateFromDb(String str) {
    	return parseDate(str, DB_DATE_FORMAT);
    }
    
    public static final Date parseDateTimeFromDb(String str) {
    	return parseDate(str, DB_DATETIME_FORMAT);
    }   
      
    public static ArrayList<Date> getDatesWithCashflowOrBudget(DbHelper dbHelper) {
    	ArrayList<Date> dates = new ArrayList<Date>();   	

		// UNION drops month strings that appear in both tables; each row must be in MM-yyyy form
		// to match MONTHYEAR_DATE_FORMAT.
		String sql = "SELECT DISTINCT strftime('%m-%Y', cash_flow_planned_date_table.many) FROM cash_flow_planned_date_table UNION SELECT DISTINCT budget_table.month_year FROM budget_table";
		
		Cursor c = null;
		try {
			c = dbHelper.getDb().rawQuery(sql, null);
			// On an empty result the cursor is already after the last row, so the loop does not
			// run.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Date tempDate = DateUtils.parseMontYearDate(c.getString(0));
				// Rows that fail to parse, including NULL columns, are skipped.
				if (tempDate != null)  dates.add(tempDate);
				c.moveToNext();
			}
		} catch (Exception ex) {
			// A query error is printed, and the dates gathered before it are still returned.
			ex.printStackTrace();
		} finally {
		      if (c != null) {
		          c.close();
		      }
		  }	    	
	
    	// Guarantees at least one entry: midnight on the first day of the current month.
    	if (dates.isEmpty()) dates.add(DateUtils.getRawDateForMonth(new Date()));

		return dates;
	}    
  
       
    public static Date getRawDateForMonth(Date newDate) {
		Calendar time = Calendar.getInstance();
		time.setTime(newDate);
		int y = time.get(Calendar.YEAR);
		int m = time.get(Calendar.MONTH);

		// clear() also zeroes milliseconds, so 15 March 2021 14:30:05.250 becomes 1 March 2021
		// 00:00:00.000.
		time.clear();
		time.set(y, m, 1, 0, 0, 0);

		return time.getTime();
	}
  
	public static String getDateTodayYestardayOrOlder(Context context, Date date) {
		if (date == null) return "";
		
	    String ret = "";
	    
        GregorianCalendar cal    = new GregorianCalendar();
        GregorianCalendar today  = new GregorianCalendar();
        
        today.setTime(new Date());
        cal.setTime(date);   
        
        // Today and yesterday are only matched within the current year, and comparing DAY_OF_YEAR
        // ignores the time of day.
        if (cal.get(GregorianCalendar.YEAR) == today.get(GregorianCalendar.YEAR)) {
	        if (cal.get(GregorianCalendar.DAY_OF_YEAR) == today.get(GregorianCalendar.DAY_OF_YEAR)) {
	        	ret = context.getString(R.string.payments_today_date);
	        } else {
	        	if (cal.get(GregorianCalendar.DAY_OF_YEAR)+1 == today.get(GregorianCalendar.DAY_OF_YEAR)) {
	        		ret = context.getString(R.string.payments_yesterday_date);
	        	} else {
	        		ret = formatPaymentsDate(date);
	        	}
	        }
        } else {
        	ret = formatPaymentsDate(date);
        }
        
        return ret;
    }	
	
    public static Calendar getInitializedCalendar(Date time) {
    	Calendar cal= new GregorianCalendar(); 	    	    	
    	
    	if (time != null) cal.setTime(time);
    	
    	// Set time to 01:01:01.001 on the first day of the month
    	cal.set(Calendar.MILLISECOND, 1);            
    	cal.set(Calendar.SECOND, 1);            
    	cal.set(Calendar.MINUTE, 1);            
    	cal.set(Calendar.HOUR_OF_DAY, 1);                	
    	cal.set(Calendar.DATE, 1);
    	
    	return cal;
    }    
    
    public static Calendar getInitializedCalendar() {
    	return getInitializedCalendar(null);
    }  
    
	public static String getRelativeTime(Context context, Date date) {
		String result = "";
		
		if (date == null) return result;

        // Negative means the date is in the past; the sign is kept in inThePast so the buckets
        // below only see a magnitude.
        long ms = date.getTime() - System.currentTimeMillis();
        boolean inThePast = false;
        if (ms < 0) {
            ms = -ms;
            inThePast = true;
        }

        int resid;
        int data;

        if (ms < 3600000) { // 1h
            // Division truncates, so 59 min 59 s gives 59, and anything under a minute gives 0.
            data = (int) (ms / 60000f);
            resid = R.plurals.time_minutes;
        } else if (ms < 86400000) { // 1d
            data = (int) (ms / 3600000f);
            resid = R.plurals.time_hours;
        } else if (ms < 2563200000L) { // 356d / 12
            data = (int) (ms / 86400000f);
            resid = R.plurals.time_days;
        } else if (ms < 30758400000L) { // 356d
            // For example, 45 days is 3,888,000,000 ms, which falls in this branch and gives data
            // = 1.
            data = (int) (ms / 2563200000f);
            resid = R.plurals.time_months;
        } else {
            data = (int) (ms / 30758400000f);
            resid = R.plurals.time_years;
        }
        
        // The first count picks the plural form and the second fills its placeholder.
        String relativeDate = context.getResources().getQuantityString(resid, data, data); 

        if (inThePast)
            result = context.getResources().getString(R.string.time_ago, relativeDate);
        else 
        	result = context.getResources().getString(R.string.time_in, relativeDate);   
        
		return result;
	}  	
	
	public static Date getStartDateForMonth(Date date, int monthStart) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);	
		
		// At or above the threshold the period starts in the month before the one given.
		if (monthStart >= UserPrefsDao.MONTH_START_THRESHOLD) {
			cal.add(Calendar.MONTH, -1);			
		}				
		
		// Clamps monthStart to the month's length, so monthStart 30 in February 2021 gives the
		// 28th.
		cal.set(Calendar.DAY_OF_MONTH, monthStart > cal.getActualMaximum(Calendar.DAY_OF_MONTH) ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) : monthStart);
		// Zeroes hour, minute and second; milliseconds keep the input's value.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		
		return cal.getTime();
	}	
	
	public static Date increaseByMonth(Date date, int dif) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);	
		
		cal.add(Calendar.MONTH, dif);
		
		return cal.getTime();
	}	
	
	public static Date getEndDateForMonth(Date date, int monthStart) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);	
		
		// Below the threshold the period ends in the month after the one given, on day monthStart
		// at 23:59:59.
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			cal.add(Calendar.MONTH, 1);			
		}
		
		cal.set(Calendar.DAY_OF_MONTH, monthStart > cal.getActualMaximum(Calendar.DAY_OF_MONTH) ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) : monthStart);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		
		return cal.getTime();
	}	
	
	public static Date getMonthStartForDate(Date date, MonthWithArrowsBar.QueryConfig queryConfig) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);	

		int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
		
		// Moves the date into its period's month. If 10 is below the threshold, 5 May goes back to
		// April, and getStartDateForMonth then returns 10 April 00:00:00.
		if (queryConfig.monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			if (day_of_month < queryConfig.monthStart) {
				cal.add(Calendar.MONTH, -1);
			}
		} else {
			if (day_of_month >= queryConfig.monthStart) {
				cal.add(Calendar.MONTH, 1);
			}
		}
		
		return getStartDateForMonth(cal.getTime(), queryConfig.monthStart);
	}	
	
	public static Date getMonthEndForDate(Date date, int monthStart) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
		
		// Same period shift as getMonthStartForDate, then the end of that period is taken.
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			if (day_of_month < monthStart) {
				cal.add(Calendar.MONTH, -1);
			}
		} else {
			if (day_of_month >= monthStart) {
				cal.add(Calendar.MONTH, 1);
			}		
		}
		
		return getEndDateForMonth(cal.getTime(), monthStart);
	}	
	
	public static int daysToEndOfMonth(int monthStart) {
		int ret = 0;
		
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		
		Date monthEnd = getMonthEndForDate(today.getTime(), monthStart);
		Calendar end = Calendar.getInstance();
		end.setTime(monthEnd);
		
		int todayYear = today.get(Calendar.YEAR);
		int endYear = end.get(Calendar.YEAR);
		
		// Adds the days left in each year until the end year. Today 30 December (day 364 of 365)
		// to an end on 9 January adds 2 here, then 9 - 1 = 8 below, for 10.
		while(todayYear < endYear) {
			ret+=today.getActualMaximum(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) + 1;
			todayYear++;
			// today now stands on 1 January of the next year, which the final subtraction counts
			// from.
			today.set(Calendar.DAY_OF_YEAR, 1);
			today.set(Calendar.YEAR, todayYear);
		}
		
		int todayDays = today.get(Calendar.DAY_OF_YEAR);
		int endDays = end.get(Calendar.DAY_OF_YEAR);
		
		ret+=endDays - todayDays;
		
		return ret;
	}	
	
	public static int monthForDate(Date date, int monthStart) {
		Date date1 = null;
		
		// Returns Calendar's zero-based month (0 = January) of the period's start or end,
		// following the threshold rule.
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			date1 = getStartDateForMonth(date, monthStart);			
		} else {
			date1 = getEndDateForMonth(date, monthStart);
		}				
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);		
	
		return cal1.get(Calendar.MONTH);	
	}	
	
	public static int monthsToDate(Date date, int monthStart) {
		Date date1 = new Date();
		Date date2 = null;
		
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			date2 = getStartDateForMonth(date1, monthStart);			
		} else {
			date2 = getEndDateForMonth(date1, monthStart);			
		}
		
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			date1 = getStartDateForMonth(date, monthStart);			
		} else {
			date1 = getEndDateForMonth(date, monthStart);
		}				
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		
		// year*12+month gives a linear month index; a period in March 2022 against a current
		// January 2022 gives 2.
		return ((cal1.get(Calendar.YEAR)*12) + cal1.get(Calendar.MONTH)) - ((cal2.get(Calendar.YEAR)*12) + cal2.get(Calendar.MONTH));
	}	  
	
	public static Date fixDate(Date date, int monthStart) {
		Date date1 = new Date();
		
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date);
		
		// A date on day 1 takes today's day of month instead. Calendar is lenient, so day 31 in
		// February 2021 rolls to 3 March.
		if (cal2.get(Calendar.DAY_OF_MONTH) == 1) {
			cal2.set(Calendar.DAY_OF_MONTH, cal1.get(Calendar.DAY_OF_MONTH));
		}
		
		int day_of_month = cal2.get(Calendar.DAY_OF_MONTH);
		
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			if (day_of_month < monthStart) {
				cal2.add(Calendar.MONTH, -1);
			}
		} else {
			if (day_of_month >= monthStart) {
				cal2.add(Calendar.MONTH, 1);
			}		
		}
		
		return cal2.getTime();
	}	   
	
	public static Date getCurrentMonthYear(int monthStart) {
		Date date = new Date();
		
		return getMonthYearForDate(date, monthStart);
	}	

	public static Date getMonthYearForDate(Date date, int monthStart) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
		
		if (monthStart < UserPrefsDao.MONTH_START_THRESHOLD) {
			if (day_of_month < monthStart) {
				cal.add(Calendar.MONTH, -1);
			}
		} else {
			if (day_of_month >= monthStart) {
				cal.add(Calendar.MONTH, 1);
			}		
		}
		
		// Midnight on the first of the period's month; milliseconds are left as they were.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		
		return cal.getTime();
	}
	
	public static int monthsBetweenDatesDate(Date date1, Date date2, int monthStart) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date2);
		
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date1);
		
		// Returns date2's month index minus date1's, so November 2021 to February 2022 gives 3.
		return (cal1.get(Calendar.YEAR)*12 + cal1.get(Calendar.MONTH)) - (cal2.get(Calendar.YEAR)*12 + cal2.get(Calendar.MONTH));
	}
}
