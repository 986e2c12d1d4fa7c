package pl.calvenix.model;

import java.util.Date;

import pl.calvenix.model.generic.GlobalEntity;

/**
 * Limit for one tag, either over a date range (with an empty Budget) or repeated monthly from a
 * Budget (with null dates).
 */
public class PeriodBudget extends GlobalEntity {
	private double amount;
	private Date startDate;
	private Date endDate;
	private String description;
	private boolean repeatEveryMonth;
	private Budget budget;
	private Tag tag;

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRepeatEveryMonth(boolean repeatEveryMonth) {
		this.repeatEveryMonth = repeatEveryMonth;
	}

	public void setBudget(Budget budget) {
		this.budget = budget;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public double getAmount() {
		return amount;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRepeatEveryMonth() {
		return repeatEveryMonth;
	}

	public Budget getBudget() {
		return budget;
	}

	public Tag getTag() {
		return tag;
	}
}
