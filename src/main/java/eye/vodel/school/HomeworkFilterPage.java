package eye.vodel.school;

import eye.EyeMetaInfo;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.PickFilterPage;
import eye.vodel.common.DateVodel;
import eye.vodel.common.NumberVodel;
import eye.vodel.term.PageSummaryVodel;

/** A stock screener handed in as homework: graded against the course's requirements. */
public class HomeworkFilterPage extends PickFilterPage {

    /** A teacher working as a dummy student: nothing is saved. */
    public boolean fakeStudent;
    public NumberVodel homeworkScore;
    public DateVodel submittedOn;

    public HomeworkFilterPage() {
        setName("Homework");
        setType("homework");
        dataPath = "HomeworkFilter";
    }

    /** Submitted homework is complete. */
    public boolean isComplete() {
        // Valid only after createScaffold has made submittedOn.
        return submittedOn.getValue() != null;
    }

    public boolean isStudent() {
        // A dummy student counts as a student whatever the account.
        return fakeStudent || EqClientAuthService.get().isStudent();
    }

    @Override
    protected PageSummaryVodel createSummary() {
        return new HomeworkSummaryVodel();
    }

    @Override
    protected void createScaffold() {
        super.createScaffold();
        // the renderer finds HomeworkBacktestView, with its Evaluate button, by this type
        backtest.setType("homeworkBacktest");
        homeworkScore = add(new NumberVodel());
        // Same name as the grade column of CourseHomeworksVodel.
        homeworkScore.setName(EyeMetaInfo.HOMEWORK_GRADE);
        submittedOn = add(new DateVodel());
        // Same name as the submission column of CourseHomeworksVodel.
        submittedOn.setName("submitted-on");
        add(new HomeReqsVodel());
    }
}
