/*
 * Runs a homework backtest for a student, grades the result against the course's requirements, and
 * lets the student submit the score. The toolbar button either saves and starts the backtest for a
 * student, or offers a teacher a save and a jump to a dummy student account. When the backtest
 * finishes, the positions table is stored in a field and a dialog is opened. The dialog builds an
 * HTML report from the summary statistics and from every "affirm_" grading criterion, and reads
 * that stored table to count failures. Submitting writes the score and the submission time to the
 * page, saves on the server and navigates back.
 */
package eye.swing.school;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.EditorDataService;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.stock.report.AbsoluteDailyStory;
import eye.service.stock.report.SummaryMonthlyStory;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.stock.BacktestView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.school.CourseHomeworksVodel;
import eye.vodel.school.HomeReqsVodel;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

/**
 * special backtest results view for students
 */ 
public class HomeworkBacktestView extends BacktestView {

//<SUPPRESS>
  private EyeTable positions;
  /**
   * The returned button's click handling is split by the page's role: a student saves and runs the
   * backtest, anyone else is asked before being moved to a dummy student account.
   */
  @SuppressWarnings("unchecked")
  @Override
   public EyeButton  createBacktestButton() {
    // The button calls back into this view, so it must be created after the view's vodel is set.
    button = new EyeButton() {
      @Override
      public void actionPerformed(ActionEvent e) {
        callBacktestAction();
      }

      private void callBacktestAction() {
        // The cast requires the current page to be a HomeworkFilterPage, so this button only works
        // in a homework page.
        final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
        if (page.isStudent()) {
          // The chart range is switched to the data's own range before the backtest starts, so the
          // statistics cover all of the data.
          HomeworkBacktestView.this.vodel.chart.range.useDataRange();
          new EyeWorker() {
            @Override
            protected void doInBackground() {
              EditorDataService.get().save();
            }

            @Override
            protected void done() {
               
            }
          };
          startBacktest(true);
        
        } else {
          String message = "As a teacher you cannot evaluate homework. \nDo you want to"
              + " save and test  using a dummy student account?";
          int decision = JOptionPane.showConfirmDialog(this, message);

          // OK_OPTION has the same value as YES_OPTION, so choosing "Yes" proceeds; "No", "Cancel"
          // or closing the dialog does nothing.
          if (decision == JOptionPane.OK_OPTION) {
            new EyeWorker() {
              @Override
              protected void doInBackground() {
                // a homework with no unsaved change has nothing to save: save() would stop the
                // worker before done()
                if (page.shouldSave()) {
                  EditorDataService.get().save();
                }
              }

              @Override
              protected void done() {
                // Run in done(), after the background save, so the dummy student opens the
                // homework with its saved record id.
                CourseHomeworksVodel.gotoStuartStudent(page.getRecordId());
              }
            }.execute();
          }
        }
      }
    };

    ImageIcon icon = ImageUtil.getScaledIcon("backtest.png", 30, 30);
    button.setIcon(icon);
    button.setToolTipText("Evaluate homework");

    return button;
  }

  

  /**
   * Saves in the background only for a real student (not fakeStudent) who is neither browsing nor
   * done with the homework; teachers, dummy students and completed homework are left unsaved.
   */
  public void saveHomework() {
    final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();

    if (!page.fakeStudent && page.isStudent()) {
      if (!page.browsing && !page.isComplete()) {
        new EyeWorker() {
          @Override
          protected void doInBackground() {
            EditorDataService.get().save();
          }

          @Override
          protected void done() {

          }
        }.execute();

      }
    }
  }

  @Override
  protected void onBacktaskFinish() {
    new LazyAction(100) {

      @Override
      public void run() {
        // The table is kept in a field because the dialog's criteria check reads its column names
        // later, so this must run before the dialog is created.
        positions = HomeworkBacktestView.this.vodel.map.getSource().getTable();
        // positions represents the trading results
        if (positions == null || positions.getRowCount() == 0) {
          // An empty or missing table stops here, and no report dialog appears.
          ServiceEnv.report("Must have at least one stock match before we can generate a report");
          return;
        }

        new HomeworkSubmitDialog().display();

      }
    };
  }
  @Override
  protected void onShowDialog() {
     saveHomework();
  }
  

  /**
   * Builds the report in createContent, in a fixed order: date range, requirement checks, criteria
   * failures, then the final score line.
   */
  private class HomeworkSubmitDialog extends EyeDialog {
    /**
     * Gathers the HTML text and the counters numCriteria and failed, which decide the score.
     */
    HomeReqsVodel.HomeworkReport homeworkReport = new HomeReqsVodel.HomeworkReport();
    SummaryMonthlyStory algoStats;

    @Override
    protected JComponent createContent() {
      setTitle("Homework report");
      MigPanel p = new MigPanel();

      // hide cancelButton
      cancelButton.setVisible(false);
      // change OK -> continue working
      okButton.setText("Keep Working");
     

      TermVodel tm = (TermVodel) Env.require("grading_criteria");
      TimeTableModel model = HomeworkBacktestView.this.vodel.chart.getSource();
      // The report opens with the tested date range, taken from the first and last dates of the
      // chart's time table.
      homeworkReport
          .append(DateUtil.format(model.getFirstDate(), model.getLastDate()));

      // summary stats
      algoStats = new SummaryMonthlyStory();
      algoStats.setSource(HomeworkBacktestView.this.vodel.chart.getSource());
      // calculate the yearly profit (aka ave per year)
      double profit = algoStats.getAverage();
      double std = algoStats.getStd();

      // Each requirement compares its value against the course limit and appends its own line to
      // the same report.
      HomeReqsVodel reqs = (HomeReqsVodel) Env.require("home-reqs");
      // score
      reqs.minScore.report(profit, homeworkReport);

      // std
      reqs.std.report(std, homeworkReport);

      // cvar
      double cvar = algoStats.getCvar();
      reqs.maxCvar.report(cvar, homeworkReport);

      reqs.beta.report(algoStats.getBeta(), homeworkReport);

      // Drawdown comes from a daily story over the same chart source, whereas the other statistics
      // come from the monthly summary.
      AbsoluteDailyStory stats = new AbsoluteDailyStory();
      stats.setSource(model);
      double drawdown = stats.getDrawdown();
      reqs.drawdown.report(drawdown, homeworkReport);


      // section for report
      tm.getChildren().visit(new VodelVisitor<TermVodel>() {
        @Override
        public boolean beginVisit(TermVodel t) {
          // Only nodes whose name starts with "affirm_" count as grading criteria; these are
          // checked, while other nodes return true.
          if (t.getName() != null && t.getName().startsWith("affirm_")) {
            checkForFailure(t);
            return false;
          }
          return true;
        }

        private void checkForFailure(TermVodel t) {
          // Every criterion adds to the total before it is checked, so passed and failed criteria
          // both count in the denominator.
          homeworkReport.numCriteria++;
          // A criterion fails when the positions table has a column named after it.
          if (positions.getColumnNames().indexOf(t.getName()) > -1
              || positions.getColumnNames().indexOf(t.getName()) > -1) {
            // this is a failure
            homeworkReport.failed++;
            // The label drops "affirm" from the name, so "affirm_x" is labelled from "_x".
            homeworkReport.emitFailed("Failed homework "
                + TermVodel.getLabel(t.getName().replace("affirm", "")) + " criteria");
          } else if (t.getName().contains("matches")) {
            try {
              HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();
              if (page.backtest.chart.getSource().getTable().getColumnNames()
                  .indexOf(t.getName()) > -1) {
                // this is a failure
                homeworkReport.failed++;
                homeworkReport.emitFailed("Failed homework "
                    + TermVodel.getLabel(t.getName().replace("affirm", "")) + " criteria");
              }
            } catch (Throwable e) {
              Log.severe(e);
            }
          }
        }
      });

      // Example: 5 criteria with 1 failure give diff 4 and score round(100 × 4 / 5) = 80; with no
      // criteria at all, 0/0 is NaN, Math.round gives 0, and submission is then refused.
      int diff = homeworkReport.numCriteria - homeworkReport.failed;
      double score = Math.round(100d * ((double) diff / (double) homeworkReport.numCriteria));

      // A rule is added only when more than 100 characters have already been accumulated.
      if (homeworkReport.accum.length() > 100) {
        homeworkReport.append("<hr>");
      }
      homeworkReport.emitLine(diff + " out of " + homeworkReport.numCriteria + " criteria passed: "
          + NumberUtil.formatAsPercent(score));

      String html = homeworkReport.toString();
      JEditorPane label = new JEditorPane("text/html", html);
      // The same HTML also goes to the application's alert panel, so it stays visible after the
      // dialog closes.
      S.getAlertPanel().addAlert(new UserException(html, true));

      label.setBackground(ColorService.alertBackground);
      label.setEditable(false);
      p.add(new JScrollPane(label), new CC().maxHeight("500px").width("600px"));

      // submit button
      final EyeButton b = createSubmitButton(profit, std, score);

      HomeworkFilterPage homework = (HomeworkFilterPage) Env.getPage();
      // Only a student who is not browsing can submit, and only while the homework is not
      // complete; everyone else gets a disabled, greyed-out button.
      if (homework.isStudent() && !homework.browsing) {
        if (homework.isComplete()) {
          b.setText("Already completed. Cannot resubmit.");
          b.setToolTipText("Already submitted");
          b.setEnabled(false);
        }

      } else {
        b.setEnabled(false);
        b.setText("Browsing,Cannot Submit");
        b.setButtonStyle(EyeButton.FLAT_STYLE);
        b.setBackground(Color.gray);
        b.setToolTipText("As the teacher, you cannot submit homeworks");
        okButton.setText("Try Again");

      }
      return p;
    }

    /**
     * The three values are captured when the dialog is built; only finalScore is read when the
     * button is clicked.
     */
    protected EyeButton createSubmitButton(final double yearlyProfit, final double std,
        final double finalScore) {
      EyeButton b = new EyeButton("Submit homework") {
        @Override
        public void actionPerformed(ActionEvent e) {
          final HomeworkFilterPage page = (HomeworkFilterPage) Env.getPage();

          // A score of 0 closes the dialog without saving.
          if (finalScore == 0) {
            HomeworkSubmitDialog.this.cleanup();
            ServiceEnv.report("Cannot submit a homework where you got nothing correct");
          } else {
            // A perfect score of 100 is submitted without asking; anything lower needs
            // confirmation.
            if (finalScore < 100) {
              if (JOptionPane.showConfirmDialog(this,
                  "Are you sure you want to submit your homework?") != JOptionPane.OK_OPTION) {
                HomeworkSubmitDialog.this.cleanup();
                return;
              }
            }

            if (page.browsing) {
              ServiceEnv.report("If you were a student, you would have submitted the homework");
              HomeworkSubmitDialog.this.goToNext();
            } else {
              // Score and submission time are written into the page before the save, so the server
              // save carries them; dateOnly false keeps the time of day.
              page.homeworkScore.setValue(finalScore, true);
              page.submittedOn.dateOnly = false;
              page.submittedOn.setValue(new Date(), true);

              S.root.doWaitingForServer(new ServerWorker() {
                @Override
                protected void doInBackground() {
                  EditorDataService.get().save();
                }

                @Override
                protected void done() {
                  // Navigation is deferred through a LazyAction, while cleanup runs at once.
                  new LazyAction() {
                    @Override
                    public void run() {
                      HomeworkSubmitDialog.this.goToNext();
                    }
                  };
                  HomeworkSubmitDialog.this.cleanup();
                }

              });
            }
          }
        }
      };
      b.asRaised();
      // The button goes into the dialog's own button panel beside the OK button.
      this.buttonPanel.add(b);
      return b;
    }

    protected void goToNext() {
      // off the event thread, as the Explorer opens a page: the course page before may need new services
      ServiceEnv.submit(() -> NavService.get().goBack());
    }

    @Override
    protected boolean run() {
      return true;
    }
  }
//</SUPPRESS>

}
