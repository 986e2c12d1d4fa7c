/*
 * Links cash flows to tags in cash_flow_tag_table and hands the TagDao passed in by CashFlowDao to
 * the generic one-to-many items base.
 */
package pl.calvenix.db.dao;

import pl.calvenix.db.dao.generic.BaseOneToManyItemsDao;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Tag;

public class CashFlowTagDao extends BaseOneToManyItemsDao<CashFlow, Tag, TagDao> {
	public static final String TABLE_NAME = "cash_flow_tag_table";

	public CashFlowTagDao(TagDao manyDao) {
		super(manyDao);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
