/*
 * Builds the input form for a portfolio report. The form holds a vertical benchmark ticker list
 * seeded with two fund tickers, a date range from three years before today up to today, a
 * portfolio picker, and a custom-field picker limited to macros matching the "Portfolio Report"
 * filter. Callers then add check-box options with addOption and addReturn. Each option is
 * registered as a child through add and also kept in folioOptions, so the options can be walked on
 * their own. setupIndividual adds three short return periods and then the standard set.
 */
package eye.page.folio;

import eye.page.stock.RefListVodel;
import eye.page.stock.TickerListVodel;
import eye.service.stock.TickerService;
import eye.service.stock.TickerService.Ticker;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.Vodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.term.TermVodel;

import java.util.ArrayList;
import java.util.List;

public class FolioReportVodel extends Vodel {

  public DateRangeVodel range = new DateRangeVodel();
  public List<CheckBoxVodel> folioOptions;
  public RefListVodel folios;
  public RefListVodel customFields;
  public TickerListVodel benchmarks;
  public EyeTable reportMetadata;

  public FolioReportVodel() {
    folioOptions = new ArrayList<CheckBoxVodel>();

    benchmarks = add(new TickerListVodel("meta-report-tickers"));
    benchmarks.isVertical = true;
    benchmarks.setValue(createDefaultBenchmarkList(), false);
    benchmarks.setLabel("Select Benchmarks");

    // The low end is today's pure date minus three years and the high end is today's pure date, so
    // the default window covers the last three years.
    range = add(new DateRangeVodel("report-date", DateUtil.addYears(DateUtil.getPureDate(), -3),
        DateUtil.getPureDate()));
    range.low.setName("meta-report-date-begin");
    // The tooltip tells users the end date is exclusive, which is why one full month is entered as
    // the first of that month to the first of the next.
    range.high
        .setToolTip("<HTML>The range includes all data up to, but not including, the end date. " +
            "<BR>  To select Dec select Dec 1 to Jan 1st. " +
            "<br> To select 2018, put 2018 to 2019. " +
            "<br>To select Dec 11 to 12, put  Dec 11 to Dec 13");

    folios = add(new RefListVodel("folios", EyeType.portfolio));

    // The picker lists records of type macro, shown in two columns and narrowed by the filter
    // string below, with a fallback text when nothing matches.
    customFields = add(new RefListVodel("ref-report-custom-fields", EyeType.macro));
    customFields.numColumns = 2;
    customFields.filter = "Portfolio Report";
    customFields.setLabel("Custom Portfolio Fields");
    customFields.emptyText = "No custom fields.";

  }

  /**
   * The key is put into the widget name, so addOption("std-dev", ...) yields
   * "meta-report-has-std-dev".
   */
  public CheckBoxVodel addOption(String key, String label) {
    final CheckBoxVodel option = new CheckBoxVodel("meta-report-has-" + key, label, true);
    // Registering the box as a child and keeping it in folioOptions must both happen, or the
    // option would either not be part of the form or be missing from the option list.
    folioOptions.add(add(option));
    return option;
  }

  public CheckBoxVodel addReturn(String period) {
    // The period is lowercased for the name and mapped to a display label by TermVodel, so
    // addReturn("YTD") yields "meta-report-has-returns-ytd".
    final CheckBoxVodel option =
        new CheckBoxVodel("meta-report-has-returns-" + period.toLowerCase(), TermVodel.getLabel(period), true);
    folioOptions.add(add(option));
    return option;
  }

  public void setupIndividual() {
    addReturn("1W");
    addReturn("1M");
    addReturn("YTD");

    addStandard();
  }


  protected void addStandard() {
    addOption("value", "Value");

    // The "total" return box, named "meta-report-has-returns-total", is reused as the Gain/Loss
    // option by replacing its label and adding a tooltip.
    final CheckBoxVodel gainLossOption = addReturn("total");
    gainLossOption.setLabel("Gain/Loss");
    gainLossOption.setToolTip("Gain/Loss for the specified period");
    addOption("std-dev", "Standard Deviation");
    addOption("max-drawdown", "Max Drawdown");
    addOption("num-trades", "Number of Trades")
        .setToolTip("Total Number of Trades in Portfolio, Regardless of time frame chosen");
  }

  protected ArrayList<Ticker> createDefaultBenchmarkList() {
    final ArrayList<Ticker> retval = new ArrayList<Ticker>();
    // Both benchmarks are fixed ticker ids resolved through TickerService, and the resulting list
    // becomes the initial value of the benchmark picker.
    retval.add(TickerService.get().getTickerById("s-SPY-fund"));
    retval.add(TickerService.get().getTickerById("s-VTWO-fund"));
    return retval;
  }
}
