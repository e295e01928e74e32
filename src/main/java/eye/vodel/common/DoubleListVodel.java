/*
 * Parses the text value into labelled numbers: calcDouble takes one entry per non-blank line, and
 * getDouble applies it to the current value on each call.
 */
package eye.vodel.common;

import eye.util.ObjectUtil;
import eye.vodel.FieldVodel;

import java.util.ArrayList;

/**
 * A list of labelled thresholds kept as text, one per line: "label: value" or just "value".
 */
public class DoubleListVodel extends FieldVodel<String> {

    /**
     * Ordered by value alone, so sorting arranges entries by threshold whatever their labels.
     */
    public static class LabeledDouble implements Comparable<LabeledDouble> {
        public double value;
        private final String label;

        public LabeledDouble(double value) {
            this(null, value);
        }

        public LabeledDouble(String label, double value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public int compareTo(LabeledDouble o) {
            return Double.compare(value, o.value);
        }

        /** The label, or the formatted value when there is none. */
        public String getLabel() {
            return label != null ? label : ObjectUtil.format(value);
        }

        @Override
        public String toString() {
            return getLabel() + ": " + value;
        }
    }

    public static ArrayList<LabeledDouble> calcDouble(String text) {
        ArrayList<LabeledDouble> out = new ArrayList<>();
        // Null text yields an empty list.
        if (text == null)
            return out;
        for (String line : text.split("\n")) {
            // Trimming also drops the trailing \r left by \r\n line ends.
            line = line.trim();
            if (line.isEmpty())
                continue;
            // The last colon splits, so labels may hold colons: "a:b: 2" gives label "a:b" and
            // value 2.0; text that is not a number throws NumberFormatException.
            int colon = line.lastIndexOf(':');
            if (colon < 0)
                out.add(new LabeledDouble(Double.parseDouble(line)));
            else
                out.add(new LabeledDouble(line.substring(0, colon).trim(),
                        Double.parseDouble(line.substring(colon + 1).trim())));
        }
        return out;
    }

    public ArrayList<LabeledDouble> getDouble() {
        return calcDouble(getValue());
    }
}
