package eye.vodel.common;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

/** A date value; while dateOnly is set the time of day is cut off. */
public class DateVodel extends FieldVodel<Date> {

    public boolean dateOnly = true;

    @Override
    public String formatValue() {
        Date d = getValue();
        // Null is formatted like a date-only value; the time of day shows only when dateOnly is
        // off.
        return d == null || dateOnly ? ObjectUtil.format(d) : DateUtil.displayTimeFormat.format(d);
    }

    @Override
    public void setValue(Date value, boolean userInput) {
        // The time is cut off before the equality check, so two times on the same day count as no
        // change.
        super.setValue(value != null && dateOnly ? DateUtil.getPure(value) : value,
                userInput);
    }
}
