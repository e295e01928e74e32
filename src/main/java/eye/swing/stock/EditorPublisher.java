/*
 * Publishes the open page into a folder and a zip archive. export shows an ExportDialog whose run
 * picks the target folder, shows every exported frame and writes the page's update record as YAML,
 * then defers doExport. doExport sorts the docks of the top area and the bottom area through
 * processDock into tables, HTML reports and a screenshot queue. next and screenshotDock then drain
 * that queue one dock at a time, each capture deferred and each one calling next again, until
 * finish writes index.html (only when the page has an HTML overview), zips the folder and restores
 * the screen. All steps share this object's fields, so they must run in that order.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.data.stock.StockData;
import eye.service.ServiceEnv;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.DataSlave;
import eye.swing.common.graph.TimeChartView;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeRecord;
import eye.transfer.HtmlRepresenter;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.HasHtmlModel;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class EditorPublisher<V extends PageVodel, P extends PageView<V>> {
	protected File exportDir;
	protected V pageVodel;
	/**
	 * A null value means no HTML report: table docks go straight to spreadsheet files and
	 * createReport is skipped.
	 */
	protected String htmlOverview;
	protected ArrayList<EyeDock> resultDocks = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> editorDocks = new ArrayList<EyeDock>();
	/**
	 * A queue that next consumes from the front; editorDocks and resultDocks receive only the
	 * docks whose capture succeeded.
	 */
	protected ArrayList<EyeDock> docksToScreenshot = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> tables = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> reports = new ArrayList<EyeDock>();
	protected String dir;
	/**
	 * The frame that was active when the export began; finish shows it again.
	 */
	private EyeDock currentDock;

	final public void export(P pageView) {
		pageVodel = pageView.getVodel();
		dialog = new ExportDialog();
		dialog.display();
	}

	/**
	 * Image tags use bare names, so index.html and the images must share exportDir. For example, a
	 * dock named Chart yields src='Chart.jpg', which is the file doScreenshot writes.
	 */
	protected void createReport() {
		StringBuilder html = new StringBuilder();
		html.append(htmlOverview);
		html.append("<h2>Model</h2>");
		for (EyeDock dock : editorDocks) {
		    html.append("<img class='editor-img' " +
		        "src='" + dock.getName() + ".jpg'/><br/>");
		}

        html.append("<h2>Visualizations</h2>");

		for (EyeDock dock : resultDocks) {
			html.append("<img class='matching-img' " +
		        "src='" + dock.getName() + ".jpg'/><br/>");
		}
		for (EyeDock dock: reports) {
			// The casts hold because processDock puts only HasHtmlModel views into reports and
			// only IsTableSlave views into tables.
			HasHtmlModel model = (HasHtmlModel) dock.view;
			html.append("<h2>" + dock.getFullTitleText() + "</h2>");
			html.append(model.toHtml());
		}
		for (EyeDock dock:tables) {
			DataSlave.IsTableSlave tableSlave = (DataSlave.IsTableSlave) dock.view;
			html.append("<h2>" + dock.getFullTitleText() + "</h2>");
			html.append(tableSlave.getTableWidget().toHtml(2));
		}
		
		Document doc = Jsoup.parse(html.toString());
		HtmlRepresenter out = new HtmlRepresenter(doc, false){
			
			@Override
			protected String createCss(boolean runtime) {
				return StockData.getResource("export.css");
			}
		};
		String dest = exportDir.getAbsolutePath() + File.separator + "index.html";
		
		FileUtil.save(new File(dest), out.toHtml());
	}



	EyeDialog dialog;
	boolean reportOnBacktest;  // set when a backtest frame is present; Results docks are then skipped

	/**
	 * The sorting runs at once, but the captures run later. The method returns before the export
	 * is finished.
	 */
	protected void doExport() throws Exception {
		assert SwingUtilities.isEventDispatchThread() : "must be on event dispatch thread";
		currentDock = S.docker.getActiveFrame();
		htmlOverview = Env.getPage().getHtmlOverview();
					 
		assert S.docker.top != null;
		SwingRenderingService.get().screenshotOptions =  ScreenshotUtil.Options.halfAndUnscale;
		for (Component frame: S.docker.top.getComponents()) {
		    if (frame instanceof EyeDock) {
		        processDock((EyeDock) frame);        
		    }
		}
		
		if (S.docker.bottom != null) {
		    for (Component frame: S.docker.bottom.getComponents()) {
		        if (frame instanceof EyeDock) {
		           EyeDock dock = (EyeDock) frame;
		           if (!reportOnBacktest || dock.type != EyeDock.Type.Results) { // no :results report when a backtest is present
		               processDock(dock);
		           }
		        }
		    }
		   
		}
		// Starts the capture chain. With nothing queued, it calls finish directly.
		next();
	}

	
	/**
	 * Skips docks excluded from export. When the page has an overview, it also skips docks already
	 * shown in it. Otherwise it routes each dock by the type of its view.
	 */
	protected void processDock(EyeDock dock) {
		if (!dock.includedInExport) {
			return;
		}
	    if (htmlOverview != null && dock.isInOverview()) {
	        return; // skip tabs already shown in the overview
        }
	    assert SwingUtilities.isEventDispatchThread();   
		if (dock.view instanceof DataSlave.IsTableSlave) {
			if (htmlOverview == null) {
				DataSlave.IsTableSlave tableSlave = (DataSlave.IsTableSlave) dock.view;
				// With no overview, the spreadsheet is written immediately, named after the dock.
				tableSlave.getTableWidget().excelExport(exportDir.getAbsolutePath() + File.separator + dock.getName());
			} else {
				tables.add(dock);
			}
		} else if (dock.view instanceof HasHtmlModel) {
			reports.add(dock);
		} else {
			docksToScreenshot.add(dock);
		}
	}


	private void finish() {
		if (htmlOverview != null) {
			createReport();
		}
		// The archive sits beside the folder: a folder named Foo becomes Foo.zip.
		FileUtil.zip(exportDir, new File(dir +  ".zip"));
		SwingRenderingService.get().report("<HTML>Published in <h2>" + exportDir.getPath() + "</h2> Archived in \n" + dir + ".zip");
		if (FileUtil.isMac() || FileUtil.isWindows()) {
			try {
				Desktop.getDesktop().open(exportDir);
			} catch (IOException e) {
				// A failure to open the folder is only reported; the export still completes.
				ServiceEnv.adminReport( e);
			}
		}
		new LazyAction(){

			@Override
			public void run() {
				if (htmlOverview != null)
					BrowserUtil.launch(exportDir.toURI()  + "index.html");
				// Lower chart panels were hidden for the capture in run(); they return only after
				// the browser is launched on the report, if there is one.
				TimeChartView.SUPRESS_LOWER_PANEL = false;
			}  };
			
		// Returns to the frame that was active at the start, then closes the dialog.
		S.docker.showFrame(currentDock);
		if (dialog != null) {
			dialog.callCancel();
		}

	}

	/**
	 * Because screenshotDock calls next in a finally block, a failed capture still moves on, and
	 * finish is reached once the queue is empty.
	 */
	private void next() {
		if (docksToScreenshot.size() > 0) {
			screenshotDock(docksToScreenshot.remove(0));
		} else {
			finish();
		}
	}

	/**
	 * The dock is shown first, and the capture is deferred into a LazyAction.
	 */
	private void screenshotDock(final EyeDock next) {
		S.docker.showFrame(next);
		new LazyAction(){
			@Override
			public void run() {
				try {
					// Editor docks are captured at half size and unscaled; other docks are
					// captured with no options.
					if (next.type.isEditor()) {
						SwingRenderingService.get().screenshotOptions =  ScreenshotUtil.Options.halfAndUnscale;
						if (doScreenshot(next)) {
							editorDocks.add(next);
						}
					} else {
						SwingRenderingService.get().screenshotOptions =  null;
						if (doScreenshot(next)) {
							resultDocks.add(next);
						}					
					}
				} finally {
					
					EditorPublisher.this.next();
				}

			};
			protected boolean doScreenshot(EyeDock next) {
			    return next.callScreenshot(new File(exportDir.getAbsolutePath() + File.separator + next.getName() + ".jpg"), false);
			}
		};

	}

	private class ExportDialog extends EyeDialog {

		JTextField dest;
		String defaultDir;
		@Override
		protected JComponent createContent() {
			EyePanel panel = new EyePanel(new VerticalLayout());
			cur = panel;


			// The default folder is EquitiesLab under the user's home, plus a file-safe form of
			// the part of the page label after ":".
			String pageName = StringUtil.substringAfter(pageVodel.getLabel(),":");
			defaultDir = FileUtil.getHome().getAbsolutePath() + File.separator + "EquitiesLab" + File.separator + StringUtil.toFileName(pageName);
			dest = addTextField("Publish to", defaultDir);
			dest.setFont(Styles.Fonts.subSectionLabel);
			String instruct = "<HTML> Publish creates an HTML report with all your current tabs.  If a backtest is present, only the backtests results will be shown.  <br>This can take up to  a minute...";
			if (pageVodel.isDirty()) {
				instruct += "<p> Just so you know, your screen is not saved";
			}
			addInstructions(instruct);
			
			JEditorPane message = new JEditorPane("text/html", instruct);
			message.setEditable(false);
			return panel;
		}



		@Override
		protected boolean run() {
			try {
				TimeChartView.SUPRESS_LOWER_PANEL = true;
				dir = dest.getText();
				// Only the default path goes through ensureEmptyDir; a typed path goes through
				// ensureDir instead.
				if (dir.equals(defaultDir)) {
					exportDir = FileUtil.ensureEmptyDir(dir);
				} else {
					exportDir = FileUtil.ensureDir(dir);
				}
				assert exportDir.isDirectory();
				
				EditorView s = (EditorView) S.root;
				// blockUpdate stays set while frames are shown and the YAML is written. The
				// finally block clears it even when a step throws.
				s.blockUpdate = true;
				
				try {
					// Showing frames can create new ones. If, for example, 5 frame names become 6,
					// a second pass shows the new frame too.
					int total = S.docker.mgr.getAllFrameNames().size();
					showAllFrames();
					if (total < S.docker.mgr.getAllFrameNames().size()) {  // new frames appeared, show again
						showAllFrames();
					}
					
					HasAccountDataService dataSvc = (HasAccountDataService) Env.getDataService();
					S.docker.showFrame("Tools");
					EyeRecord rec = dataSvc.createUpdateRecord();
	
					// The YAML is saved inside exportDir, so it ends up in the zip as well.
					String out = exportDir.getAbsolutePath() + File.separator + "editor.yaml.txt";
					 
					FileUtil.saveFile(out, rec.toYaml());
				} finally {
					s.blockUpdate = false;
				}
				
				// doExport is deferred. Its errors are reported and then rethrown wrapped.
				new LazyAction(){
					@Override
					public void run() {
						try {
							doExport();
						} catch(Exception e) {
							SwingRenderingService.get().report(e);
							throw ExceptionUtil.wrap(e);
						}
					}

				};

			} catch(Exception e) {
				// A failure here is reported and doExport is never scheduled.
				SwingRenderingService.get().report(e);
			}
			return false;
		}
		
		/**
		 * Shows every frame that is included in export. Any backtest frame among them sets
		 * reportOnBacktest and is validated.
		 */
		protected void showAllFrames() {
			for (String frameName : S.docker.mgr.getAllFrames() ) {
				EyeDock dock = (EyeDock) S.docker.mgr.getFrame(frameName);
				if (dock.includedInExport) {
					S.docker.showFrame(dock);
					if (dock.type.isBacktest()) {
						reportOnBacktest = true;
						dock.validate();
					}
				}
			}
		}

		
	}

}
