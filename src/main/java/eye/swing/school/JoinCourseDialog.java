/*
 * Joins the user to a course, either a public tutorial picked from a list or a private course
 * given by its class code and the student id. launch stores the vodel; when public courses are
 * shown, it first loads the course table in the background and displays the dialog only
 * afterwards, since the content reads that table. Each join runs a worker that calls joinCourse
 * off the event thread. On success the worker closes the dialog, refreshes navigation, shows a
 * message and queues a move to the new course page. Errors go through reportJoinError, which keeps
 * user-facing messages inside the dialog.
 */
package eye.swing.school;

import com.jidesoft.dialog.JideOptionPane;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.JoinCourseVodel;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeWorker;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.ComboBoxView;
import eye.swing.common.TextBoxView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.Interupt;
import eye.util.NamedObject;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.school.CoursePage;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class JoinCourseDialog extends EyeDialog {

  public JoinCourseVodel vodel;
  /**
   * The table is loaded only when null or empty, so a later launch reuses rows already fetched.
   */
  public EyeTable courses;

  /**
   * The vodel must be stored first, because createContent and the workers read it.
   */
  public void launch(JoinCourseVodel vodel) {
    this.vodel = vodel;
    if (vodel.showPublic)
      new LoadClassesWorker().execute();
    else
      display();

  }

  @Override
  protected JComponent createContent() {
    setTitle("Join Class");
    vodel.courses.clearWidget();

    MigPanel p = new MigPanel();
    // Shared layout constraint: each added section wraps onto its own line with 10px gaps and
    // stretches horizontally.
    CC cc = new CC().wrap().newline().gap("10px", "10px", "10px", "10px").growX();

    if (vodel.showPublic) {
      joinPublicCourse(p, cc);
    }

    p.add(createPrivateCourse(), cc);
    // no ok button
    okButton.setVisible(false);
    return p;
  }

  /**
   * The private form holds the student id and the class code fields, with a button that validates
   * both in privateSubmit.
   */
  protected MigPanel createPrivateCourse() {
    CC cc = new CC().newline().width("600").wrap();
    final MigPanel form = new MigPanel();
    EyeTitledBorder b = new EyeTitledBorder("Join private course");
    b.setTitleColor(Color.DARK_GRAY);
    b.setTitleFont(Styles.Fonts.subSectionLabel);
    form.setBorder(new CompoundBorder(b, new EmptyBorder(5, 10, 5, 10)));

    // deal with student id
    FieldView studentId = (FieldView) this.render(vodel.studentId);
    form.add(studentId, cc);

    FieldView k = (FieldView) this.render(vodel.privateCourse);
    form.add(k, cc);
    studentId.next(k); 
    // the displays are drawn as input boxes, to be seen while empty
    studentId.getDisplay().setBorder(UIManager.getBorder("TextField.border"));
    k.getDisplay().setBorder(UIManager.getBorder("TextField.border"));

    form.add(new EyeButton("Join Private Course") {
      @Override
      public void actionPerformed(ActionEvent e) {
        S.setEditor(null);
        privateSubmit();
      }
    }.asRaised());
    return form;
  }

  /**
   * Each table row becomes a NamedObject whose name is the course id and whose label is the shown
   * text; the label also becomes the list tooltip.
   */
  protected void joinPublicCourse(MigPanel p, CC cc) {
    int name = courses.findColumn("name");
    int label = courses.findColumn("label");
    final ArrayList<NamedObject> options = new ArrayList<NamedObject>();
    for (int i = 0; i < courses.getRowCount(); i++) {
      final String option = (String) courses.get(i, name);
      final String labelString = (String) courses.get(i, label);
      NamedObject o = new NamedObject(option) {
        @Override
        public String getLabel() {
          return labelString;
        }
      };
      options.add(o);
    }
    vodel.courses.setSource(options);
    // the first course is chosen until the student picks another, so the combo has a selection
    if (!options.isEmpty())
      vodel.courses.setValue(options.get(0), false);

    ComboBoxView box = (ComboBoxView) render(vodel.courses);
    box.setLayout(new MigLayout());
    // The join button is placed inside the combo view itself, on a new line below the list.
    EyeButton b = new EyeButton("Join Tutorial") {
      @Override
      public void actionPerformed(ActionEvent e) {
        JoinCourseDialog.this.joinPublicCourse();
      }
    };
    b.asRaised();
    box.add(b, new CC().newline().wrap());

    box.combo.setFont(Styles.Fonts.h3);
    // The renderer keeps the default text and adds the course label as a tooltip, so the value
    // must be a NamedObject.
    box.combo.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index,
          boolean isSelected, boolean cellHasFocus) {
        JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index,
            isSelected, cellHasFocus);
        NamedObject n = (NamedObject) value;
        component.setToolTipText(n.getLabel());
        return component;
      }
    });

    p.add(box, cc);
    JSeparator s = new JSeparator();
    p.addLine(s);
  }

  @Override
  protected boolean run() {
    return false;
  }

  // //////////////////////////////////////////////////////////////
  // private methods
  // /////////////////////////////////////////////////////////////

  private void joinPublicCourse() {
    // The course id is the chosen option's name, and an empty id is reported instead of joined.
    String courseId = vodel.courses.getValue().getName();
    if (StringUtil.hasContent(courseId))
      new PublicCourseWorker(courseId).execute();
    else
      report("must select a tutorial");
  }

  private void privateSubmit() {
    String privateCourse = vodel.privateCourse.getValue();
    String studentId = vodel.studentId.getValue();
    // The student id is checked before the class code, so a form missing both reports only the
    // student id.
    if (StringUtil.isEmpty(studentId))
      report("must enter your student id");
    else if (StringUtil.hasContent(privateCourse))
      new JoinPrivateCourseWorker(privateCourse, studentId).execute();
    else {
      report("must provide the class code");
      // Deferred so that focus moves to the class code field after the message is reported.
      new LazyAction() {
        @Override
        public void run() {
          // editor service is on the text field, not the vodel
          S.setEditor(((TextBoxView) vodel.privateCourse.getWidget()).getDisplay());
          vodel.privateCourse.requestFocus();
        }
      };
    }
  }

  /**
   * UserException messages, such as the server's refusal of a course code (which the connection
   * hands on inside an Interupt), are shown in the dialog; other errors go to the global reporter.
   */
  private void reportJoinError(Throwable e) {
    // Example: an Interupt wrapping a UserException is unwrapped, and its message appears in the
    // dialog.
    if (e instanceof Interupt && e.getCause() instanceof UserException)
      e = e.getCause();
    if (e instanceof UserException)
      report(e.getMessage());
    else
      ServiceEnv.report(e);
  }

  // //////////////////////////////////////////////////////
  // inner classes
  // ////////////////////////////////////////////////////

  private final class JoinPrivateCourseWorker extends EyeWorker {
    private final String privateCourse;
    private final String studentId;
    /**
     * Set in the background and read in done() for its label and id.
     */
    public EyeRecord course;

    private JoinPrivateCourseWorker(String privateCourse, String studentId) {
      this.privateCourse = privateCourse;
      this.studentId = studentId; 
    }
    @Override
    protected void doInBackground() {
      course = HasAccountDataService.get().joinCourse(privateCourse, studentId);
    }

    @Override
    protected void handleThrowable(Throwable e) {
      reportJoinError(e);
    }

    @Override
    protected void done() {
      JoinCourseDialog.this.cleanup();
      // The flag is raised before update so the explorer reloads its course list.
      NavService.get().needsUpdate = true;
      NavService.get().update();
      JideOptionPane.showMessageDialog(
          S.root,
          "You have joined " + course.getLabel()
              + ". Your course will appear in your explorer tab in a few seconds");

      // The jump to the new course is queued with the navigation service rather than run now; the
      // teleport itself is submitted off the event thread.
      NavService.get().addPending(new Runnable() {
        @Override
        public void run() {
          CoursePage page = new CoursePage();
          page.setRecordId(course.getId());
          ServiceEnv.submit(() -> NavService.get().teleportTo(page));
        }
      });

    }
  }

  private final class LoadClassesWorker extends EyeWorker {
    @Override
    protected void doInBackground() {
      // Skips the server call when the table was already loaded by an earlier launch.
      if (courses == null || courses.getRowCount() == 0) {
        courses = HasAccountDataService.get().getCourses();
      }
    }

    @Override
    protected void done() {
      // The dialog is displayed only after loading, so createContent can build the public list.
      display();
    }
  }

  private final class PublicCourseWorker extends EyeWorker {
    private final String courseId;
    public EyeRecord course;

    private PublicCourseWorker(String courseId) {
      this.courseId = courseId; 
    }
    @Override
    protected void doInBackground() {
      // A public tutorial is joined with a null student id; only the private path needs one.
      course = HasAccountDataService.get().joinCourse(courseId, null);
    }

    @Override
    protected void done() {
      JoinCourseDialog.this.cleanup();
      NavService.get().needsUpdate = true;
      NavService.get().update();
      JideOptionPane.showMessageDialog(
          S.root,
          "You have joined " + course.getLabel()
              + ". Your course will appear in your explorer tab in a few seconds");

      NavService.get().addPending(new Runnable() {
        @Override
        public void run() {
          CoursePage page = new CoursePage();
          page.setRecordId(course.getId());
          ServiceEnv.submit(() -> NavService.get().teleportTo(page));
        }
      });

    }

    @Override
    protected void handleThrowable(Throwable e) {
      reportJoinError(e);
    }
  }
}
