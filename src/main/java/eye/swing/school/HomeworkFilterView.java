/*
 * Adapts the pick-filter view to homework pages: for a student, the delete menu item becomes a
 * "Reset Homework" item and the save button is left out. Publish and refresh buttons are not
 * created. The backtest part is rendered as a HomeworkBacktestView, and docks are trimmed after
 * data is rendered.
 */
package eye.swing.school;

import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenuItem;
import eye.swing.pick.PickFilterView;
import eye.swing.stock.EyeFileMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.school.HomeworkSummaryVodel;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Homework Filter View
 */
public class HomeworkFilterView extends PickFilterView<HomeworkFilterPage> {

  @Override
  public void createDeleteMenuItem(EyeFileMenu menu) {
     // Teachers keep the normal delete item; only students get the reset item.
     if (!vodel.isStudent()) {
      super.createDeleteMenuItem(menu);
      return;
     }

    new EyeMenuItem("Reset Homework", menu) {

      @Override
      public void actionPerformed(ActionEvent e) {
        // Once complete, the reset is refused and nothing is deleted.
        if (HomeworkFilterView.this.vodel.isComplete()) {
          ServiceEnv
              .report("Sorry, once you submit your homework, only your professor can reset it.");
        } else {
          if (SwingRenderingService.get().confirmDialog("Boo hoo",
              "Are you sure you want to  reset me?")) {
            // The flag is set just before the delete, so the data service's connection is not
            // flagged for running on the event thread.
            HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
            Env.getDataService().delete();
          }
        }
      }

    };

  }

  @Override
  public void customizeToolBar(EyeToolBar toolBar) {
    toolBar.split();
    toolBar.add(createBacktestButton());

    if (!vodel.isStudent()) {
      toolBar.add(createSaveButton());
    }
  }

  @Override
  public void refreshResults() {
    // The backtest is refreshed only when it is present and its dock is showing; otherwise the
    // page view is updated if a "Results" frame exists.
    if (backtest.isPresent() && eye.swing.S.docker.isShowing(EyeDock.Type.Backtest)) {
      backtest.backtestUpdate();
    } else {
      EyeDock frame = (EyeDock) eye.swing.S.docker.mgr.getFrame("Results");
      if (frame != null) {
        getPageView().updatePage(true);
      }
    }
  }

  @Override
  protected Component createPublishButton() {
    return null;
  }

  @Override
  protected EyeButton createRefreshButton() {
    return null;
  }

  @Override
  protected void createScaffold() {
    // The cast requires the rendered backtest vodel to produce a HomeworkBacktestView.
    backtest = (HomeworkBacktestView) render(vodel.backtest);
  }

  @Override
  protected void doRenderWithData() {
    // The result dock is removed before the parent renders, and for students the trading dock goes
    // too when the summary hides the trading rules.
    eye.swing.S.docker.removeFrame(resultDock, false);
    super.doRenderWithData();

    if (vodel.isStudent()) {
      HomeworkSummaryVodel homeworkSummaryVodel = (HomeworkSummaryVodel) vodel.summary;
      if (homeworkSummaryVodel.hideTradingRules.isTrue()) {
        eye.swing.S.docker.mgr.removeFrame(tradingDock.getKey());
      }
    }
  }

}
