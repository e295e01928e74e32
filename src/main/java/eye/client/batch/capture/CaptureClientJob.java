package eye.client.batch.capture;

import eye.EyeConstants;
import eye.page.stock.BacktestVodel;
import eye.page.stock.EditorPage;
import eye.page.stock.FilterPage;
import eye.service.ServiceEnv;
import eye.swing.SwingRenderingService;
import eye.swing.stock.BacktestView;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.io.File;

/**
 * Captures the backtest of a page: charts, reports and a summary, written under
 * &lt;capture path&gt;/&lt;record id&gt;/ (see EyeConstants.getCapturePath).
 */
public class CaptureClientJob {

	/** captures the backtest of the current page */
	public void debug() {
		EditorPage page = Env.getPage();
		if (!(page instanceof FilterPage))
			throw new UserException("Only pages with a backtest can be captured", true);
		BacktestVodel backtest = ((FilterPage<?>) page).backtest;
		// a page not backtested has no chart to capture: its backtest docks are not opened empty
		if (backtest.chart.getSource().getRowCount() == 0) {
			ServiceEnv.report("No data available");
			return;
		}
		CaptureExtractor extractor = new CaptureExtractor();
		extractor.job = this;
		extractor.page = page;
		extractor.backtestView = (BacktestView) SwingRenderingService.get().ensureWidget(backtest);
		extractor.start = backtest.chart.range.getBeginDate();
		extractor.end = backtest.chart.range.getEndDate();
		File dir = FileUtil.ensureDir(EyeConstants.getCapturePath().toString());
		// Each record is captured into its own directory. The trailing separator lets extractors
		// append file names directly.
		extractor.path = FileUtil.ensureDir(dir, String.valueOf(page.getRecordId())).getPath() + File.separator;
		// Order matters: capture the backtest, then start the summary, then extract, which adds
		// the entries.
		extractor.captureBacktest();
		extractor.createSummary();
		extractor.doExtract();
	}

	public void handleException(CaptureExtractor extractor, Throwable e) {
		// Logged with the output path so the failed capture can be found, then reported to the
		// user.
		Log.warning("Capture into " + extractor.path + " failed", e);
		ServiceEnv.report(e);
	}
}
