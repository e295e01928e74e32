package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeTableModel;
import eye.service.stock.report.TableReportService;
import eye.swing.common.graph.EyeChart;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.vodel.page.Env;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the report Capture Backtest saves for a period, of a screener backtested on the stand-in, logged in as demo */
class BackChartReportStandinTest {
	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	@Test
	void reportGivesTheStatisticsOfTheChartsRange() {
		Env.clear();
		PickFilterPage page = new PickFilterPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
			}
		};
		Env.setPage(page);
		page.createVodel();
		page.setRecordId(103L);
		// The account data service has to be ready before a backtest request can be built.
		HasAccountDataService.get().ready();
		EyeTable graph = (EyeTable) HasAccountDataService.get().requestBacktest(HasAccountDataService.get().createBacktestUpdateRecord())
				.require("backtestGraph");
		TimeTableModel source = page.backtest.chart.getSource();
		source.setTableData(graph);
		// the last year, as the capture sets the chart's range for its -1y report
		int last = graph.getRowCount() - 1, first = 0;
		Date from = DateUtil.addYears(graph.getDate(last, 0), -1);
		EyeChart shot = new EyeChart() {
		};
		shot.configureChart(null, null, source, 1);
		shot.setRange(from, graph.getDate(last, 0), false);
		// its x ticks read as dates, not as milliseconds
		String tick = shot.getXAxis().getTickCalculator().format(from.getTime());
		assertTrue(tick.startsWith(new SimpleDateFormat("MMM").format(from)), tick);
		// first becomes the first row dated on or after from.
		while (graph.getDate(first, 0).before(from))
			first++;
		BackChartView chart = new BackChartView();
		chart.vodel = page.backtest.chart;
		// The given table must come back inside the report, heading and all.
		String html = chart.reportSlave.updateReport("<table id='backtest-data'><tr><td><h3>Sector:Technology</h3></td></tr></table>");

		assertTrue(html.startsWith("<html>") && html.contains("<h3>Sector:Technology</h3>"), html);
		// Column 1 is a cumulative return in percent. For example, 20 at first and 32 at last give
		// (132 / 120 - 1) * 100 = 10.
		double year = ((100 + graph.getDouble(last, 1)) / (100 + graph.getDouble(first, 1)) - 1) * 100;
		assertTrue(html.contains("<th>Strategy return</th><td>" + NumberUtil.formatAsPercent(year) + "</td>"), html);
		// the summary's entry reads the same range's stories: alpha over the treasury's yields, Win% of its months
		double alpha = TableReportService.get().returnSeries.getAlpha();
		assertTrue(Double.isFinite(alpha) && html.contains("<th>Alpha (annual)</th><td>" + NumberUtil.formatAsPercent(alpha) + "</td>"), html);
		double win = TableReportService.get().timeReportSummaryStory.getPercentBeat();
		assertTrue(win >= 0 && win <= 100 && html.contains("<th>Win%</th><td>" + NumberUtil.formatAsPercent(win) + "</td>"), html);
	}
}
