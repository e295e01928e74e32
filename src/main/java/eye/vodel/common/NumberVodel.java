package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;
import eye.vodel.school.HomeReqsVodel;

import java.math.BigDecimal;

public class NumberVodel extends FieldVodel<Double> {

    /** The plain number, without units or grouping. */
    @Override
    public String formatValueForEdit() {
        Double v = getValue();
        // BigDecimal.valueOf uses the shortest decimal form, so 2.50 shows as 2.5 and 1e7 as
        // 10000000 rather than 1.0E7.
        return v == null ? "" : BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    /** Parses text as typed by the user; blank text clears the value. */
    public void populate(String text, boolean userInput) {
        setValue(text == null || text.trim().isEmpty() ? null : NumberUtil.parseUserDouble(text.trim()),
                userInput);
    }

    /**
     * Grades actual against this requirement: a name starting with "min" sets a minimum, any other
     * a maximum. Without a value there is no requirement.
     */
    public void report(double actual, HomeReqsVodel.HomeworkReport report) {
        Double limit = getValue();
        if (limit == null)
            return;
        // Counted before grading, so numCriteria includes passes and failures alike.
        report.numCriteria++;
        // A null name counts as a maximum.
        boolean min = getName() != null && getName().startsWith("min");
        String line = getLabel() + ": " + ObjectUtil.format(actual) + (min ? " (minimum " : " (maximum ")
                + ObjectUtil.format(limit) + ")";
        // Equal to the limit passes either way, e.g. actual 10 against a minimum of 10.
        if (min ? actual < limit : actual > limit) {
            report.failed++;
            report.emitFailed(line);
        } else
            report.emitLine(line);
    }
}
