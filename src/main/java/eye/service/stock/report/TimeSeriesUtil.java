/*
 * Static helpers for return series. They convert between percent, fractional and geometric (1 + r)
 * forms, compute beta, alpha, maximum drawdown, value at risk and standard deviation, and locate
 * date windows in a sorted date list. findChange relies on findIndex for an inclusive start index
 * and findLimit for an exclusive end index, then compounds geometric factors across that window.
 * The alpha overloads chain: the short one supplies the risk-free return from FinanceUtil.
 */
package eye.service.stock.report;

import eye.util.DateUtil;
import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class TimeSeriesUtil {

  /**
   * Turns percent returns into growth factors, e.g. 5 → 1.05 and -2 → 0.98; ArrayRealVector copies
   * its input array, so the caller's array is left unchanged.
   */
  public static double[] adjustPercentToGeo(double[] returns) {
    ArrayRealVector v = new ArrayRealVector(returns);
    v.mapDivideToSelf(100);
    v.mapAddToSelf(1);
    return v.getDataRef();
  }

  public static double alpha(double beta, Date start, Date end, @GeoRange double wtdStockReturn,
      @GeoRange double wtdRefReturn)
  {
    // Risk-free return over the same dates, passed on to the full overload.
    double calcInterest = FinanceUtil.calcInterest(start, end);
    return alpha(beta, start, end, wtdStockReturn, wtdRefReturn, calcInterest);
  }

  /**
   * Alpha of the stock return against the benchmark, after annualizing all returns and
   * converting them from geometric to percent:
   * (stock - riskFree) - (bench - riskFree) * beta.
   */
  @GeoRange
  public static double alpha(double beta, Date start, Date end, double wtdStockReturn,
      double wtdRefReturn, double calcInterest) {
    // Log guards keep the debug strings from being built unless the data.analysis level is
    // enabled.
    if (Log.isFine("data.analysis"))
      Log.fine("\nReturn :" + wtdStockReturn + "\nRisk Free Return: " + calcInterest
          + "\nBench Return: " + wtdRefReturn + "\nBeta: " + beta, "data.analysis");
    // All three returns are annualized while still geometric, and only then turned into percents.
    calcInterest = FinanceUtil.adjustToAnnual(start, end, calcInterest);
    wtdStockReturn = FinanceUtil.adjustToAnnual(start, end, wtdStockReturn);
    wtdRefReturn = FinanceUtil.adjustToAnnual(start, end, wtdRefReturn);
    if (Log.isFine("data.analysis"))
      Log
          .fine("\nAnnual Return :" + wtdStockReturn + "\nAnnual Risk Free: " + calcInterest
              + "\nAnnual Bench: " + wtdRefReturn, "data.analysis");

    calcInterest = FinanceUtil.convertGeoToPercent(calcInterest);
    wtdStockReturn = FinanceUtil.convertGeoToPercent(wtdStockReturn);
    wtdRefReturn = FinanceUtil.convertGeoToPercent(wtdRefReturn);
    if (Log.isFine("data.analysis"))
      Log
          .fine("\nPercent Return :" + wtdStockReturn + "\nPercent Risk Free: " + calcInterest
              + "\nPercent Bench: " + wtdRefReturn, "data.analysis");

    // Example: stock 12, risk free 2, bench 8, beta 1.2 gives (12 - 2) - (8 - 2) * 1.2 = 2.8.
    double alpha = (wtdStockReturn - calcInterest) - (wtdRefReturn - calcInterest) * beta;
    if (Log.isConfig("data.analysis"))
      Log.config( "\nReturn :" + wtdStockReturn + "\nRisk Free Return: " + calcInterest
          + "\n bench Return: " + wtdRefReturn + "\nBeta: " + beta + "\nAlpha:" + alpha, "data.analysis");
    return alpha;
  }

  @PercentRange
  public static double beta(double[] stockReturns, double[] refReturns) {
    // A single observation has no covariance, so beta is undefined.
    if (stockReturns.length < 2) {
      return Double.NaN;
    }
    double covariance = new Covariance().covariance(stockReturns, refReturns);
    assert !Double.isNaN(covariance) : " \ntarget:" + Arrays.toString(stockReturns)
        + " vs \n bench: " + Arrays.toString(refReturns);
    // A zero covariance returns 0 before the variance is computed, so a flat reference series
    // never reaches the division.
    if (covariance == 0)
      return 0;
    double variance = new Variance().evaluate(refReturns);
    assert !Double.isNaN(variance);
    double beta = covariance / variance;
    return beta;
  }

  /**
   * Largest peak-to-trough fall in a series of cumulative percent returns, returned with the peak
   * date and trough date; e.g. a peak of 20 followed by -4 gives (1 - 96/120) * 100 = 20 percent.
   */
  public static PeriodScore calcMaxDrawDown(ArrayList<Date> dates, double[] values) {
    if (values.length < 2)
      return null;
    assert dates.size() == values.length : " dates(" + dates.size() + ") should equal values("
        + values.length + ")";
    double maxDrawdown = -Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    int i = 0, peakIndex = -1, drawdownEnd = -1, drawdownStart = -1;
    for (double e : values) {
      // A value equal to the running peak takes the else branch with a drop of 0, so null comes
      // back only for a strictly rising series.
      if (e > max) {
        max = e;
        peakIndex = i;
      } else {
        double dropPercent = -1
            * (((100 + e) / (100 + max)) - 1) * 100;
        // Using >= makes a later trough of equal depth replace an earlier one.
        if (dropPercent >= maxDrawdown) {
          maxDrawdown = dropPercent;
          drawdownEnd = i;
          drawdownStart = peakIndex;
        }
      }
      i++;
    }
    if (drawdownEnd == -1)
      return null;
    return new PeriodScore(maxDrawdown, dates.get(drawdownStart), dates.get(drawdownEnd));
  }

  /**
   * Returns {VaR, CVaR} as positive losses: the 5th percentile and the mean of all returns at or
   * below it; e.g. -3 and -4.5 become {3, 4.5}.
   */
  public static double[] cvar(double[] wgtReturns) {
    assert wgtReturns != null;
    Percentile p = new Percentile();
    p.setQuantile(5);
    double var = p.evaluate(wgtReturns);
    ArrayList<Double> filtered = new ArrayList<>();
    for (double e : wgtReturns) {
      if (e <= var) {
        filtered.add(e);
      }
    }
    double[] wgtCvar = ArrayUtil.toDoubleArray(filtered);
    double mean = new Mean().evaluate(wgtCvar);
    // Put in positive space.
    var = Math.min(var, 0) * -1;
    mean = Math.min(mean, 0) * -1;
    return new double[] { var, mean };
  }

  public static double[] divideBy100(double[] values) {
    ArrayRealVector v = new ArrayRealVector(values);
    v.mapDivideToSelf(100);
    return v.getDataRef();
  }

  /**
   * Compounds the geometric factors from fromDate through toDate inclusive; e.g. 1.01 and 0.98
   * give 0.9898. An empty window returns 0.
   */
  public static double findChange(double[] values, List<Date> dates, Date fromDate, Date toDate) {
    assert DateUtil.isPure(fromDate);
    int index = findIndex(dates, fromDate);
    int indexEnd = findLimit(dates, toDate);
    if (index == indexEnd)
      return 0;

    double result = 1;
    for (int ii = index; ii < indexEnd; ii++) {
      result *= values[ii];
    }
    return result;
  }

  /**
   * With ascending dates, finds the first index on or after date, or the list size if every date
   * is earlier.
   */
  public static int findIndex(List<Date> dates, Date date) {
    assert date.getTime() == DateUtil.getPure(date).getTime();
    assert date != null : "Why are we trying to find a null date?";

    for (int ii = 0; ii < dates.size(); ii++) {
      Date testDate = dates.get(ii);
      assert testDate.getTime() == DateUtil.getPure(testDate).getTime();
      assert testDate != null : "Why is there no date on line " + ii;
      if (testDate.equals(date))
        return ii;
      if (testDate.after(date))
        return ii;
    }
    return dates.size();
  }

  /**
   * Exclusive end index: one past an exact match, otherwise the first later date. For Jan 1, Jan 2
   * and Jan 5, both Jan 2 and Jan 3 give 2.
   */
  public static int findLimit(List<Date> dates, Date date) {
    assert date.getTime() == DateUtil.getPure(date).getTime();
    assert date != null : "Why are we trying to find a null date?";

    for (int ii = 0; ii < dates.size(); ii++) {
      Date testDate = dates.get(ii);
      assert testDate.getTime() == DateUtil.getPure(testDate).getTime();
      assert testDate != null : "Why is there no date on line " + ii;
      if (testDate.equals(date))
        return ii + 1; // dates are inclusive
      if (testDate.after(date))
        return ii;
    }
    return dates.size();
  }

  /**
   * Inverse of the +1 step in adjustPercentToGeo, e.g. 1.05 → 0.05, leaving a fraction rather than
   * a percent.
   */
  public static double[] geoToReturn(double[] priceChange) {
    ArrayRealVector v = new ArrayRealVector(priceChange);
    v.mapSubtractToSelf(1);
    return v.getDataRef();
  }
  
  /**
   * Keeps only the first value of each run of equal adjacent values, e.g. [1, 1, 2, 1] becomes [1,
   * 2, 1].
   */
  public static double[] removeNaNs(double[] from) {
    double[] to = new double[from.length];
    double lastValue = Double.NaN;
    int ii = 0;
    for (double value : from) {
      if (lastValue == value)
        continue;
      to[ii++] = value;
      lastValue = value;
    }
    return Arrays.copyOf(to, ii);
  }

  /**
   * Sample standard deviation, since Commons Math applies bias correction by default.
   */
  public static double std(double[] stockReturn) {
    return new StandardDeviation().evaluate(stockReturn);
  }

}
