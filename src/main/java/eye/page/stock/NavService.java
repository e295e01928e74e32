/*
 * Keeps the account's navigation data: a NavTreeVodel and a map from record id to LoadNode, used
 * to answer lookups by id, by name or by colon-separated path. populate fetches the
 * AccountControl/getHome record, feeds its "home" table to the tree, refreshes the tool trees when
 * flagged, clears needsUpdate, and then queues a background job that attaches backtest summaries
 * to pick-filter nodes. Group and node edits run on the lazy "save" task: each sends a typed-ref
 * list built by createRefs to an AccountControl endpoint and then repopulates. Navigation builds a
 * page for an EyeType, sets its record id and moves to it through the current page's breadcrumbs.
 * Most lookups call ready() first so that lazy initialisation has loaded refs.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.folio.PortfolioPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.prop.OpType;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.swing.EyeWorker;
import eye.swing.S;
import eye.swing.pick.HoldingView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.Ops;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * service for populating nav tree and for getting refs
 * 
 * stores nav tree data
 */
public class NavService extends EyeService {

	/**
	 * When true, the table form of addBacktestData returns at once and no summaries are fetched.
	 */
	public static boolean IGNORE_BACKTEST_DATA = false;

	/**
	 * Keyed by record id and read in insertion order, so scans such as getFirstWatchlist return
	 * the earliest matching entry; populate asserts that it is non-empty afterwards, and
	 * deleteNode removes entries.
	 */
	public LinkedHashMap<Long, LoadNode> refs;
	/**
	 * Rebuilt on every ensureFormulaMap call and cleared by populate.
	 */
	NamedMap<EyeRef> formulaMap;

	public NavTreeVodel navTree;

	/**
	 * Set when ensureRef misses an id; maybeUpdate repopulates only while this is set and the
	 * service is ready, and populate clears it.
	 */
	public boolean needsUpdate;
	/**
	 * When set, the next populate tells the tool and filter-control trees to reload formulas, then
	 * clears it.
	 */
	public boolean toolsNeedsUpdate;

	public NavService() {
		super();
		this.globalService = true;
		this.useLazyInit = true;
	}

	/**
	 * Drops the whole environment and starts over from a fresh HoldingPage.
	 */
	public static void emergencyReset() {
		Env.clear();
		new HoldingPage().run();

	}

	public static NavService get() {
		return Env.get().requireService(NavService.class);
	}

	/**
	 * Expects the path reversed, leaf first. For each element it climbs from the current node
	 * until a name matches case-insensitively, and stays on that node for the next element.
	 * Ancestors must therefore appear in order, but levels may be skipped. With tree segment >
	 * sector > basic materials, ["basic materials","sector"] matches. ["basic
	 * materials","segment","sector"] fails: after segment is reached, no ancestor above it is
	 * named sector, and the climb ends at a non-ControlNode parent.
	 */
	private static boolean isPath(LoadNode load, String[] path) {
		ControlNode node = load;

		for (String s : path) {
			// walk up the ancestors until one matches this path element
			while (true) {
				if (!s.equalsIgnoreCase(node.getName())) {
					if (node.getParent() instanceof ControlNode) {
						node = (ControlNode) node.getParent();

					} else {
						return false;
					}

				} else {
					break;
				}

			}
		}
		return true;

	}

	/**
	 * Runs under the "backtestData!" lock registered in addLocks, so the caller is not blocked. It
	 * stops quietly when this service closes, the thread is interrupted, or FetchService cannot be
	 * obtained or is closed.
	 */
	public void addBacktestData(final EyeTable listings) {
		if (IGNORE_BACKTEST_DATA) {
			return;
		}

		runLazy("backtestData!", new Runnable() {

			@Override
			public void run() {

				try {
					// An interrupt during this initial delay abandons the whole job.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					return;
				}

				if (isClosed()) {
					Log.info("NavService closed so exiting adding backtest data");
					return;
				}
				ready();

				if (isClosed()) {
					return;
				}
				// Polls every 100 ms until a ServiceEnv exists, giving up if this service closes
				// meanwhile.
				while (true) {
					ServiceEnv env = ServiceEnv.get();
					if (env != null) {
						break;
					} else {
						if (isClosed()) {
							return;
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				final String backtestBase = ConnectionService.get()
						.getAddress() + "backtest";
				FetchService.get();
				assert ServiceEnv.getter != null;
				assert ServiceEnv.get() != null;
				for (int i = 0; i < listings.getRowCount(); i++) {
					try {

						// Column 4 holds the type name and column 3 the record id. An unknown name
						// makes valueOf throw, and the outer catch logs the row and carries on
						// with the next one.
						EyeType type = EyeType.valueOf((String) listings
								.getValueAt(i, 4));
						if (type != EyeType.pickFilter) {
							continue;
						}

						if (isClosed()) {
							Log.info("NavService closed so exiting adding backtest data");
							return;

						}

						FetchService fetchService = null;
						try {
							fetchService = FetchService.get();
						} catch (Throwable e) {
							// happens if we've destroyed fetch service
							return;
						}
						if (fetchService.isClosed()) {
							return;

						}

						addBacktestData((Long) listings.getValueAt(i, 3),
								backtestBase, fetchService);
						if (isClosed()) {
							return;
						}

					} catch (Throwable e) {
						if (isClosed()) {
							Log.info("exiting backtest data provisioning as nav service is closed");
							return;
						}
						Log.severe(
								"while processing "
										+ listings.toPrettyStringRow(i, true),
								e);
					}

				}
				Log.info("Finished adding backtest Data");
			}

		});

	}

	/**
	 * Only positive ids are handled. The method waits in 100 ms steps until a ServiceEnv exists
	 * and the fetch service is open, then loads base/id/summary.html. For example, id 42 gives
	 * ".../backtest/42/summary.html", and every REPORT_URL in the page is replaced by base before
	 * it becomes the node's metaData.
	 */
	public void addBacktestData(long id, final String base,
			FetchService fetchService) {
		if (id > 0) {
			try {
				while (ServiceEnv.get() == null || fetchService.isClosed()) {
					if (isClosed()) {
						return;
					}
					Thread.sleep(100);
				}
				if (isClosed()) {
					return;
				}

				LoadNode node = refs.get(id);
				if (node == null) {
					Log.warning("missing ref for " + id + " so not adding data");
					return;
				}

				node.metaData = fetchService.get(base + "/" + id + "/summary.html")
						.replaceAll("REPORT_URL", base);

			} catch (FileUtil.NotFoundException e) {
				return;
			} catch (Throwable e) {
				if (ExceptionUtil.isCauseOf(e, InterruptedIOException.class)) {
					Log.info("Request for " + base + " was interupted");

				} else {
					Log.fatalInAssert(e);
				}
			}
		}

	}

	/**
	 * Strips every "import " and "$" from the typed text and trims it, so "import $Syn" becomes
	 * "Syn". Empty input adds nothing; otherwise up to 10 prefix matches are appended to
	 * suggestions.
	 */
	public void addFormulaSuggestions(List suggestions, String text) {
		ready();
		String term = text.replace("import ", "").replace("$", "").trim();
		if (term.equals("")) {
			return;
		}

		NamedMap<EyeRef> map = ensureFormulaMap();
		map.fillPrefixKeys(term, suggestions, 10);

	}

	/**
	 * Gives each visible user operator an example ref when a matching pick-filter or trading-model
	 * node exists; other operators are left as they are.
	 */
	public void associateOpsWithExamples() {
		OpService serv = OpService.get();
		for (Operator op : serv.getUserList()) {
			if (op.isUserOp() && !op.isHidden()) {
				LoadNode load = getLoadNodeForOperator(op);
				if (load != null) {
					op.example = load.createRef();
				}
			}
		}
	}

	/**
	 * Each supported type gets a new, empty page; the caller sets the record id. Any other type
	 * throws IllegalStateException.
	 */
	public HasAccountPage createPage(EyeType type) {
		HasAccountPage page;
		switch (type) {
		case pickFilter:
			page = new PickFilterPage();
			break;

		case stockPick:
			page = new StockPickPage();
			break;
		case tradingModel:
			page = new TradingModelPage();
			break;
		case watchlist:
			page = new WatchlistPage();
			break;
		case macro:
			page = new FormulaPage();
			break;
		case course:
			page = new CoursePage();
			break;
		case homework:
			page = new HomeworkFilterPage();
			break;		
		case portfolio:
			// labelled until its record loads, as the other pages are (the admin's Debug menu reads it)
			page = new PortfolioPage("Portfolio");
			break;
		case account:
			page = new AccountPage();
			break;
		default:
			throw new IllegalStateException("Cannot interpret " + type);

		}
		return page;
	}

	/**
	 * Prints each path whose result differs from what is expected; the last two pick-filter cases
	 * show that ancestor order matters.
	 */
	public void debugCheckPaths() {
		debugCheck("operator 101:average since", EyeType.pickFilter, true);
		debugCheck("segment:basic materials", EyeType.pickFilter, true);
		debugCheck("sector:basic materials", EyeType.pickFilter, true);
		debugCheck("segment:sector:basic materials", EyeType.pickFilter, true);
		debugCheck("sector:segment:basic materials", EyeType.pickFilter, false);

		debugCheck("operator 101:when since", EyeType.tradingModel, true);
		System.out.println("Done with debug path");

	}

	public void deleteGroup(final ArrayList<EyeRef> nodePath) {
		runLazy("save", () -> {
			try {
				EyeRecord out = createRefs(nodePath);
				ConnectionService.get().put(
						"/AccountControl/deleteGroup", out.toYaml(), null);
				populate();

			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

	}

	/**
	 * Asks the data service to delete the record. Only in its callback is the node dropped from
	 * refs and pruned from the tree, after which the home tree refreshes.
	 */
	public void deleteNode(final LoadNode node) {
		HasAccountDataService service = (HasAccountDataService) Env
				.getDataService();
		get().ready();

		service.deleteItem(node.getType(), node.id, new Runnable() {

			@Override
			public void run() {
				NavService s = get();
				s.ready();
				LoadNode removed = refs.remove(node.id);
				assert removed != null;
				removeNode(node);

				NavTreeVodel home = ensureHome();

				home.refresh(VodelRefreshEvent.DATA);

				PageVodel page = Env.getPage();
				// Deleting a watchlist while a HoldingView shows the holding page makes that view
				// update its page.
				if (page instanceof HoldingPage) {
					if (node.getType().equals(EyeType.watchlist)
							&& S.root instanceof HoldingView) {
						((HoldingView) S.root).updatePage(true);
					}
				}
			}

			// removes the node together with any ancestors left empty
			protected void removeNode(ControlNode node2) {
				// Climbs while the node is its parent's only child, then detaches the highest such
				// node. If a leaf's parent has one child and the grandparent has three, the parent
				// is removed, taking the leaf with it.
				ControlNode parent = (ControlNode) node2.getParent();
				if (parent != null && parent.getChildCount() == 1) {
					removeNode(parent);
				} else {
					node2.removeFromParent();

				}

			}
		});

	}

	/**
	 * The map is cleared first, so it is always rebuilt from refs. It holds refs for leaf macros
	 * that are not internal.
	 */
	public NamedMap<EyeRef> ensureFormulaMap() {
		formulaMap = null;
		if (formulaMap == null) {
			formulaMap = new NamedMap<EyeRef>();
			for (LoadNode load : refs.values()) {
				if (load.getType() == EyeType.macro) {
					if (!load.internal && load.isLeaf()) {
						EyeRef ref = load.createRef();
						formulaMap.put(ref);
					}

				}

			}
		}
		return formulaMap;

	}

	/**
	 * Takes the global NavTreeVodel once, then re-attaches it to whichever page is current so the
	 * tree follows page changes.
	 */
	public NavTreeVodel ensureHome() {

		if (navTree == null) {
			navTree = Env.ensureGlobal(NavTreeVodel.class);

		}
		if (navTree.getParent() != Env.getPage()) {
			Env.getPage().add(navTree);
		}
		return navTree;
	}

	/**
	 * The operator key is the restricted-ASCII label, '-', the id and "_Macro"; label "Synopsis"
	 * with id 7 gives "Synopsis-7_Macro". On a miss, a new ImportOp is built from the HTML
	 * description: its first h1 gives the name, which must be present, and its first h2, if any,
	 * gives the description.
	 */
	public Operator ensureImportOp(EyeRef ref) {

		String key = StringUtil.toRestrictedAscii(ref.recordLabel) + '-'
				+ ref.recordId + "_Macro";
		OpService opService = OpService.get();
		Operator op = opService.allOperators.get(key);
		if (op == null) {

			String desc = ref.recordDescription;
			Document parsed = Jsoup.parse(desc);
			String name = parsed.getElementsByTag("h1").first().text();
			OpType type = ImportProp.guessType(ref.recordLabel);

			Elements comments = parsed.getElementsByTag("h2");

			op = new ImportOp(key, type, name, name, ref.recordLabel);
			((ImportOp) op).source = ref;

			if (comments.size() > 0) {
				op.setDescription(comments.first().text());
			}

		}
		return op;

	}

	/**
	 * Reads the id from between "-" and "_", the shape built above. A label whose macro is not in
	 * refs is reported and replaced by Ops.PLACEHOLDER instead of failing.
	 */
	public Operator ensureImportOp(String label) {
		Long id = Long.parseLong(StringUtil.substring(label, "-", "_", false));
		LoadNode load = getLoadNode(id, EyeType.macro);
		if (load == null) {
			ServiceEnv.report("Cannot find macro " + label + " so replacing it with placeholder");
			return Ops.PLACEHOLDER;
		} else {
			return ensureImportOp(load.createRef());
		}

	}

	public EyeRef ensureRef(LoadNode node) {
		return ensureRef(node.id);
	}

	/**
	 * A missing id sets needsUpdate before throwing, so a later maybeUpdate reloads the tree.
	 */
	public EyeRef ensureRef(Long id) {
		get().ready();
		assert refs != null;

		LoadNode load = refs.get(id);
		if (load == null) {
			needsUpdate = true;
			throw new IllegalStateException("Cannot find " + id);
		}
		return load.createRef();
	}

	/**
	 * Never throws and does not wait for ready(). If the service is not ready, or no node of that
	 * type has the id, it returns a bare ref labelled "link".
	 */
	public EyeRef ensureRef(Long id, EyeType type) {
		if (isReady()) {
			LoadNode node = getLoadNode(id, type);
			if (node != null) {
				EyeRef output = node.createRef();
				output.recordLabel = output.getLabel();
				return output;
			}

		}

		EyeRef output = new EyeRef(type);
		output.recordId = id;
		output.recordLabel = "link";

		return output;

	}

	/**
	 * Assumes a macro named "Synopsis" is in refs.
	 */
	public EyeRef ensureSynopsisRef() {
		LoadNode load = getLoadNode("Synopsis", EyeType.macro);
		return load.createRef();

	}

	/**
	 * Returns null when there is no watchlist.
	 */
	public EyeRef getFirstWatchlist() {
		ready();
		for (LoadNode n : refs.values()) {
			if (n.getType() == EyeType.watchlist) {
				return n.createRef();
			}
		}
		return null;
	}

	/**
	 * The home page is the target of the first breadcrumb. A new HoldingPage is returned when
	 * there are no crumbs, when that target is null or killed, or when anything throws; a throw is
	 * also reported to the admin.
	 */
	public HoldingPage getHome() {
		try {
			PageVodel page = Env.getPage();
			if (page.crumbs.getChildCount() == 0) {
				return new HoldingPage();
			}
			PageLinkVodel child = (PageLinkVodel) page.crumbs.getChild(0);
			HoldingPage home = (HoldingPage) child.target;
			if (home == null || home.killed) {
				Log.warning("why is the first link not a home page?");
				return new HoldingPage();
			}
			return home;
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			return new HoldingPage();
		}
	}

	/**
	 * Unlike the other lookups this does not call ready(), so before refs exists it returns null.
	 */
	public LoadNode getLoadNode(long id) {
		if (this.refs == null)
			return null;
		return this.refs.get(id);

	}

	/**
	 * A node that has the id but a different type counts as not found.
	 */
	public LoadNode getLoadNode(Long id, EyeType type) {
		ready();
		assert refs != null;
		LoadNode ld = getLoadNode(id);
		if (ld != null) {
			if (ld.getType() == type) {
				return ld;
			}

		}
		return null;
	}

	/**
	 * only returns macros
	 */
	public final LoadNode getLoadNode(String name) {
		return getLoadNode(name, EyeType.macro);

	}

	public LoadNode getLoadNode(String label, EyeType type) {
		return getLoadNode(label, type, false);
	}

	/**
	 * Tries "Operator 101:" plus the name with underscores as spaces, then the first alias when
	 * syn is set, first as pick filters and then as trading models. Name "average_since" gives
	 * "Operator 101:average since", a path whose leaf is "average since" under an ancestor named
	 * "Operator 101". One-character names skip only the pick-filter name lookup.
	 */
	public LoadNode getLoadNodeForOperator(Operator o) {

		LoadNode node = null;
		String name = "Operator 101:" + o.getName().replaceAll("[_]", " ");
		if (o.getName().length() > 1) {
			node = getLoadNode(name, EyeType.pickFilter);
		}
		String related = null;
		if (node == null && o.syn != null) {
			related = "Operator 101:" + o.getAliases()[0];
			node = getLoadNode(related, EyeType.pickFilter);
		}

		if (node == null) {
			node = getLoadNode(name, EyeType.tradingModel);
			if (node == null && related != null) {
				node = getLoadNode(related, EyeType.tradingModel);
			}
		}

		if (node == null) {
			StringBuilder buff = new StringBuilder("Missing example for operator " + o.getName());
			if (related != null) {
				buff.append(". Could also be known as " + related);

			}
			Log.info(buff.toString());
		}
		return node;

	}

	/**
	 * Reads refs directly without ready(), so refs must already be loaded.
	 */
	public List<LoadNode> getMyLoadNodes(EyeType type) {
		List<LoadNode> slice = new ArrayList<>();
		for (LoadNode node : refs.values()) {
			if (node.getType() == type && node.isMine()) {
				slice.add(node);
			}

		}
		return slice;
	}

	/**
	 * only returns my nodes
	 */
	public LoadNode getMyNode(String text, EyeType type) {
		return getLoadNode(text, type, true);
	}

	/**
	 * returns the target of the last crumb, or a new home page if there are no
	 * crumbs
	 */
	public <X extends HasAccountPage> X getParentPage() {
		// The result is cast to whatever page type the caller expects.
		HasAccountPage p = (HasAccountPage) Env.getPage();
		assert !p.dying : p.toHandle() + " should not already be dying!";
		PageLinkVodel lastChild = (PageLinkVodel) p.crumbs.getLastChild();
		if (lastChild == null) {
			return (X) new HoldingPage();
		}
		return (X) lastChild.target;
	}

	/**
	 * Counts course nodes whose name does not contain "Equities Lab".
	 */
	public int getPrivateCourseCount() {
		ready();
		int i = 0;
		for (LoadNode load : refs.values()) {
			if (load.getType() == EyeType.course) {
				if (!load.getName().contains("Equities Lab")) {
					i++;
				}
			}
		}
		return i;
	}

	public void goBack() {
		// through the crumbs: a page killed on leaving it comes back as a new one that loads its record afresh
		Env.getPage().crumbs.goBack();
	}

	public final void goForward(EyeRef ref) {
		goForward(ref.recordType, ref.getRecordId());
	}

	public final void goForward(EyeType type) {
		teleportTo(type, null);

	}

	/**
	 * The current account page may update itself for the new child before the breadcrumbs move on.
	 */
	public void goForward(HasAccountPage page) {
		if (Env.getPage() instanceof HasAccountPage) {
			HasAccountPage p = (HasAccountPage) Env.getPage();
			p.doUpdateChildPage(page);
		}
		Env.getPage().crumbs.goForwardTo(page);

	}

	public final void goForward(LoadNode load) {
		Long id = load.id;
		goForward(load.getType(), id);
	}

	public final void goForward(Long id) {
		EyeRef ref = ensureRef(id);
		goForward(ref);

	}

	public void goHome() {
		Env.restorePage(getHome());
	}

	/**
	 * "Template:" makes the lookup a path: a macro named after the group beneath an ancestor named
	 * Template. When one exists its id is sent along with the label and description.
	 */
	public void groupAddDescription(String group, String description) {
		runLazy("save", () -> {
			String label = "Template:" + group;
			LoadNode node = getLoadNode(label);

			ConnectionService service = ConnectionService.get();
			EyeRecord rec = new EyeRecord();
			rec.set("label", label);
			rec.set("description", description);
			if (node != null) {
				rec.set("id", node.id);
			}
			service.put("/FormulaControl/addGroupDescription", rec.toYaml(), null);
			populate();
		});
	}

	/**
	 * Copies the listed refs as a group and repopulates; errors are reported.
	 */
	public void groupCopy(final ArrayList<EyeRef> nodePath) {
		runLazy("save", () -> {
			try {
				EyeRecord out = createRefs(nodePath);
				ConnectionService.get().put("/AccountControl/copyGroup",
						out.toYaml(), null);
				populate();

			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

	}

	/**
	 * The refs and target group go to the server, after which the tree is repopulated.
	 */
	public void groupMove(String groupDestination, final List<EyeRef> nodePath) {
		runLazy("save", () -> {
			try {
				ConnectionService service = ConnectionService.get();
				EyeRecord out = createRefs(nodePath);
				out.set("target", groupDestination);
				service.put("/AccountControl/moveGroup", out.toYaml(), null);
				populate();
			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

	}

	/**
	 * Sends the old and new group paths with the affected refs; the same endpoint serves the
	 * single-leaf rename below.
	 */
	public void groupRename(String path, String newPath,
			final List<EyeRef> nodePath) {
		runLazy("save", () -> {
			try {
				ConnectionService service = ConnectionService.get();
				EyeRecord out = createRefs(nodePath);
				out.set("original", path);
				out.set("replacement", newPath);
				service.put("/AccountControl/renameGroup", out.toYaml(), null);
				populate();

			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

	}

	@Override
	public boolean isCritical() {
		return true;
	}

	/**
	 * useful for calling before doing actions on nav trees to make sure they
	 * are up to date.
	 */
	public void maybeUpdate() {
		ensureHome();
		// Skipped while not ready, since populate would then run against an unloaded service.
		if (isReady() && needsUpdate) {
			Log.config("request update", "nav");
			update();
		} else {
			Log.config("refuse update as ready:" + isReady() + " needsUpdate:"
					+ needsUpdate, "nav");
		}
	}

	/**
	 * ensureHome runs before the request so the tree is attached to the current page when it is
	 * filled. needsUpdate is cleared only after the tree is populated, and the backtest job is
	 * queued last so it can look up the nodes just loaded.
	 */
	public void populate() {
		Log.config("start populate", "nav");
		formulaMap = null;
		ensureHome();
		EyeRecord rec = requestHome();
		EyeTable listings = (EyeTable) rec.require("home");

		ensureHome().populate(listings);
		if (toolsNeedsUpdate) {
			ToolTreeVodel tv = Env.getGlobal(ToolTreeVodel.class);
			if (tv != null) {
				tv.updateFormulas();
			}
			FilterControlTreeVodel fv = Env.getGlobal(FilterControlTreeVodel.class);
			if (fv != null) {
				fv.updateFormulas();
			}

			toolsNeedsUpdate = false;
			Log.config("tools updated", "nav");
		}
		Log.config("end populate", "nav");
		needsUpdate = false;

		NavService.get().addBacktestData(listings);
		assert refs.size() > 0 : "uh oh, we did not get any items";

	}

	/**
	 * Sends both the current label and the new one along with id and type, then repopulates so the
	 * tree shows the change.
	 */
	public void rename(final LoadNode node, String newName) {
		runLazy("save", () -> {
			try {
				ConnectionService service = ConnectionService.get();
				EyeRecord s = new EyeRecord();

				s.set("id", node.id);
				s.set("label", node.getName());

				s.set("newLabel", newName);
				s.set("type", node.getType());

				service.put("/AccountControl/rename", s.toYaml(), null);
				populate(); // so changes are reflected

			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

	}

	/**
	 * Renames a single leaf: its ref is sent with "leaf" set to true.
	 */
	public void rename(String group, String newGroup, final EyeRef ref) {
		final List list = ListUtil.create(ref);
		runLazy("save", () -> {
			try {
				ConnectionService service = ConnectionService.get();
				EyeRecord out = createRefs(list);
				out.set("original", group);
				out.set("replacement", newGroup);
				out.set("leaf", true);
				service.put("/AccountControl/renameGroup", out.toYaml(), null);
				populate();

			} catch (Throwable e) {
				Env.get();
				ServiceEnv.report(e);
			}
		});

		
	}

	/**
	 * With no current page, the new page simply runs. When the current page is home for the new
	 * one, the breadcrumbs move forward and keep the trail; otherwise they teleport.
	 */
	public void teleportTo(HasAccountPage page) {
		assert !page.isRendered();
		if (Env.getPage() == null) {
			page.run();
			Log.info("We lost our environments before swapping to " + page);
			return;
		}
		
		BreadCrumbsVodel crumbs = Env.getPage().crumbs;
		HasAccountPage parentPage = (HasAccountPage) Env.getPage();
		if (parentPage != null && parentPage.isHomeFor(page)) {
			crumbs.goForwardTo(page);
		} else {
			crumbs.teleportTo(page);
		}
	}

	public void teleportTo(LoadNode load) {
		Long id = load.id;
		teleportTo(load.getType(), id);
	}

	/**
	 * Queued on the lazy "update!" task, which updateWithNotify cancels.
	 */
	public void update() {
		runLazy("update!", new Runnable() {

			@Override
			public void run() {
				populate();
			}
		});
	}

	/**
	 * Cancels any queued lazy update, repopulates on a background worker, and reports the message
	 * once that work is done.
	 */
	public void updateWithNotify(final String message) {
		cancel("update!");
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				NavService.get().populate();
			}

			@Override
			protected void done() {
				ServiceEnv.report(message);
			}

		}.execute();

	}

	@Override
	protected void addLocks() {
		super.addLocks();
		// Registers the lock name that addBacktestData runs under.
		new MyLock("backtestData!");
	}

	/**
	 * Each ref becomes a [type name, id, label] triple under "typed-refs"; a watchlist with id 5
	 * labelled "Tech" gives ["watchlist", 5, "Tech"].
	 */
	protected EyeRecord createRefs(List<EyeRef> refs) {
		EyeRecord rec = new EyeRecord();
		List<List> l = new ArrayList<List>();
		for (EyeRef ref : refs) {
			List pairs = new ArrayList<>();
			pairs.add(ref.recordType.name());
			pairs.add(ref.getRecordId());
			pairs.add(ref.recordLabel);
			l.add(pairs);
		}
		rec.set("typed-refs", l);
		return rec;
	}

	/**
	 * Unlike teleportTo, this keeps the breadcrumb trail and appends the new page.
	 */
	protected final void goForward(EyeType type, Long id) {
		HasAccountPage newPage = createPage(type);

		newPage.setRecordId(id);
		goForward(newPage);
	}

	/**
	 * Runs once, before refs exists, and loads everything through populate.
	 */
	@Override
	protected void init() {
		assert refs == null;
		assert !this.isReady();
		populate();
	}

	protected EyeRecord requestHome() {
		return Env.getConnectionService().get("AccountControl/getHome", null);
	}

	protected final void teleportTo(EyeType type, Long id) {
		HasAccountPage newPage = createPage(type);
		newPage.setRecordId(id);
		teleportTo(newPage);

	}

	private void debugCheck(String path, EyeType type, boolean shouldFind) {
		LoadNode node = getLoadNode(path, type);
		if (shouldFind && node == null) {
			System.out.println("Missing " + path);

		} else {
			if (!shouldFind && node != null) {
				System.out.println("path " + path + " should not match " + node);
			}
		}
	}

	/**
	 * A label with colons is split on ':' with surrounding spaces and reversed, so
	 * "segment:sector:basic materials" gives ["basic materials","sector","segment"], and the leaf
	 * becomes the name to match. The scan returns the first node in refs order of the right type
	 * whose name matches case-insensitively, is the user's own when my is set, and passes isPath
	 * when a path was given.
	 */
	private LoadNode getLoadNode(String label, EyeType type, final boolean my) {
		String[] path = null;
		if (label.contains(":")) {
			// path semantics
			path = label.split(" *: *");
			// reverse path
			ArrayUtils.reverse(path);

			// now leaf node
			label = path[0];
		}

		// gets loadNode based on leaf without building up path...
		assert refs != null;
		assert refs.values() != null;
		for (LoadNode load : refs.values()) {
			if (load.getType() == type) {
				if (load.getName().equalsIgnoreCase(label)) {
					if (!my || load.isMine()) {

						if (path == null || isPath(load, path)) {
							return load;
						}
					}
				}
			}
		}
		return null;
	}

}
