package eye.vodel.school;

import eye.EyeMetaInfo;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.transfer.EyeTable;
import eye.vodel.common.TableVodel;

import java.util.Map;

/** The homeworks of a course: id, label, description, the student's grade and submission date. */
public class CourseHomeworksVodel extends TableVodel {

    public CourseHomeworksVodel() {
        super("homeworks");
        // empty until the course is loaded
        EyeTable table = new EyeTable();
        // Column names must match the keys read from rows, e.g. open reads "id" as a Number.
        table.addColumns("id:Long, label:String, description:String, " + EyeMetaInfo.HOMEWORK_GRADE
                + ":Float, submitted-on:Date");
        getSource().setTableData(table);
    }

    /** Opens the homework for a teacher working as a dummy student. */
    public static void gotoStuartStudent(Long homeworkId) {
        HomeworkFilterPage page = new HomeworkFilterPage();
        // Nothing is saved for this page.
        page.fakeStudent = true;
        page.setRecordId(homeworkId);
        // off the event thread, as the Explorer opens a page: the new page's services check with the server
        ServiceEnv.submit(() -> NavService.get().goForward(page));
    }

    /** Opens the selected homework. */
    public void open() {
        HomeworkFilterPage page = new HomeworkFilterPage();
        // Call only with a row selected; the id may be any Number and is widened to long.
        page.setRecordId(((Number) ((Map) getValue()).get("id")).longValue());
        ServiceEnv.submit(() -> NavService.get().goForward(page));
    }
}
