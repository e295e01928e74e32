package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.Docker;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyeWindowMenu;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.EyePanel;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * View of a page of the account: menu bar, bread crumbs and tool bar on top, docks below, with the
 * navigation tree of the account in the "Home" dock. Renders in two steps: what needs no data,
 * then, once waitingFor returns, what needs the services and data.
 */
public abstract class HasAccountView<G extends HasAccountPage> extends PageView<G> {

  public Docker docker;
  /** the navigation tree of the account */
  public EyeDock home;
  public EqMenuBar menuBar;
  private EyePanel top;

  @Override
  public void display() {
    // subclasses add docks and use S.root from the start of doRenderBeforeData
    S.root = this;
    // S.docker must be set before doRenderBeforeData, because subclasses add docks through it
    // there (see TradingModelView).
    docker = new Docker(this);
    S.docker = docker;
    doRenderBeforeData();
    // waitingFor blocks until the services are ready, so it runs in doInBackground. Rendering
    // stays in done.
    doWaitingForServer(new ServerWorker() {
      @Override
      protected void doInBackground() {
        waitingFor();
      }

      @Override
      protected void done() {
        // a failed load has reported itself (its lazy init task ends ready): nothing to render with
        // but the Home dock, from which another record is opened
        if (vodel.errorOnLoad) {
          renderHome();
          docker.resetToDefault();
          return;
        }
        doRenderWithData();
        // The tool bar is built only once the data is there, because customizeToolBar may rely on
        // it.
        EyeToolBar toolBar = new EyeToolBar();
        customizeToolBar(toolBar);
        top.add(toolBar, BorderLayout.EAST);
        // The layout is reset only after every dock of the page has been added.
        docker.resetToDefault();
        menuBar.doRenderWithData();
        // The first update starts from doWizard, through afterWizard, so it comes after all the
        // rendering.
        doWizard();
      }
    });
  }

  /** starts the first update, once the user has been through the wizard if there is one */
  public void afterWizard() {
    vodel.doFirstUpdate(null);
  }

  @Override
  public void clear() {
    super.clear();
    // Runs after super.clear. Subclasses that override doNullifyFields should call it too, so
    // these fields are dropped.
    doNullifyFields();
  }

  public void createDeleteMenuItem(EyeFileMenu menu) {
    new EyeMenuItem("Delete", menu) {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (SwingRenderingService.get().confirmDialog("Delete",
            "Are you sure you want to delete " + vodel.getLabel() + "?"))
          doWaitingForServer(new ServerWorker() {
            @Override
            protected void doInBackground() {
              Env.getDataService().delete();
            }
          });
      }
    };
  }

  /** shows the navigation tree, from which records are opened */
  public void loadPage() {
    S.docker.showFrame(home);
  }

  /** asks the server for fresh results if the page is out of date */
  public void maybeUpdate() {
    if (vodel.isOutOfDate())
      updatePage(false);
  }

  public void savePage() {
    if (shouldStart(true))
      doWaitingForServer(new ServerWorker() {
        @Override
        protected void doInBackground() {
          HasAccountDataService.get().save();
        }
      });
  }

  protected EyeButton createRefreshButton() {
    EyeButton refresh = new EyeButton() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updatePage(true);
      }
    };
    refresh.setIcon(ImageUtil.getScaledIcon("Refresh-icon.png", 20, 20));
    refresh.setToolTipText("Refresh (F5)");
    return refresh;
  }

  protected EyeButton createSaveButton() {
    EyeButton save = new EyeButton() {
      @Override
      public void actionPerformed(ActionEvent e) {
        savePage();
      }
    };
    save.setIcon(ImageUtil.getScaledIcon("Save-icon.png", 20, 20));
    save.setToolTipText("Save (Ctrl S)");
    return save;
  }

  /** hook: the buttons of the tool bar, added once the data is there */
  public void customizeToolBar(EyeToolBar toolBar) {
  }

  /**
   * Overrides must call super so the fields of this class are cleared as well.
   */
  protected void doNullifyFields() {
    docker = null;
    home = null;
    menuBar = null;
    top = null;
  }

  /** menus, crumbs and the docks that need no data; S.docker exists already */
  protected void doRenderBeforeData() {
    menuBar = new EqMenuBar(this);
    menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
    // The Editor menu is added only for editor views.
    if (this instanceof EditorView)
      menuBar.add(new EditorMenu((EditorView) this));
    menuBar.add(new EyeWindowMenu(this));
    S.frame.setJMenuBar(menuBar);

    top = new EyePanel(new BorderLayout());
    // Crumbs are optional. Without them the top panel holds only the tool bar added later.
    if (vodel.crumbs != null)
      top.add(renderChild(vodel.crumbs), BorderLayout.CENTER);
    add(top, BorderLayout.NORTH);
  }

  /** the docks that need the services and the data */
  protected void doRenderWithData() {
    renderHome();
  }

  /** the Home dock: the navigation tree of the account */
  private void renderHome() {
    // The same ControlTreeView instance comes back for every page, which is why the check below
    // wires it only once.
    ControlTreeView explorer = (ControlTreeView) renderChild(NavService.get().ensureHome());
    // a double click or Enter on a record opens it, a right click offers its operations (the tree is global: wire it once)
    if (explorer.actionListeners == null) {
      explorer.actionListeners = new ArrayList<>();
      explorer.actionListeners.add(node -> {
        // the new page's services check with the server, which must not happen on the event thread
        if (node instanceof LoadTreeVodel.LoadNode)
          ServiceEnv.submit(() -> NavService.get().teleportTo((LoadTreeVodel.LoadNode) node));
      });
      explorer.nodeMenu = ExplorerMenu::create;
    }
    // The Home dock sits on the west side, with a width of 300 passed through Sizes.scale.
    home = docker.west("Home", "home.png", explorer, Sizes.scale(300));
  }

  /** hook: runs the page's wizard, then afterWizard */
  protected void doWizard() {
    afterWizard();
  }

  /** runs off the event thread before doRenderWithData: waits for the services it needs */
  protected void waitingFor() {
    // Both services must be ready before doRenderWithData, because renderHome uses NavService.
    Env.getDataService().ready();
    NavService.get().ready();
  }
}
