/*
 * Holds a budget amount and a month-year string, with identity fields inherited from GlobalEntity;
 * the setters store values without checking them.
 */
package pl.calvenix.model;

import pl.calvenix.model.generic.GlobalEntity;

public class Budget extends GlobalEntity {

    private double amount;
    private String monthYear;

    public void setAmount(double amoung) {
        this.amount = amoung;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public double getAmount() {
        return amount;
    }

    public String getMonthYear() {
        return monthYear;
    }
}
