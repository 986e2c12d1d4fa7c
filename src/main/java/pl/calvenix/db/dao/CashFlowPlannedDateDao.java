/*
 * Names the table holding each cash flow's planned dates, which CashFlowDao regenerates on insert
 * or update.
 */
package pl.calvenix.db.dao;

import pl.calvenix.db.dao.generic.BaseOneToManyDatesDao;
import pl.calvenix.model.CashFlow;

public class CashFlowPlannedDateDao extends BaseOneToManyDatesDao<CashFlow> {
	public static final String TABLE_NAME = "cash_flow_planned_date_table";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
