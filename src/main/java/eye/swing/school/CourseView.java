package eye.swing.school;

import eye.swing.S;
import eye.swing.stock.HasAccountView;
import eye.swing.widget.MigPanel;
import eye.vodel.school.CoursePage;

import net.miginfocom.layout.CC;

/** View of a course: its name and description over the table of its homeworks. */
public class CourseView extends HasAccountView<CoursePage> {

  @Override
  protected void doRenderWithData() {
    super.doRenderWithData();
    MigPanel course = new MigPanel();
    course.addLine(render(vodel.summary));
    // The homeworks table starts a new line and grows to fill the rest of the panel.
    course.add(render(vodel.homeworks), new CC().newline().grow().push());
    S.docker.north("Homeworks", null, course);
  }
}
