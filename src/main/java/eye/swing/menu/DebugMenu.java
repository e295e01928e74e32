/*
 * Builds a "Debug" menu of developer actions, several of which appear only when the page returned
 * by Env.getPage() at construction is of a given type. Each item is an anonymous EyeMenuItem whose
 * actionPerformed does the work, mostly flipping static flags or calling services and reporting
 * through ServiceEnv.report. Once the page's data arrives, doRenderWithData may add one more item
 * that rebuilds the page's example table through regenExample. The "Save to other" submenu goes
 * through saveToServer, which points ClientConnectionService at another server URL for one save
 * and then puts back the old URL and record id.
 */
package eye.swing.menu;

import eye.client.batch.capture.CaptureClientJob;
import eye.client.connection.ClientConnectionService;
import eye.client.service.wizard.DataSmokeTestService;
import eye.client.service.wizard.SmokeTestBase;
import eye.client.service.wizard.UISmokeTestService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.FormulaPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.integration.IBService;
import eye.service.integration.SimBrokerageService;
import eye.simclient.ImportOrdersForTsv;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.common.graph.TimeChartView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ExceptionUtil;
import eye.util.MemoryUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DebugMenu extends EyeMenu {

	IBService ib;
	static int mod = 2;

	/**
	 * Page-dependent items are chosen once here from Env.getPage(), so a menu built for one page
	 * type keeps those items until it is built again.
	 */
	public DebugMenu(final PageView pageView) {
		super("Debug");
		setMnemonic('d');
		
		new EyeMenuItem("reload", this) {
			public void actionPerformed(ActionEvent ae) {
				// The flag passed to reload is the only difference from the next item, which
				// passes true.
				pageView.reload(false);
			}
		}.setMnemonic('r');
		new EyeMenuItem("Clear Services and Reload", this) {
			public void actionPerformed(ActionEvent ae) {
				pageView.reload(true);
			}
		}.setMnemonic('c');

		add(new EyeMenuItem("Restyle", this) {
			public void actionPerformed(ActionEvent ae) {
				try {
					// Styles are initialized again before the reload so the reloaded page picks
					// them up; checked exceptions are wrapped because actionPerformed cannot throw
					// them.
					Styles.init();
					pageView.reload(false);
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		});

		EyeMenu menu = new EyeMenu("Resize");
		add(menu);

		new EyeMenuItem("Resize for video", menu) {
			public void actionPerformed(ActionEvent ae) {
				// 1280x720 is the size of a 720p video frame.
				S.frame.setSize(new Dimension(1280, 720));
			}
		};
		new EyeMenuItem("Resize for default", menu) {
			public void actionPerformed(ActionEvent ae) {
				S.frame.setSize(new Dimension(Sizes.PAGE_WIDTH,
						Sizes.PAGE_HEIGHT));
			}
		};
		new EyeMenuItem("Report Size", menu) {
			public void actionPerformed(ActionEvent ae) {
				ServiceEnv.report("width:" + S.frame.getWidth() + "Height:"
						+ S.frame.getHeight());
			}
		};

		// Checked once at construction; the export action checks the page again at click time
		// because the current page may have changed since the menu was built.
		if (Env.getPage() instanceof PortfolioPage) {
			new EyeMenuItem("import eye trades", this) {
				public void actionPerformed(ActionEvent ae) {
					ImportOrdersForTsv.importTrades();
				}
			};

			new EyeMenuItem("export trades", this) {
				public void actionPerformed(ActionEvent ae) {
					if (!(Env.getPage() instanceof PortfolioPage)) {
						ServiceEnv.report("Must do export from portfolio page");
						return;
					}
					ImportOrdersForTsv.exportTrades();
				}
			};
		}

		add(new EyeMenuItem("Toggle HTML prettyPrint", this) {
			public void actionPerformed(ActionEvent ae) {
				try {
					// A static toggle shared by every TermVodel; regenExample also sets and clears
					// it, leaving it false afterwards whatever this item set.
					TermVodel.USE_HTML_PRETTY_PRINT = !TermVodel.USE_HTML_PRETTY_PRINT;
				} catch (Throwable t) {
					Env.getRenderingService().report(t);
				}
			}
		});

		this.addSeparator();

		new EyeMenuItem("Toggle Super Admin", this) {
			public void actionPerformed(ActionEvent ae) {
				// Flips the flag on the shared AuthService instance, then notifies with the new
				// value, e.g. "Super Admin mode is now true".
				AuthService.get().superAdminMode = !AuthService.get().superAdminMode;
				NavService.get()
						.updateWithNotify(
								"Super Admin mode is now "
										+ AuthService.get().superAdminMode);
			}
		};
		addSeparator();

		new EyeMenuItem("Capture Backtest", this) {
			public void actionPerformed(ActionEvent ae) {
				ImageUtil.clear();

				new CaptureClientJob().debug();
			}
		};

		addSeparator();

		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof FormulaPage) {
			saveToOtherServer();
		}

		new EyeMenuItem("Test Messages", null, this) {
			public void actionPerformed(ActionEvent ae) {

				TestMessages.test();

			}
		};


		new EyeMenuItem("Current code being tested", "F2", this) {
			public void actionPerformed(ActionEvent ae) {
				// The warning flag and the wait-check suppression bracket currentCode so that
				// service calls made from the event thread do not raise those warnings.
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
				ServiceUtil.suppressNextWaitCheck();
				currentCode();
				HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = false;
			}
		};

		addSeparator();

		new EyeMenuItem("report on server status", this) {
			public void actionPerformed(ActionEvent ae) {
				// The status request runs in the worker's doInBackground so the HTTP call does not
				// run on the menu's event thread.
				new PageWorker() {
					String results;

					@Override
					protected void doInBackground() {
						results = ClientConnectionService.get().getHtml(
								"AdminControl/checkStatus");
						ServiceEnv.report(results);
					}
				};
			}
		};

		final EyeMenuItem memoryItem = new EyeMenuItem("report memory", this) {
			public void actionPerformed(ActionEvent ae) {
				Object o = new Object();
				WeakReference wr = new WeakReference(o);
				// Dropping the only strong reference leaves the probe reachable only through wr,
				// which is cleared once a collection reclaims it.
				o = null;
				// keep collecting until the probe object is gone, so the report reflects a full GC
				while (true) {
					if (wr.get() == null) {
						break;
					}
					System.gc();

				}

				// Two reports are built: one joined with <br> for the HTML dialog and one with
				// newlines for the log; accum is final so the anonymous run can capture it.
				final String accum = MemoryUtil.memoryReport("<br>");
				Log.info(MemoryUtil.memoryReport("\n "));
				new LazyAction(1000) {
					@Override
					public void run() {
						ServiceEnv.report("<HTML>" + accum.toString());
					}
				};

			}
		};

		addSeparator();
		new EyeMenuItem("Launch UI Test", this) {
			public void actionPerformed(ActionEvent ae) {
				SmokeTestBase.launch(UISmokeTestService.class);
			}
		};

		new EyeMenuItem("Launch Data Test", this) {
			public void actionPerformed(ActionEvent ae) {
				SmokeTestBase.launch(DataSmokeTestService.class);
			}
		};

		add(new EyeMenuItem("Connect to IB(username in clipboard,password standard)", this) {
			public void actionPerformed(ActionEvent ae) {
				try {
					// A fixed user name string is placed on the system clipboard, as the item's
					// label describes, before the connection attempt.
					StringSelection stringSelection = new StringSelection("sampleuser01");
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);

					IBService ib = IBService.get();
					Log.config("start ib", "brokerage");
					// connect is called only when the service reports ready; otherwise only a log
					// line is written.
					if (ib.isReady()) {
						Log.config("IB connect again", "brokerage");
						ib.connect();
					} else {
						Log.config("IB is not started", "brokerage");
					}

				} catch (Throwable t) {
					Env.getRenderingService().report(t);
				}
			}
		});

		addSeparator();
		new EyeMenuItem("Add Memory Monitor", this) {
			public void actionPerformed(ActionEvent ae) {
				// 1000 ms * 60 * 5 = 300000 ms, five minutes; the l suffix makes the product a
				// long.
				final long interval = 1000l * 60 * 5;
				MemoryUtil.addMemoryMonitor(interval);
			}
		};

		// Adding memoryItem at this point puts it at the end of the menu, after the Add Memory
		// Monitor item.
		add(memoryItem);

		addSeparator();
		EyeMenu tabMenu = new EyeMenu("For weird tab update bug");
		add(tabMenu);
		new EyeMenuItem("Refresh Frame", tabMenu) {
			public void actionPerformed(ActionEvent ae) {
				S.frame.invalidate();
			}
		};

		new EyeMenuItem("Togle Market is closed (for testing, goes from null"
				+ "-> true->false->null)", this) {
			public void actionPerformed(ActionEvent ae) {
				// Cycles the Boolean null -> true -> false -> null, where null means no override;
				// the null case must be tested first because the else-if unboxes the value.
				if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN == null) {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = true;
					ServiceEnv.report("Market Override set to open");
				} else if (SimBrokerageService.OVERRIDE_MARKET_IS_OPEN) {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = false;
					ServiceEnv.report("Market Override set to closed");
				} else {
					SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = null;
					ServiceEnv.report("Market Override removed");
				}
			}
		};

		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof StockPickPage) {
			new EyeMenuItem("Toggle Results Inset Menu", this) {
				public void actionPerformed(ActionEvent ae) {
					// Static flag read by TimeChartView; the report shows the value after the
					// flip.
					TimeChartView.SUPRESS_LOWER_PANEL = !TimeChartView.SUPRESS_LOWER_PANEL;
					ServiceEnv.report("Supress lower panel is now :"
							+ TimeChartView.SUPRESS_LOWER_PANEL);
				}
			};
		}


		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof StrackPage) {
			new EyeMenuItem("Copy stock id to clipboard", this) {
				public void actionPerformed(ActionEvent ae) {
					StrackPage p = (StrackPage) Env.getPage();
					// The ticker is read at click time from whatever page is current then.
					ClipboardUtil.copyToClipboard(p.getTicker());
					Env.report("Copied " + p.getTicker() + " to clipboard");
				}
			};
		}

	}

	/** the page's label comes with its record, after the menu is built */
	@Override
	public void doRenderWithData() {
		super.doRenderWithData();
		String label = Env.getPage().getLabel();
		assert label != null;
		// The page kind is taken from its label text; only a label containing "Operator 101" adds
		// the Regenerate example item.
		boolean isFormulaPage = label.contains("Operator 101");

		if (isFormulaPage) {
			new EyeMenuItem("Regenerate example", this) {
				public void actionPerformed(ActionEvent ae) {
					DebugMenu.this.regenExample();
				}
			};
		}
	}

	private static void currentCode() {
	}

	/**
	 * Builds four items, new copy or update, each to production or testing; the base URL comes
	 * from the tow.url system property or its default, with "prod/" or "testing/" appended.
	 */
	protected void saveToOtherServer() {
		EyeMenu saveToOtherMenu = new EyeMenu("Save to other");
		new EyeMenuItem("Save New Copy to Production", null, saveToOtherMenu) {
			public void actionPerformed(ActionEvent ae) {
				saveToServer(System.getProperty("tow.url", "https://server.sample-host.example/tow/") + "prod/",
						ConnectionService.Flavor.prod,
						true);

			}
		};
		new EyeMenuItem("Update to  Production", null, saveToOtherMenu) {
			public void actionPerformed(ActionEvent ae) {
				saveToServer(System.getProperty("tow.url", "https://server.sample-host.example/tow/") + "prod/",
						ConnectionService.Flavor.prod,
						false);

			}
		};
		new EyeMenuItem("Save New Copy to Testing", null, saveToOtherMenu) {
			public void actionPerformed(ActionEvent ae) {
				saveToServer(System.getProperty("tow.url", "https://server.sample-host.example/tow/") + "testing/",
						ConnectionService.Flavor.testing,
						true);
			}
		};
		new EyeMenuItem("Update to Testing", null, saveToOtherMenu) {
			public void actionPerformed(ActionEvent ae) {
				saveToServer(System.getProperty("tow.url", "https://server.sample-host.example/tow/") + "testing/",
						ConnectionService.Flavor.testing,
						false);

			}
		};
		add(saveToOtherMenu);
	}

	/**
	 * Saves the current editor record to the server at url. The remote id for each flavor is kept
	 * in page meta under "meta-page-id-" plus the flavor name, e.g. "meta-page-id-prod".
	 */
	protected void saveToServer(String url, ConnectionService.Flavor flavor, boolean saveNewCopy) {
		EditorPage v = (EditorPage) Env.getPage();

		String oldUrl = ClientConnectionService.PLAY_URL;

		// New or dirty records are refused with a UserException before any state changes, so the
		// finally block below is never reached in those cases.
		if (v.isNewRecord())
			throw new UserException("Must save your strategy locally"
					+ " first", true);

		if (v.isDirty())
			throw new UserException("Must have a clean strategy"
					+ " before saving non-locally", true);

		// The local id is remembered so the page can be pointed back at its local record after the
		// remote save.
		Long oldId = v.getRecordId();
		try {
			HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;

			EyeRecord r = EditorDataService.get().createUpdateRecord();

			String propertyKey = "meta-page-id-" + flavor.name();
			String oldRecordId = (String) v.getMeta(propertyKey);

			if (saveNewCopy) {
				// force a new entry to be saved
				oldId = r.get("id", 0L);
				r.remove("id");
			} else if (oldRecordId != null) {
				// For an update the stored remote id replaces the record's id; with no stored id
				// the record is sent with the id createUpdateRecord gave it.
				r.setId(Long.parseLong(oldRecordId));
				Log.info("Using id " + oldRecordId + " for saving to " + flavor);
			}
			// The URL switch comes right before doSave; the finally block puts oldUrl back even if
			// the save throws.
			ClientConnectionService.resetUrl(url);
			EyeRecord result = EditorDataService.get().doSave(r);

			// Appending an empty string makes the id a String so it can be compared with the
			// stored meta value.
			String id = result.getId() + "";
			assert saveNewCopy || oldRecordId == null || id.equals(oldRecordId);
			// The remote id is recorded the first time and for each new copy, so later updates go
			// to the newest copy. An update must come back with the same id.
			if (saveNewCopy || oldRecordId == null) {
				v.setMeta(propertyKey, id);
			}

			ServiceEnv.report("Saved " + v.getLabel());
		} finally {
			// The local id and the connection URL are restored whether or not the save succeeded.
			v.setRecordId(oldId);
			ClientConnectionService.resetUrl(oldUrl);
			if (oldId > 0) {
				v.setRecordId(oldId);
			}
		}
	}

	/**
	 * Parses the summary description with Jsoup, reuses its first table or appends a white one to
	 * the body, styles it, and fills it with the pretty-printed "filter" term.
	 */
	private void regenExample() {
		PickFilterPage p = (PickFilterPage) Env.getPage();
		PickFilterSummaryVodel model = (PickFilterSummaryVodel) p.summary;
		String raw = model.description.getValue();
		Document d = Jsoup.parse(raw);
		Elements tables = d.getElementsByTag("table");
		assert tables.size() < 2;
		Element table = null;
		if (tables.size() > 0) {
			table = tables.first();
		} else {
			table = d.body().appendElement("table").attr("bgcolor", "white");
		}

		// Pretty-printing is switched on only while toPrettyString runs and is forced off at the
		// end, not set back to its earlier value.
		TermVodel.USE_HTML_PRETTY_PRINT = true;
		table.addClass("example");
		table
				.attr("style",
						"background:#fafafa;padding:3px;border:1px solid #cccccc");
		table.html(
				"<tr><td>" + Env.require("filter").toPrettyString()
						+ "</tr></td>");

		// Only the body's inner HTML is kept, so the html and head wrapper Jsoup adds while
		// parsing is not written back.
		String newRaw = d.body().html();

		model.description.setValue(newRaw, true);

		TermVodel.USE_HTML_PRETTY_PRINT = false;

	}
}
