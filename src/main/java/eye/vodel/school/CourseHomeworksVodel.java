package eye.vodel.school;

import eye.page.stock.NavService;
import eye.vodel.Vodel;

/** The homeworks of a course. */
public class CourseHomeworksVodel extends Vodel {

    /** Opens the homework for a teacher working as a dummy student. */
    public static void gotoStuartStudent(Long homeworkId) {
        HomeworkFilterPage page = new HomeworkFilterPage();
        page.fakeStudent = true;
        page.setRecordId(homeworkId);
        NavService.get().goForward(page);
    }
}
