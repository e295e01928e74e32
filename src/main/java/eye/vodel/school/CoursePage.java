/*
 * A course page that adds a table of the course's homeworks once the base page has built its own
 * vodels.
 */
package eye.vodel.school;

import eye.page.stock.HasAccountPage;
import eye.vodel.term.PageSummaryVodel;

/** A course: its homeworks and students. */
public class CoursePage extends HasAccountPage<PageSummaryVodel> {

    public CourseHomeworksVodel homeworks;

    public CoursePage() {
        setName("Course");
        setType("course");
        dataPath = "Course";
        setLabel("Course");
    }

    @Override
    protected void createVodel() {
        // The base vodels, including the trail, are added before the homework table.
        super.createVodel();
        homeworks = add(new CourseHomeworksVodel());
    }
}
