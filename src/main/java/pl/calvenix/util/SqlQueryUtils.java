package pl.calvenix.util;

import java.util.Date;

import pl.calvenix.db.dao.BudgetDao;
import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.GroupDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.SettingsDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.db.dao.generic.BaseSettingsDao;
import pl.calvenix.db.dao.generic.GlobalEntityDao;
import pl.calvenix.ui.view.MonthWithArrowsBar;

/**
 * SQL fragments shared by the screens. Callers build SQL text from them and pass no arguments.
 */
public class SqlQueryUtils {

	/**
	 * Planned dates of cash flows, each with its paid and excluded date when there is one (the
	 * same joins as the inline queries in LimitsListFragment).
	 */
	public static String getTableNameForCashFlowsWithPlannedAndPaidDates() {
		// SQLite takes == as =. Paid and excluded rows are joined on the same planned date, so
		// their columns are NULL when that date has no such row.
		return "cash_flow_planned_date_table"
				+ " JOIN cash_flow_table ON cash_flow_planned_date_table.one == cash_flow_table.guid"
				+ " LEFT JOIN cash_flow_paid_date_table ON cash_flow_table.guid = cash_flow_paid_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_paid_date_table.many"
				+ " LEFT JOIN cash_flow_excluded_date_table ON cash_flow_table.guid = cash_flow_excluded_date_table.one"
				+ " AND cash_flow_planned_date_table.many = cash_flow_excluded_date_table.many";
	}

	/**
	 * Planned dates in the month of the given date that are already realised: not excluded, of a
	 * cash flow that is not deleted, and either paid or paid automatically and not after today.
	 * For use with getTableNameForCashFlowsWithPlannedAndPaidDates.
	 */
	public static String getWhereForCashFlowsInGivenMonthAndNotInFutureAutomaticallyPaid(Date date,
			MonthWithArrowsBar.QueryConfig queryConfig) {
		// Today is fixed when the string is built, not when the query runs. The date comparison is
		// on text, so it holds only where the db date format sorts the way dates do.
		return "(" + MonthWithArrowsBar.getWhereMonthSqlQueryStringForField("cash_flow_planned_date_table.many", date, queryConfig)
				+ " AND cash_flow_excluded_date_table.many IS NULL"
				+ " AND " + getNotDeletedOnly(CashFlowDao.TABLE_NAME)
				+ " AND (cash_flow_paid_date_table.many IS NOT NULL"
				+ " OR (cash_flow_table.pay_automatically = 1 AND cash_flow_planned_date_table.many <= '"
				+ DateUtils.formatDateForDb(new Date()) + "')))";
	}

	/**
	 * GlobalEntityDao.GET_NOT_DELETED_ITEMS qualified with the table name.
	 */
	public static String getNotDeletedOnly(String tableName) {
		return tableName + "." + GlobalEntityDao.GET_NOT_DELETED_ITEMS;
	}

	/**
	 * True when the month stored in field as MM-yyyy is before monthYear (MM-yyyy).
	 */
	public static String monthYearFieldBeforeDate(String field, String monthYear) {
		// SUBSTR counts from 1: positions 4 to 7 give the year and 1 to 2 give the month. Both
		// sides become yyyyMM and so compare by year, then by month. Both need exactly the MM-yyyy
		// form.
		return "(SUBSTR(" + field + ",4,4) || SUBSTR(" + field + ",1,2)) < '" + monthYear.substring(3) + monthYear.substring(0, 2) + "'";
	}

	/**
	 * One row, one column: the number of rows that the next sync has to upload.
	 */
	public static String getItemsNeedingUpdateCountQuery() {
		String notSynced = "(" + GlobalEntityDao.GET_UPDATED_ITEMS + " OR " + GlobalEntityDao.GET_DELETED_ITEMS + ")";
		String[] tables = { BudgetDao.TABLE_NAME, CashFlowDao.TABLE_NAME, GroupDao.TABLE_NAME, GroupBudgetDao.TABLE_NAME,
				PeriodBudgetDao.TABLE_NAME, TagDao.TABLE_NAME };
		StringBuilder query = new StringBuilder("SELECT ");
		for (String table : tables) {
			// Each table adds its count and a trailing plus, and the settings count below ends the
			// sum. Settings use their own updated flag and are not checked for deletions.
			query.append("(SELECT COUNT(*) FROM ").append(table).append(" WHERE ").append(notSynced).append(") + ");
		}
		query.append("(SELECT COUNT(*) FROM ").append(SettingsDao.TABLE_NAME).append(" WHERE ")
				.append(BaseSettingsDao.GET_UPDATED_ITEMS).append(")");
		return query.toString();
	}
}
