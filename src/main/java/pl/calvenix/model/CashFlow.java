/*
 * Models a money movement: an amount, a description, tags, creation and insert dates, an auto-pay
 * flag, and optional repeat and reminder schedules, plus date lists named excluded, paid and
 * planned. Repeat settings live in repeatPeriod and repeatCount, and reminder settings in
 * remindPeriod, remindCount and remindType. The helper methods turn each period enum into either a
 * Calendar field constant or an approximate length in milliseconds, so callers can step dates by
 * calendar units or by fixed durations. Only setRepeatCount alters its input; every other setter
 * stores the value or reference it is given.
 */
package pl.calvenix.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.calvenix.model.generic.GlobalEntityFromGroup;

public class CashFlow extends GlobalEntityFromGroup {

    /**
     * never marks a non-repeating flow, and isRepeatable treats a null period the same way.
     */
    public enum RepeatPeriod {day, week, month, year, never};

    public enum RemindTypes {notification, email};

    public enum RemindPeriod {day, week, never};

    /**
     * These are bounds and a default for the repeat count; setRepeatCount itself only lifts values
     * at or below zero to 1.
     */
    public static final int MIN_REPEAT_COUNT = 1;

    public static final int MAX_REPEAT_COUNT = 1000;

    public static final int DEFAULT_REPEAT_COUNT = 12;

    private ArrayList<Tag> tags;

    private double amount;

    private String description;

    private Date createDate;

    private Date insertDate;

    private boolean payAutomatically;

    /* Repeat */
    private RepeatPeriod repeatPeriod = RepeatPeriod.never;

    /**
     * Starts at 1, the same floor that setRepeatCount enforces.
     */
    private int repeatCount = 1;

    private Date endDate;

    private ArrayList<Date> excludedDates;

    private ArrayList<Date> paidDates;


    /**
     * Stays null until setRemindType is called, so callers of getRemindType must handle null; it
     * holds strings rather than RemindTypes values.
     */
    private ArrayList<String> remindType = null;

    private RemindPeriod remindPeriod = RemindPeriod.never;

    private int remindCount = 1;

    private ArrayList<Date> plannedDates;


    public boolean isRepeatable() {
        return !(repeatPeriod == null || repeatPeriod == RepeatPeriod.never);
    }

    /**
     * Maps week, month and year to their Calendar fields; day, never and a null period all fall
     * through to DAY_OF_YEAR.
     */
    public int getCalendarFieldFromRepeatPeriod() {
        if (repeatPeriod == RepeatPeriod.week)
            return Calendar.WEEK_OF_YEAR;
        else if (repeatPeriod == RepeatPeriod.month)
            return Calendar.MONTH;
        else if (repeatPeriod == RepeatPeriod.year)
            return Calendar.YEAR;
        else
            return Calendar.DAY_OF_YEAR;
    }

    /**
     * Returns the length of one repeat period, independent of repeatCount, using average lengths.
     * For example, month gives 30.4375 × 86400 = 2,629,800 s, so 2,629,800,000 ms, and year gives
     * 31,557,600,000 ms. never returns -1. A null period is not equal to never, so it enters the
     * block, matches no branch and yields one day, 86,400,000 ms.
     */
    public long getMillisFromRepeatReriod() {
        long result = -1;
        float days = 1;
        if (repeatPeriod != RepeatPeriod.never) {
            if (repeatPeriod == RepeatPeriod.year)
                days = 365.25f;
            else if (repeatPeriod == RepeatPeriod.month)
                days = 30.4375f;
            else if (repeatPeriod == RepeatPeriod.week)
                days = 7;
            else if (repeatPeriod == RepeatPeriod.day)
                days = 1;

            // Whole seconds come from the fractional days, then the milliseconds in long
            // arithmetic, so it does not overflow int.
            result = (long) (days * 24 * 60 * 60) * 1000;
        }
        return result;
    }

    /**
     * Returns false for both a null period and never.
     */
    public boolean isReminderEnable() {
        return !(remindPeriod == null || remindPeriod == RemindPeriod.never);
    }

    /**
     * Only week maps to WEEK_OF_YEAR; day, never and null all give DAY_OF_YEAR.
     */
    public int getCalendarFieldFromRemindPeriod() {
        if (remindPeriod == RemindPeriod.week)
            return Calendar.WEEK_OF_YEAR;
        else
            return Calendar.DAY_OF_YEAR;
    }

    /**
     * Unlike the repeat version, this method scales by remindCount. For example, week with
     * remindCount 2 gives 2 × 7 × 86,400,000 = 1,209,600,000 ms. never returns -1, and a null
     * period counts as days. remindCount is not clamped, so 0 gives 0 and a negative count gives a
     * negative result.
     */
    public long getMillisFromRemindPeriod() {
        long result = -1;
        int days = 1;
        if (remindPeriod != RemindPeriod.never) {
            if (remindPeriod == RemindPeriod.week)
                days = 7;
            else if (remindPeriod == RemindPeriod.day)
                days = 1;

            // The cast applies to remindCount before any multiplication, so the whole product is
            // computed in long. For example, 30 weeks is 18,144,000,000 ms, far beyond the int
            // range.
            result = (long) remindCount * days * 24 * 60 * 60 * 1000;
        }
        return result;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public void setAmount(double amoung) {
        this.amount = amoung;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public void setPayAutomatically(boolean payAutomatically) {
        this.payAutomatically = payAutomatically;
    }

    public void setRepeatPeriod(RepeatPeriod repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    /**
     * Zero or negative counts become 1; there is no upper cap against MAX_REPEAT_COUNT here.
     */
    public void setRepeatCount(int repeatCount) {
        if (repeatCount <= 0)
            repeatCount = 1;
        this.repeatCount = repeatCount;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference show up in
     * both.
     */
    public void setExcludedDates(ArrayList<Date> excludedDates) {
        this.excludedDates = excludedDates;
    }

    public void setPaidDates(ArrayList<Date> paidDates) {
        this.paidDates = paidDates;
    }

    public void setRemindType(ArrayList<String> remindType) {
        this.remindType = remindType;
    }

    public void setRemindPeriod(RemindPeriod remindPeriod) {
        this.remindPeriod = remindPeriod;
    }

    /**
     * Stored as given, with no floor as in setRepeatCount; the value feeds
     * getMillisFromRemindPeriod directly.
     */
    public void setRemindCount(int remindCount) {
        this.remindCount = remindCount;
    }

    public void setPlannedDates(ArrayList<Date> plannedDates) {
        this.plannedDates = plannedDates;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public boolean isPayAutomatically() {
        return payAutomatically;
    }

    public RepeatPeriod getRepeatPeriod() {
        return repeatPeriod;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public Date getEndDate() {
        return endDate;
    }

    public ArrayList<Date> getExcludedDates() {
        return excludedDates;
    }

    public ArrayList<Date> getPaidDates() {
        return paidDates;
    }

    public ArrayList<String> getRemindType() {
        return remindType;
    }

    public RemindPeriod getRemindPeriod() {
        return remindPeriod;
    }

    public int getRemindCount() {
        return remindCount;
    }

    public ArrayList<Date> getPlannedDates() {
        return plannedDates;
    }
}
