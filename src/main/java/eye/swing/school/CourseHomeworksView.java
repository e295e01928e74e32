/*
 * Adds opening by double click to TableView's homework table.
 */
package eye.swing.school;

import eye.swing.common.table.TableView;
import eye.vodel.school.CourseHomeworksVodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** The homeworks of a course; a double click opens one. */
public class CourseHomeworksView extends TableView<CourseHomeworksVodel> {

  @Override
  public void display() {
    super.display();
    tableWidget.getBodyTable().addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // The first click selects the row, and TableView's listener makes it the vodel's value,
        // which open then uses.
        if (e.getClickCount() == 2 && vodel.getValue() != null)
          vodel.open();
      }
    });
  }
}
