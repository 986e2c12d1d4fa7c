/*
 * Names the table in which the generic one-to-many dates base keeps each cash flow's paid dates.
 */
package pl.calvenix.db.dao;

import pl.calvenix.db.dao.generic.BaseOneToManyDatesDao;
import pl.calvenix.model.CashFlow;

public class CashFlowPaidDateDao extends BaseOneToManyDatesDao<CashFlow> {
	public static final String TABLE_NAME = "cash_flow_paid_date_table";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
