/*
 * Holds an amount and a monthly-repeat flag for a GlobalEntityFromGroup, with a link to a Budget;
 * it only stores values.
 */
package pl.calvenix.model;

import pl.calvenix.model.generic.GlobalEntityFromGroup;

/**
 * Budget for a cash flow group
 */
public class GroupBudget extends GlobalEntityFromGroup {
    private double amount;
    private boolean repeatEveryMonth;
    /**
     * Refers to a Budget object and is null until setBudget is called.
     */
    private Budget budget;

    public void setAmount(double amoung) {
        this.amount = amoung;
    }

    public void setRepeatEveryMonth(boolean repeatEveryMonth) {
        this.repeatEveryMonth = repeatEveryMonth;
    }

    public void setBudget(Budget budget) {
        this.budget = budget;
    }

    public double getAmount() {
        return amount;
    }

    public boolean isRepeatEveryMonth() {
        return repeatEveryMonth;
    }

    public Budget getBudget() {
        return budget;
    }


}
