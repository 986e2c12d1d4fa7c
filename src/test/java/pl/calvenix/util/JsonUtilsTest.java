package pl.calvenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.calvenix.db.dao.CashFlowDao;
import pl.calvenix.db.dao.GroupBudgetDao;
import pl.calvenix.db.dao.PeriodBudgetDao;
import pl.calvenix.db.dao.TagDao;
import pl.calvenix.model.Budget;
import pl.calvenix.model.CashFlow;
import pl.calvenix.model.Group;
import pl.calvenix.model.GroupBudget;
import pl.calvenix.model.PeriodBudget;
import pl.calvenix.model.Tag;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	/** A monthly tag limit has no dates and no budget id: they travel as JSON null and come back as null. */
	@Test
	public void nullAndAbsentValuesReadAsNullOrZero() throws Exception {
		PeriodBudget monthly = new PeriodBudget();
		monthly.setBudget(new Budget());
		monthly.setTag(new Tag());
		PeriodBudgetDao dao = new PeriodBudgetDao();
		JSONObject json = dao.getJSONObject(monthly);
		assertTrue(json.has("end_date") && json.isNull("end_date") && json.isNull("id_budget"));

		PeriodBudget read = new PeriodBudget();
		dao.fromJSON(json, read);
		assertNull(read.getStartDate());
		assertNull(read.getEndDate());
		assertNull(read.getBudget().getGUID());

		json = new JSONObject("{\"id\":\"pb\"}");
		dao.fromJSON(json, read);
		assertNull(read.getDescription());
		assertEquals(0, read.getAmount(), 0);

		// GroupBudgetDao writes the repeat flag as a boolean and reads it back as an int.
		GroupBudget groupBudget = new GroupBudget();
		groupBudget.setRepeatEveryMonth(true);
		groupBudget.setBudget(new Budget());
		groupBudget.setGroup(new Group());
		GroupBudget groupBudgetRead = new GroupBudget();
		new GroupBudgetDao().fromJSON(new GroupBudgetDao().getJSONObject(groupBudget), groupBudgetRead);
		assertTrue(groupBudgetRead.isRepeatEveryMonth());
	}

	@Test
	public void datesRoundTripAndMissingDateListsAreEmpty() throws Exception {
		PeriodBudget range = new PeriodBudget();
		range.setStartDate(DateUtils.parseDate("05-03-2024"));
		range.setEndDate(DateUtils.parseDate("20-03-2024"));
		range.setBudget(new Budget());
		range.setTag(new Tag());
		PeriodBudgetDao dao = new PeriodBudgetDao();
		JSONObject json = dao.getJSONObject(range);
		assertEquals("05-03-2024", json.getString("start_date"));
		PeriodBudget read = new PeriodBudget();
		dao.fromJSON(json, read);
		assertEquals(range.getEndDate(), read.getEndDate());

		CashFlow cashFlow = new CashFlow();
		new CashFlowDao(new TagDao()).fromJSON(new JSONObject("{\"id\":\"cf\",\"tags\":[],\"amount\":-5,"
				+ "\"insert_date\":\"05-03-2024\",\"end_date\":\"\",\"paid_dates\":[\"05-03-2024\"],"
				+ "\"repeat\":{\"period\":\"month\",\"count\":1},\"remind\":{\"type\":[\"notification\"],\"period\":\"day\",\"count\":1}}"),
				cashFlow);
		assertNull(cashFlow.getEndDate());
		assertEquals(0, cashFlow.getExcludedDates().size());
		assertEquals(Arrays.asList(DateUtils.parseDate("05-03-2024")), cashFlow.getPaidDates());
		assertEquals(Arrays.asList("notification"), cashFlow.getRemindType());
		// Downloaded repeating items are saved right away, which iterates the excluded dates.
		assertEquals(12 + 1, CashFlowDao.generatePlannedDates(cashFlow).size());
	}
}
