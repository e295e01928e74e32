/*
 * Captures a backtest chart over the three months, one year and five years before end, saving for
 * each window a chart image, a breakdown bar image and an HTML report. It also collects an HTML
 * summary table and adds entries to the summary record. createSummary opens the table in
 * summaryDiv. doExtract shows the docks, then on the event thread runs doCapture for each window,
 * adding one row per window, and closes and saves the table. emit and emitCell write into
 * summaryDiv, so createSummary has to run first.
 */
package eye.client.batch.capture;

import eye.client.batch.Extractor;
import eye.page.stock.BackChartView;
import eye.service.stock.report.DailyStory;
import eye.service.stock.report.TableReportService;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.TimeBreakdownSlave;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class CaptureExtractor extends Extractor {
	/**
	 * Null until createSummary gets past super.createSummary; summary.html is saved only when it
	 * is set.
	 */
	private StringBuilder summaryDiv;

	/**
	 * Resets summary and points the chart dock's screenshot hook at the chart's
	 * configureForScreenshot.
	 */
	public void captureBacktest() {
		summary = new EyeRecord();
		backtestView.displayBacktest();

		final BackChartView backChart = (BackChartView) backtestView.vodel.chart.getWidget();
		backtestView.chartDock.screenshot = new Callable<JComponent>() {
			@Override
			public JComponent call() throws Exception {
				return backChart.configureForScreenshot();
			}
		};
		Env.getPage().setInitialDocks("Overview Backtest");
	}

	@Override
	public void doExtract() {
		assert SwingUtilities.isEventDispatchThread();
		TimeChartView widget = (TimeChartView) backtestView.vodel.chart.getWidget();
		// The flag is static, so it holds for every TimeChartView from now on, not just this
		// widget.
		TimeChartView.SUPRESS_LOWER_PANEL = true;
		TimeBreakdownSlave breakdownSlave = widget.breakdownSlave;
		S.docker.showFrame(breakdownSlave.dock);
		S.docker.showFrame(widget.getDock());

		widget.chart.setLazyRenderingThreshold(Integer.MAX_VALUE);

		// Any Throwable from the captures or the save goes to job.handleException instead of
		// escaping the event-thread task.
		SwingRenderingService.get().runOnEventThread(new Runnable() {
			@Override
			public void run() {

				try {
					// doCapture skips a window that would begin before start, so a short backtest
					// yields fewer rows and files.
					doCapture("-3m", DateUtil.addMonths(end, -3), end);
					doCapture("-1y", DateUtil.addYears(end, -1), end);
					doCapture("-5y", DateUtil.addYears(end, -5), end);
					emit("</table>");
					finishExtract();

					if (summaryDiv != null)
						FileUtil.save(new File(path + "summary.html"), summaryDiv.toString());

				} catch (Throwable e) {
					job.handleException(CaptureExtractor.this, e);
				}
			}
		}, 1000);
	}

	/**
	 * For period -1y this writes report-1y.html, whose image points at the chart-1y.jpg made by
	 * doCapture; the HTML saved is whatever reportSlave.updateReport returns.
	 */
	public void saveReport(String period, Date from, Date to) {
		String head = "<table id='backtest-data'><tr><td><h3>" + page.getLabel() + "<br> <br>"
				+ DateUtil.format(from, to) + "</h3></td><td width=65%>";
		String img = head + "<img width = 95% src=\"./chart" + period + ".jpg\"/> </td></tr></table>";
		img = backtestView.chart.reportSlave.updateReport(img);
		FileUtil.save(new File(path + "report" + period + ".html"), img);
	}

	@Override
	protected void createSummary() {
		try {
			super.createSummary();
			summaryDiv = new StringBuilder();
			emit("<div class='backtest-data'> <h3> Backtest as of ",
					new Date(), "</h3><table class='data-table'><tr><th/>"
							+ " <th title='Daily Alpha'>Alpha <br><span style='color:#33333;'><sub>(annual)</sub></span></th><th>Beta</th>"
							+ "<th title='Percentage months that this strategy beat the S&P 500'>Win%</th></tr>");
		} catch (Throwable e) {
			Log.warning(e);
		}
	}

	/**
	 * Alpha, beta and percent beaten are read from the TableReportService singleton as it stands
	 * at the call, which doCapture makes last, after setting this window's range. The link text
	 * drops the dash, so -3m shows as 3m.
	 */
	private void createSummaryEntry(String period, Date from, Date to) {
		EyeData data = new EyeData(period);
		data.set("begin", from);
		data.set("end", to);
		DailyStory returnSeries = TableReportService.get().returnSeries;
		double alpha = returnSeries.getAlpha();
		data.set("alpha", alpha);
		String fAlpha = NumberUtil.formatAsPercent(alpha);
		double beta = returnSeries.getBeta();
		data.set("beta", beta);
		data.set("report", "report" + period + ".html");
		((List) summary.require("entries")).add(data);
		emit("<tr><td><a href='REPORT_URL/" + page.getRecordId() + "/report" + period
				+ ".html' title='see report from ",
				DateUtil.format(from, to) + "'>" + period.replace("-", "") + "  </a></td>");
		emitCell(fAlpha);
		emitCell(NumberUtil.formatDecimal(beta, 2));
		emitCell(NumberUtil
				.formatAsPercent(TableReportService.get().timeReportSummaryStory.getPercentBeat()));
		emit("</tr>");
	}

	private void doCapture(String period, Date from, Date to) {
		// A window starting before start is only logged at config level and produces no files and
		// no row.
		if (from.before(start)) {
			Log.config(ObjectUtil.format("This backtest chart starts on ", start,
					" so can't include ", from), "capture");
			return;
		}
		assert SwingUtilities.isEventDispatchThread();
		File image = new File(path + "chart" + period + ".jpg");
		TimeChartView widget = (TimeChartView) backtestView.vodel.chart
				.getWidget();

		if (widget == null) {
			Log.warning("Chart is not initialized for " + path + DateUtil.format(from, to));
			return;
		}

		// The range is set and laid out before screenshot setup; the breakdown is refreshed only
		// after the chart image is taken, and is then captured to bar<period>.jpg.
		widget.chart.setRange(from, to, true);
		widget.validate();
		widget.verifyChartAvailable();
		JComponent component = widget.configureForScreenshot();

		assert component.isVisible() && component.isShowing() && component.getComponentCount() > 0;

		ScreenshotUtil.captureExternal(component, image, null, false);
		TimeBreakdownSlave breakdownSlave = widget.breakdownSlave;
		breakdownSlave.triggerUpdate();
		JComponent component2 = breakdownSlave.configureForScreenshot();
		component2.validate();
		ScreenshotUtil.captureExternal(component2, new File(path + "bar" + period + ".jpg"));
		saveReport(period, from, to);
		createSummaryEntry(period, from, to);
	}

	private void emit(Object... os) {
		summaryDiv.append(ObjectUtil.format(os));
	}

	/**
	 * The array reaches emit as its varargs, so all arguments land in one td cell.
	 */
	private void emitCell(Object... os) {
		emit("<td>");
		emit(os);
		emit("</td>");
	}

}
