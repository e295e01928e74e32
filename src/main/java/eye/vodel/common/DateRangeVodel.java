package eye.vodel.common;

import eye.vodel.Vodel;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * A range of dates: low and high are the dates shown and chosen, dataLow and dataHigh the range
 * the data covers.
 */
public class DateRangeVodel extends Vodel {

    /**
     * Field initializers run before the constructor body, so the four dates already hang below
     * this vodel when setName runs.
     */
    public DateVodel low = add(new DateVodel());
    public DateVodel high = add(new DateVodel());
    public DateVodel dataLow = add(new DateVodel());
    public DateVodel dataHigh = add(new DateVodel());
    /** Update argument sent when the range asks for new data. */
    public String updateArgs;

    private Date minDate;

    public DateRangeVodel() {
    }

    public DateRangeVodel(String name) {
        setName(name);
    }

    public DateRangeVodel(String name, Date begin, Date end) {
        this(name);
        setValue(begin, end, false);
    }

    @Override
    public void clearWidget() {
        super.clearWidget();
        low.clearWidget();
        high.clearWidget();
    }

    public Date getBeginDate() {
        return low.getValue();
    }

    public Date getEndDate() {
        return high.getValue();
    }

    public boolean isReadOnly() {
        return low.isReadOnly();
    }

    public boolean isSameDay() {
        return getBeginDate() != null && getEndDate() != null
                && DateUtils.isSameDay(getBeginDate(), getEndDate());
    }

    /** Shifts the shown range by count times its own length. */
    public void moveInterval(int count) {
        // Shifts by whole lengths: 1 to 8 January with count -1 gives 25 December to 1 January.
        // Null dates throw.
        long span = getEndDate().getTime() - getBeginDate().getTime();
        move(new Date(getBeginDate().getTime() + count * span), new Date(getEndDate().getTime() + count * span));
    }

    public void moveMonth(int months) {
        // DateUtils.addMonths clamps to the month's end: 31 January plus one month is the last day
        // of February.
        move(DateUtils.addMonths(getBeginDate(), months), DateUtils.addMonths(getEndDate(), months));
    }

    /** Takes the range chosen in other as this range's data range and shown range. */
    public void replaceDataRange(DateRangeVodel other) {
        // Passed as user input, so the change marks this vodel and its page dirty.
        setValue(other.getBeginDate(), other.getEndDate(), true);
    }

    /** Shows the data range where no date is shown yet. */
    public void resetDisplayDates() {
        // Only the missing ends are filled; a shown date is kept.
        if (low.getValue() == null)
            low.setValue(dataLow.getValue(), false);
        if (high.getValue() == null)
            high.setValue(dataHigh.getValue(), false);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setReadOnly(boolean readOnly) {
        low.setReadOnly(readOnly);
        high.setReadOnly(readOnly);
    }

    public void setValue(Date begin, Date end) {
        setValue(begin, end, false);
    }

    /** Sets both the data range and the shown range. */
    public void setValue(Date begin, Date end, boolean userInput) {
        // The data range is set before the shown range, so handlers on low and high already see
        // the new data range.
        dataLow.setValue(begin, userInput);
        dataHigh.setValue(end, userInput);
        low.setValue(begin, userInput);
        high.setValue(end, userInput);
    }

    /** Shows the whole data range again. */
    public void useDataRange() {
        low.setValue(dataLow.getValue(), true);
        high.setValue(dataHigh.getValue(), true);
    }

    /** Moves the shown range, never starting before the minimum date. */
    private void move(Date begin, Date end) {
        // A move starting before the minimum date is dropped whole; the end date is never checked.
        if (minDate != null && begin.before(minDate))
            return;
        low.setValue(begin, true);
        high.setValue(end, true);
    }
}
