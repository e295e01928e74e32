/*
 * Shared Swing behavior for pages whose strategy is a list of root terms shown as dockable tabs:
 * creating tabs from a typed name, a dropped expression or a stored formula, saving and save-as,
 * undo, and the toolbar and docks. Each edit to the strategy made here first calls setupUndo,
 * which snapshots the strategy's undo buffer, so that undo can put back the prior strategy and
 * re-render it. The blockUpdate flag and the S render flag both stop maybeUpdate, and undo raises
 * the render flag while it rebuilds the view. Saving runs the data service in a ServerWorker; the
 * save button is disabled while it runs, and its tooltip and pulldown follow the page's browsing
 * flag.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.EditorDataService;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.service.stock.SpecialVarService;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.AbstractNameDialog;
import eye.swing.common.NameDialog;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.WatchlistView;
import eye.swing.strack.EyeToolBar;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.StrategyView;
import eye.swing.term.widget.AbstractTermTransferHandler;
import eye.swing.term.widget.TermButton;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.service.naming.TermNamer;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.LC;

/**
 * Base view for pages that edit a strategy of root terms.
 */
public abstract class EditorView<GPage extends EditorPage> extends HasAccountView<GPage> {
  /**
   * Kept so that saving can disable and re-enable it and updateSaveButton can restyle it; it is
   * null before createSaveButton and after doNullifyFields, so each use checks for null.
   */
  protected EyeButton saveButton;
  /**
   * Dock holding the summary panel; created in doRenderBeforeData and filled by renderSummary.
   */
  protected EyeDock overview;

  public EditorView() {

  }

  /**
   * Suggested label for the name dialog, set from the page's blank label the first time one is
   * needed and reused after that.
   */
  public String defaultName;

  /**
   * When true, maybeUpdate returns without updating.
   */
  public boolean blockUpdate;

  public void createVarTab() {
    // The dialog opens only when S.setEditor(null) returns true.
    if (S.setEditor(null))
      new AbstractNameDialog("New Tab Name", "") {
        @Override
        protected boolean run() {
          String name = super.name.getText().trim();
          // A blank entry gets a generated name prefixed with plot_.
          if (StringUtil.isEmpty(name)) {
            name = "plot_" + Env.getNamingService().getName();
          }

          String error = null;
          name = TermVodel.formatName(name);
          try {
            // An invalid name keeps the dialog open: its message is reported and run returns
            // false.
            TermVodel.checkName(name);
          } catch (DataEntryException e) {
            error = e.getMessage();
            report("<HTML>" + error);
            return false;
          }
          TermVodel vodel = new ValueTermVodel();
          vodel.setLocal(false);
          // Names starting with assert- become boolean ops and skip the character cleanup below.
          if (name.startsWith("assert-")) {
            vodel.becomeOp(Ops.getValueFor(OpType.boolOp));
          } else
          if (StringUtil.hasContent(name)) {
            // Each character other than a letter, digit, percent sign or hyphen becomes an
            // underscore and the first letter is lowered, so a name reaching here as Close ATR
            // becomes close_ATR.
            name = StringUtil.lowerCaseFirstLetter(name.replaceAll("[^a-zA-Z0-9%-]", "_"));
          } else {
            name = TermNamer.get().createName();
          }

          // Only names that TermVodel.isPlotted rejects are checked against the special variables:
          // a boolean special type makes a boolean value op, a float or integer one a numeric op,
          // and any other type is a user error.
          if (!TermVodel.isPlotted(name)) {
            // for nice values like close-atr
            EyeType specialType = SpecialVarService.get().getSpecialType(name);
            if (specialType != null) {
              vodel.special = true;
              if (specialType == EyeType.Boolean)
                vodel.becomeOp(Ops.VALUE.boolCousin);
              else if ((specialType == EyeType.Float) || (specialType == EyeType.Integer))
                vodel.becomeOp(Ops.VALUE.numCousin);
              else
                throw new UserException(specialType + " is not an expected type for " + name, false);
            }
          }
          vodel.setName(name);

          createVarTab(vodel);
          return true;
        }
      }.display();
  }

  /**
   * Wraps the term in a new root, adds it to the strategy and renders it; the snapshot is taken
   * first so that undo removes the whole tab.
   */
  public void createVarTab(TermVodel vodel) {
    setupUndo();
    final RootTermVodel macro = new RootTermVodel();
    macro.add(vodel);
    this.vodel.strategy.add(macro);
    AbstractRootOpJ.renderRoot(macro);
    // Showing the frame by the root's label is deferred through LazyAction rather than done during
    // rendering.
    new LazyAction() {
      @Override
      public void run() {
        S.docker.showFrame(macro.getLabel());
      }
    };
  }

  @Override
  public void customizePopupMenu(JPopupMenu menu, EyeDock dock) {
    super.customizePopupMenu(menu, dock);
    if (dock.vodel instanceof RootTermVodel) {
      final RootTermVodel root = (RootTermVodel) dock.vodel;
      // Only variable roots get a Delete Tab item.
      if (root.isVarRoot())
        menu.add(new EyeMenuItem("Delete Tab") {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The tab's term is its root's first child; deleting through its view is tried first.
            final TermView widget = (TermView) root.getChild(0).getWidget();
            try {
              widget.callDelete();
            } catch (Throwable ex) {
              Env.adminReport("error while deleting tab ", ex);
              // fall back to deleting the term directly
              root.getChild(0).deleteTerm();
            }
          }
        });
    }
  }

  @Override
  public void customizeToolBar(EyeToolBar topToolBar) {
    topToolBar.split();
    topToolBar.add(createRefreshButton());
    topToolBar.add(createSaveButton());
  }

  public void insertFormula(final LoadTreeVodel.LoadNode node) {
    // Stored formulas are plotted by default only when this view is a WatchlistView.
    insertFormula(node, null, this instanceof WatchlistView);
  }

  /**
   * Fetches the chosen record's strategy off the event thread, then merges it into the page's
   * strategy as a named root term and points the focused editor's term, or origin, at it. With
   * plot set the name gets a plot_ prefix; a failure while merging is reported and rolled back
   * from the snapshot taken just before the merge.
   */
  public final void insertFormula(final LoadTreeVodel.LoadNode selected, final TermView origin, final boolean plot) {

    new EyeWorker() {
      EyeData stratData;

      @Override
      protected void doInBackground() {
        EditorDataService dataService = (EditorDataService) Env.getDataService();
        EyeRecord record;
        try {
          // The record is looked up by the node's type name and id; a failed lookup is logged,
          // reported to the user and cancels the worker.
          record = dataService.getRecord(selected.getType().name(), selected.id);
        } catch (Throwable e) {
          Log.warning(e);
          // what if the formula has been deleted?
          SwingRenderingService.get().report("<HTML>Cannot import <b>" + selected.getName() + "</b>. <br> Perhaps it was deleted?");
          this.cancel();
          return;
        }
        // Only the record's strategy field is kept for done.
        stratData = (EyeData) record.get("strategy");
      }

      @Override
      protected void done() {
        EditorPage page = (EditorPage) Env.getPage();
        String name = selected.toVarName();
        if (plot)
          name = "plot_" + name;
        setupUndo();
        try {
          StrategyDatum.mergeInRootTerm(page.strategy, stratData, name);
          // Env.require resolves the merged term by the same name that was passed to the merge.
          TermVodel vodel = (TermVodel) Env.require(name);

          // render any root terms that have no widget yet
          for (RootTermVodel root : ((StrategyVodel) Env.require("strategy")).getRootTerms()) {
            // Roots marked as never rendered are left without a widget.
            if ((root.getWidget() == null) && !root.isNeverRendered()) {
              AbstractRootOpJ.renderRoot(root);
            }
          }
          // if an editor is open, close it first (its typed text is not set on finishing later),
          // then set the value; otherwise set the value on the originating view
          if (S.getLastFocused() instanceof ValueTermEditor) {
            TermView lastView = (TermView) S.getLastVodel().getWidget();
            ((ValueTermEditor) S.getLastFocused()).cancel();
            lastView.setValueToVar(vodel);
          } else
          if (origin != null) {
            origin.setValueToVar(vodel);
          }

          // The page is marked dirty and out of date only after a successful merge.
          EditorView.this.vodel.setDirty(true);
          EditorView.this.vodel.setOutOfDate(true);
        }
        catch (Throwable e) {
          ServiceEnv.report(e);
          // Restores the snapshot taken by setupUndo above.
          undo();
        }
      }
    }.execute();
  }

  @Override
  final public void maybeUpdate() {
    // Updates are skipped while blockUpdate is set or while S reports a render in progress, as
    // during undo.
    if (blockUpdate || S.inRender()) {
      Log.config("Block update is on", "server.update");
      return;
    }
    super.maybeUpdate();
  }

  @Override
  public void savePage() {
    // A browsing page goes straight to save-as.
    if (vodel.browsing) {
      savePageAs();
    } else if (shouldStart(true)) {
      // The button stays disabled until the worker in doSavePage re-enables it in doCleanup.
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          if (saveButton != null)
            saveButton.setEnabled(false);
          doSavePage();
        }
      };

      // The save runs after the name dialog, or at once when no label is needed.
      showNameDialog(runnable);
    }
  }

  public void savePageAs() {
    if (shouldStart(true)) {
      final SaveAsDialog dialog = new SaveAsDialog(vodel.getRecordType(), this);
      dialog.display();
    }
  }

  public void savePageAs(String newName) {
    // The label is set before the record is cleared and saved, in that order.
    vodel.summary.labelBox.setValue(newName, true);
    vodel.clearRecord();
    doSavePage();
  }

  public void showNameDialog(final Runnable after) {
    // A name is asked for only when isLabelNeeded holds; after runs from the dialog's cleanup, or
    // directly when no dialog is shown.
    if (isLabelNeeded()) {
      if (defaultName == null) {
        defaultName = vodel.getBlankLabel();
      }
      NameDialog nameDialog = new NameDialog(vodel.getRecordType(), defaultName) {
        @Override
        protected void cleanup() {
          super.cleanup();
          if (after != null)
            after.run();
        }
      };
      nameDialog.display();
    } else if (after != null)
      after.run();

  }

  /**
   * Replaces the strategy with the last snapshot and re-renders it. The render flag is raised for
   * the whole step so maybeUpdate stays blocked, and it is lowered on every exit, including a
   * failure or an empty buffer.
   */
  public void undo() {
    try {
      assert SwingUtilities.isEventDispatchThread();
      S.setInRender(true);
      StrategyVodel.UndoBuffer.UndoCell cell = StrategyVodel.get().undoBuffer.undo();
      // A null cell means there is nothing to undo.
      if (cell == null) {
        S.setInRender(false);
        return;
      }
      assert !S.isAllowFocus();
      Log.config("strategy has been replaced with previous", "undo");
      StrategyView view = (StrategyView) vodel.strategy.getWidget();
      view.render();
      S.setInRender(false);
      // Focus goes back to the snapshot's term only after the render flag is lowered.
      if (cell.focus instanceof TermVodel)
        ((TermVodel) cell.focus).requestFocus();
    }
    catch (Throwable ex) {
      S.setInRender(false);
      SwingRenderingService.get().report(ex);
    }
  }

  final protected EyeButton createLoadButton() {
    EyeButton loadButton = new EyeButton() {
      @Override
      public void actionPerformed(ActionEvent e) {
        loadPage();
      }
    };
    ImageIcon loadIcon = ImageUtil.getUnscaledIcon(
        "Load-icon.png",
        Sizes.TOOL_BAR_ICON, Sizes.TOOL_BAR_ICON, true);
    loadButton.setToolTipText("Load (F10)");
    loadButton.setIcon(loadIcon);
    return loadButton;
  }

  protected EyeButton createNewTabButton() {
    EyeButton newTab = new EyeButton("New tab") {
      @Override
      public void actionPerformed(ActionEvent e) {
        createVarTab();
      }
    };
    newTab.setForeground(Color.black);
    newTab.setButtonStyle(EyeButton.HYPERLINK_STYLE);
    ImageIcon icon = ImageUtil.getIcon("Button-Add-icon", 20);
    newTab.setToolTipText("<HTML>New Tab (Ctrl+T) <br/>  <br/><i> Click to create a new tab<p><b>or</b></p> Drop an expression here to move it to a new tab");
    newTab.setIcon(icon);
    // The button only accepts drops: it exports nothing and never starts a drag.
    newTab.setTransferHandler(new AbstractTermTransferHandler(newTab, .4f) {

      @Override
      protected Transferable createTransferable(JComponent c) {
        return null;
      }

      @Override
      protected void doStartDrag() {
        return;
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) {
        return false;
      };

      @Override
      public boolean canImport(TransferSupport support) {
        try {
          // Control-tree data is accepted here but refused in importData; a term is accepted
          // unless its parent is a root, that is, unless it already heads a tab, and any error
          // refuses the drop.
          if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
            return true;
          }
          else if (!support.isDataFlavorSupported(termFlavor)) {
            return false;
          }
          else {
            TermVodel vodel = getTerm(support);
            if (vodel.getParent() instanceof RootTermVodel)
              return false;
          }
        } catch (Throwable ex) {
          Env.adminReport("While tranfering from " + support, ex);
          return false;
        }
        return true;
      }

      @Override
      public boolean importData(TransferSupport support) {
        try {
          if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
            return false;
          }
          else {
            ((TermView) getTerm(support).getWidget()).callTearOff();
          }
        } catch (Throwable ex) {
          SwingRenderingService.get().report(ex);
        }
        return true;
      }
    });
    newTab.setBorder(null);
    return newTab;
  }

  @Override
  protected EyeButton createSaveButton() {
    // Stored in the field so that saving and updateSaveButton can reach it.
    saveButton = new EyeButton() {
      @Override
      public void actionPerformed(ActionEvent e) {
        savePage();
      }
    };
    ImageIcon saveIcon = ImageUtil.getScaledIcon("Save-icon.png", 20, 20);
    saveButton.setIcon(saveIcon);
    saveButton.setToolTipText("<HTML>Save current strategy. <br><i> Hold down for save as options");
    // Sets the tooltip and the save-as pulldown to match the current browsing flag.
    updateSaveButton();
    return saveButton;
  }

  @Override
  protected void doNullifyFields() {
    super.doNullifyFields();
    // Releases the widgets built by this view.
    saveButton = null;
    overview = null;
  }

  @Override
  protected void doRenderBeforeData() {
    // The overview dock and concierge are created before the base render, so renderSummary and the
    // child render in doRenderWithData find them.
    overview = S.docker.north("Overview", "lib/images/Overview.png");

    S.root.concierge = new ConciergeView();
    super.doRenderBeforeData();
  }

  @Override
  protected void doRenderWithData() {
    super.doRenderWithData();

    // With no strategy, the summary, concierge children and strategy are not rendered, but the New
    // tab button is still installed.
    if (vodel.strategy != null) {
      renderSummary();
      S.root.concierge.doRenderChildren();
      renderChild(vodel.strategy);
    }

    // The trailing panel holding the New tab button is supplied as a Callable, so the docker
    // builds it when it calls it.
    Callable<JComponent> center = new Callable<JComponent>() {
      @Override
      public JComponent call() throws Exception {
        EyePanel newTabEast = new MigPanel(new LC().fillX().
            noVisualPadding().height("20").noGrid().insets("0 0p 0 5")
            );
        newTabEast.add(createNewTabButton());
        return newTabEast;
      };
    };
    docker.setTrailing(center);

    // The active frame, if any, is re-initialized once the content is in place.
    if (S.docker.getActiveFrame() != null) {
      S.docker.getActiveFrame().init();
    }
  }

  protected void doSavePage() {

    // Saves on a server worker; doCleanup re-enables the save button that savePage disabled.
    doWaitingForServer(new ServerWorker() {
      @Override
      public void doCleanup() {
        super.doCleanup();
        if (saveButton != null)
          saveButton.setEnabled(true);
      }

      @Override
      protected void doInBackground() {
        ((HasAccountDataService) Env.getDataService()).save();
      }

      @Override
      protected void done() {
        // Once saved, a browsing page stops browsing: the flag is cleared and the crumb title and
        // save button are updated; the navigation service is then asked to update in either case.
        if (EditorView.this.vodel.browsing) {
          EditorView.this.vodel.browsing = false;
          ((BreadCrumbsView) EditorView.this.vodel.crumbs.getWidget()).updateTitle();
          updateSaveButton();
        }
        NavService.get().maybeUpdate();
      }
    });
  }

  @Override
  protected void doWizard() {
    // A new record asks for a name first and then runs afterWizard; other records use the base
    // wizard.
    if (vodel.isNewRecord()) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          afterWizard();
        }
      };
      showNameDialog(runnable);
    } else
      super.doWizard();
  }

  protected boolean isLabelNeeded() {
    // A label is needed while it still equals the blank label or the literal New.
    return vodel.getLabel().equals(vodel.getBlankLabel())
        || vodel.getLabel().equals("New");
  }

  protected void renderSummary() {
    JComponent component = renderChild(vodel.summary);
    component.setBackground(Color.white);
    overview.setContentPane(component);
    // The label field, when rendered, becomes the overview's default focus.
    FieldView widget = (FieldView) vodel.summary.labelBox.getWidget();
    if (widget != null)
      overview.setDefaultFocusComponent(widget.getDisplay());
  }

  /**
   * Records the focused term button, if there is one, so that undo can restore focus to it. With
   * no active frame, none is recorded.
   */
  protected void setupUndo() {
    TermVodel restore = null;

    EyeDock activeFrame = S.docker.getActiveFrame();
    if (activeFrame != null && activeFrame.defaultFocus != null) {
      try {
        JComponent c = activeFrame.defaultFocus.call();
        if (c instanceof TermButton) {
          restore = ((TermButton) c).getVodel();
        }
      } catch (Exception e) {
        Log.severe(e);
      }
    }

    // The snapshot is taken even when no term button had focus; restore is then null and undo
    // moves no focus.
    this.vodel.strategy.undoBuffer.takeSnapshot(restore);
  }

  final protected void updateSaveButton() {
    if (saveButton != null) {
      // A browsing page only gets a Save As tooltip; otherwise a pulldown holding Save as is
      // attached, built anew on each call.
      if (vodel.browsing) {
        saveButton.setToolTipText("<HTML>Save As (ctrl-S)");
      } else {
        saveButton.setToolTipText("<HTML>Save (Ctrl S) <br><i> Hold down for <b> Save As </b> option");
        EyePopupMenu pullDown = new EyePopupMenu();
        new EyeMenuItem("Save as...", pullDown) {
          @Override
          public void actionPerformed(ActionEvent e) {
            savePageAs();
          }
        };
        saveButton.setPulldown(pullDown);
      }
    }
  }

  @Override
  protected void waitingFor() {
    // Treasury data is ensured before the base wait, then the ticker, navigation and editor data
    // services are made ready in that order.
    FinanceUtil.ensureTreasury();
    
    super.waitingFor();
    TickerService.get().ready();
    NavService.get().ready();
    EditorDataService.get().ready();
  }

}
