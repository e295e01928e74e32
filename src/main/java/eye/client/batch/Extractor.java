package eye.client.batch;

import eye.client.batch.capture.CaptureClientJob;
import eye.page.stock.EditorPage;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extracts files (charts, reports, a summary) about a page's backtest into the directory path.
 * The summary record lists one entry per extracted period under "entries".
 */
public abstract class Extractor {
	public CaptureClientJob job;
	public EditorPage page;
	public BacktestView backtestView;
	/** the output directory, ending with a separator */
	public String path;
	public Date start;
	public Date end;
	public EyeRecord summary;

	public abstract void doExtract();

	/** writes the summary record next to the extracted files */
	public void finishExtract() {
		// Needs createSummary to have run first. The file name is appended directly because path
		// ends with a separator.
		FileUtil.save(new File(path + "summary.yaml"), summary.toYaml());
	}

	protected void createSummary() {
		if (summary == null)
			summary = new EyeRecord();
		// Replaces any existing entries, so every extraction starts with an empty list.
		summary.set("entries", new ArrayList<>());
	}
}
