/*
 * Holds five numeric requirements for a homework's backtest, along with a report that collects
 * graded lines as HTML. Each requirement is a NumberVodel child. The name prefix of each child
 * tells NumberVodel.report whether its value is a minimum ("min") or a maximum. The report counts
 * the criteria and the failures.
 */
package eye.vodel.school;

import eye.vodel.Vodel;
import eye.vodel.common.NumberVodel;

/**
 * The requirements a course sets for a homework's backtest. A requirement without a value is not
 * graded.
 */
public class HomeReqsVodel extends Vodel {

    /** The grading report shown to the student, as HTML. */
    public static class HomeworkReport {
        public StringBuilder accum = new StringBuilder();
        public int failed;
        public int numCriteria;

        public void append(String text) {
            accum.append(text);
        }

        public void emitFailed(String line) {
            emitLine("<font color='red'>" + line + "</font>");
        }

        public void emitLine(String line) {
            // Each line is preceded by a break, so the first line also starts on a new line after
            // any text added through append.
            accum.append("<br>").append(line);
        }

        @Override
        public String toString() {
            return "<HTML>" + accum + "</HTML>";
        }
    }

    /**
     * The min prefix makes this a minimum: with a value of 10, a yearly profit of 8 fails and 12
     * passes.
     */
    public NumberVodel minScore = req("min-score", "Yearly profit");
    public NumberVodel std = req("max-std", "Standard deviation");
    public NumberVodel maxCvar = req("max-cvar", "CVaR");
    public NumberVodel beta = req("max-beta", "Beta");
    public NumberVodel drawdown = req("max-drawdown", "Drawdown");

    public HomeReqsVodel() {
        setName("home-reqs");
    }

    private NumberVodel req(String name, String label) {
        NumberVodel v = add(new NumberVodel());
        v.setName(name);
        v.setLabel(label);
        return v;
    }
}
