/*
 * Builds the File menu for an account page, choosing items from the type of screen passed in and
 * from the page current at build time. The constructor adds items in a fixed order that depends on
 * the screen, ending with the link and id actions, formula uses and Exit, while Delete is added
 * later in doRenderWithData and only when the page is not browsing. The actions reach the page
 * view or Env.getPage() when clicked, so they act on the page that is current at that moment.
 */
package eye.swing.stock;

import eye.page.stock.FormulaPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.TradingModelPage;
import eye.page.stock.WatchlistPage;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.graph.FxWebView;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.WatchlistView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.strack.TradingModelView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HtmlRepresenter;
import eye.util.collection.MapUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;

public class EyeFileMenu extends HasAccountMenu {
  /**
   * Label and image name derived from the record type in the constructor; the image name is the
   * type's name plus .png.
   */
  protected final String target;
  protected final String imageUrl;

  PageVodel testRestore;

  public EyeFileMenu(final HasAccountView screen, EyeType recordType) {
    super("File");

    imageUrl = recordType.name() + ".png";
    target = recordType.label();

    // Homework screens get only Save and Reload at the top; other screens also get Open, New and,
    // for the four listed editor screens, Save as.
    if (screen instanceof HomeworkFilterView) {
      createSave();
      createReload();
    } else {
      createSave();
      if (screen instanceof TradingModelView ||
          screen instanceof PickFilterView ||
          screen instanceof FormulaView ||
          screen instanceof WatchlistView)
        createSaveAs();

      createLoad();
      createNew();
      addSeparator();
      createReload();
    }

    // Autosave restore is offered only on editor views.
    if (screen instanceof EditorView) {
      createRestore();
    }

    addSeparator();

    // Link generation is limited to these page types, judged by the page current when the menu is
    // built.
    if ((Env.getPage() instanceof WatchlistPage) ||
        (Env.getPage() instanceof TradingModelPage) ||
        (Env.getPage() instanceof PickFilterPage) ||
        (Env.getPage() instanceof FormulaPage) ||
        Env.getPage() instanceof CoursePage) {

      add(new EyeMenuItem("Generate Internal Link", this) {
        @Override
        public void actionPerformed(ActionEvent e) {
          String id = Env.getPage().getRecordId() + "";
          EyeType recordType = Env.getPage().getRecordType();
          // With a URL-safe label formula and id 42 the text is formula-42-link; it is both
          // reported and copied.
          String text = recordType.getUrlSafeLabel() + "-" + id + "-link";
          ServiceEnv.report(text);
          ClipboardUtil.copyToClipboard(text);
        }
      });
    }

    add(new EyeMenuItem("Display Id", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A null record id becomes the text null through string concatenation.
        String id = Env.getPage().getRecordId() + "";
        ServiceEnv.report(Env.getPage().getLabel() + " id:" + id);
        ClipboardUtil.copyToClipboard(id);
      }
    });

    if (screen instanceof FormulaView) {
      add(new EyeMenuItem("Show Formula Uses", this) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Browsing users who are not admins are stopped before any request is made.
          if (Env.getPage().browsing) {
            if (!AuthService.get().isAdminUser()) {
              Env.report("Sorry, you can only see the uses of a formula you own");
              return;
            }
          }
          new PageWorker() {
            EyeTable uses;

            @Override
            protected void doInBackground() {
              // For an unsaved record the message is reported and uses stays null, which done
              // checks.
              if (Env.getPage().isNewRecord()) {
                Env.report("If you haven't saved your formula, there will be no uses of it!");
                return;
              }
              String url = "AdminContentControl/findFormulaUses";
              // The server's response must carry a macro-uses table.
              uses = (EyeTable) ConnectionService.get().get(url, MapUtil.create("id", Env.getPage().getRecordId() + ""))
                  .require("macro-uses");
            }

            @Override
            protected void done() {
              // nothing was fetched for an unsaved record
              if (uses == null)
                return;
              if (uses.size() == 0)
                Env.report("This formula is not used anywhere");
              else {
                // Non-empty results are rendered as HTML in a balloon sized through Sizes from the
                // fractions .9 and .7.
                FxWebView view = new FxWebView();
                HtmlRepresenter rep = new HtmlRepresenter();
                rep.append(uses);
                view.setHtml(rep.toHtml());
                view.showInBalloon(Sizes.getFrameWidth(.9), Sizes.getFrameHeight(.7));
              }
            }
          };
        }
      });
    }

    addSeparator();
    addExit();
  }

  @Override
  public void doRenderWithData() {
    boolean isImported = isImported();
    setMnemonic('f');
    // Delete is added only when the page is not browsing.
    if (!isImported) {
      addSeparator();
      createDelete();
    }
  }

  protected void addExit() {
    add(new EyeMenuItem("Exit") {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Ends the process at once with status 0, with no canLeavePage check such as New makes.
        System.exit(0);
      }
    });
  }

  protected void createDelete() {
    getPageView().createDeleteMenuItem(this);
  }

  protected void createLoad() {
    new EyeMenuItem("Open ", "control O", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Shows the home frame now and once more from a LazyAction created with 300.
        doOpen();
        new LazyAction(300) {
          @Override
          public void run() {
            doOpen();
          }
        };
      }
    };
  }

  protected void createNew() {
    new EyeMenuItem("New ", null, this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // A new page is loaded only if canLeavePage lets the user leave the current one.
        RenderingService.get().canLeavePage(new Runnable() {
          @Override
          public void run() {
            // the new page's services check with the server, which must not happen on the event thread
            ServiceEnv.submit(() -> Env.getPage().load((Long) null));
          }
        });
      }
    };
  }

  protected void createSave() {
    new EyeMenuItem("Save ", "control S", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        getPageView().savePage();
      }
    };
  }

  protected void createSaveAs() {
    new EyeMenuItem("Save as ", "control alt S", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        EditorView editorView = (EditorView) getPageView();
        editorView.savePageAs();
      }
    };
  }

  protected boolean isImported() {
    boolean isImported = false;
    // Pages that are not account pages count as not imported.
    if (Env.getPage() instanceof HasAccountPage) {
      isImported = ((HasAccountPage) Env.getPage()).browsing;
    }
    return isImported;
  }

  private void createReload() {
    new EyeMenuItem("Reload ", "F5", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        NavService.get().needsUpdate = true; // assume we should reload too
        getPageView().reload(false);
      }
    };
  }

  private void createRestore() {
    new EyeMenuItem("Restore autosave ", this) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Opens the autosave dialog; the menu itself holds no autosave state.
        new AutosaveDialog().display();
      }
    };
  }

  private void doOpen() {
    // Brings forward the frame for the page view's home.
    S.docker.showFrame(getPageView().home);
  }
}
