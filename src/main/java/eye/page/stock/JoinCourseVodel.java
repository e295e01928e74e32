/*
 * Holds the fields of a form for joining a course: a combo box of courses, a text box for a course
 * code and one for a student id. Each is named by a label and set local in the constructor, and
 * showPublic is a flag that nothing in this class reads.
 */
package eye.page.stock;

import eye.util.NamedObject;
import eye.vodel.Vodel;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.common.TextBoxVodel;

/** the form for joining a public or private course */
public class JoinCourseVodel extends Vodel {

    public ComboBoxVodel<NamedObject> courses = add(new ComboBoxVodel<NamedObject>());
    public TextBoxVodel privateCourse = add(new TextBoxVodel());
    public TextBoxVodel studentId = add(new TextBoxVodel());
    /** offer the public courses too */
    public boolean showPublic;

    public JoinCourseVodel() {
        setName("joinCourse");
        courses.setLocal(true);
        courses.setLabel("Public course");
        privateCourse.setLocal(true);
        privateCourse.setLabel("Course code");
        studentId.setLocal(true);
        studentId.setLabel("Student id");
    }
}
