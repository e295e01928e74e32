/*
 * Adds one raised button, and each press launches a new JoinCourseDialog with this view's vodel.
 */
package eye.swing.school;

import eye.page.stock.JoinCourseVodel;
import eye.swing.AbstractView;
import eye.swing.EyeButton;

import java.awt.event.ActionEvent;

/** The account page's Join course control: opens JoinCourseDialog. */
public class JoinCourseView extends AbstractView<JoinCourseVodel> {

  @Override
  public void display() {
    add(new EyeButton("Join a course") {
      @Override
      public void actionPerformed(ActionEvent e) {
        new JoinCourseDialog().launch(vodel);
      }
    }.asRaised());
  }
}
