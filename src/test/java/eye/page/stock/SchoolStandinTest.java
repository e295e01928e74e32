package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.EyeMetaInfo;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.JLabelDisplay;
import eye.swing.S;
import eye.swing.common.TextBoxView;
import eye.swing.pick.PortfolioView;
import eye.swing.stock.HasAccountView;
import eye.swing.school.JoinCourseDialog;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.logging.LogHandler;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;
import eye.vodel.school.CourseHomeworksVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the student's course and homework against the stand-in, logged in as student, as the account and course pages run them */
class SchoolStandinTest {

	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
		// On top of the shared set-up, these tests run as student.
		logInAs("student");
	}

	/** a new home page of the account (its password is name-pass), its Explorer ready and the page drawn with its data */
	static void logInAs(String name) throws InterruptedException {
		// The previous log-in's page and services are cleared before the new page sets up its own.
		Env.clear();
		HoldingPage home = new HoldingPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName(name);
				env.getService(EqClientAuthService.class).setPassword(name + "-pass");
			}
		};
		// This waits until the page is drawn, so that its worker does not run on into a later
		// log-in's services.
		home.run();
		NavService.get().ready();
		HoldingPageStandinTest.awaitDrawn(home);
	}

	@AfterAll
	static void logOut() throws Exception {
		// the pages' late work (reloads, timers) done before the next test class sets up
		Thread.sleep(3000);
		// Hidden windows are skipped by seek, so a later class does not find this class's dialogs.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.setVisible(false);
		});
		HoldingPageStandinTest.logOut();
	}

	/** the first component of the type that passes in a showing window, waiting up to 40 s for it */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) throws InterruptedException {
		// 400 tries, 100 ms apart, for 40 s in all.
		for (int i = 0; i < 400; i++, Thread.sleep(100)) {
			T found = seek(type, test);
			if (found != null)
				return found;
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	static <T extends Component> T seek(Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			// getWindows also lists hidden and disposed windows, so only showing ones are
			// searched.
			T found = w.isShowing() ? find(w, type, test) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test((T) c))
			return (T) c;
		// A JMenu holds its items in its popup, not among its components, so they are read through
		// getMenuComponents.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children)
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(String text) throws InterruptedException {
		// Buttons are matched by text or by tool tip, so tool bar buttons without text are found
		// by their tip.
		AbstractButton b = find(AbstractButton.class, x -> text.equals(x.getText()) || text.equals(x.getToolTipText()));
		// invokeLater rather than invokeAndWait, since a click may open a dialog that waits on the
		// event thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	static EyeRecord load(String path, long id) {
		// The id is passed as a decimal string.
		return ConnectionService.get().get(path, new HashMap<>(Map.of("id", "" + id)));
	}

	@Test
	void joiningAPublicCourseListsItInTheExplorer() {
		EyeTable courses = HasAccountDataService.get().getCourses();
		assertEquals("Stock Screening Tutorial", courses.get(0, courses.findColumn("label")));
		// No student id is given for a public course.
		EyeRecord joined = HasAccountDataService.get().joinCourse((String) courses.get(0, courses.findColumn("name")), null);
		assertEquals("Stock Screening Tutorial", joined.getLabel());
		// Populate refills the tree from the server, so the joined course shows up in it.
		NavService.get().populate();
		ControlNode root = (ControlNode) NavService.get().ensureHome().source.getRoot();
		LoadNode found = null;
		for (Object n : Collections.list(root.depthFirstEnumeration()))
			if (n instanceof LoadNode && ((LoadNode) n).getType() == EyeType.course && joined.getId().equals(((LoadNode) n).id))
				found = (LoadNode) n;
		assertNotNull(found, "the joined course in the Explorer");
	}

	@Test
	void unknownCourseCodeRefusedInTheDialog() throws Exception {
		openAccount(3L);
		click("Join a course");
		JoinCourseDialog dialog = find(JoinCourseDialog.class, d -> true);
		JLabelDisplay box = ((TextBoxView) dialog.vodel.studentId.getWidget()).getDisplay();
		// Widths are read on the event thread, after layout.
		SwingUtilities.invokeAndWait(() -> assertEquals(box.getParent().getWidth(), box.getWidth(), "the empty box spans its field"));
		// the student id typed in the shared string editor, as a user enters it
		SwingUtilities.invokeAndWait(() -> {
			S.setEditor(box);
			((JTextField) S.getStringEditor().getComponent(0)).setText("S-1");
			// finish returns true once the typed value is accepted into the box.
			assertTrue(S.getStringEditor().finish());
		});
		dialog.vodel.privateCourse.setValue("NOPE-999", true);
		click("Join Private Course");
		String message = "There is no course with the code NOPE-999. Check the code with your teacher.";
		JLabel shown = find(JLabel.class, l -> message.equals(l.getText()));
		// The refusal is shown inside the dialog, which stays open; it is then disposed so that
		// later finds do not meet it.
		assertTrue(SwingUtilities.getWindowAncestor(shown).isShowing(), "the dialog stays");
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(shown).dispose());
	}

	/** back on Home by its crumb from the account page, a message shows in Home's own Messages dock */
	@Test
	void homeComingBackShowsMessagesInItsOwnDock() throws Exception {
		openAccount(3L);
		click("Go home");
		// This waits until Home is the page and its widget is the drawn root.
		for (int i = 0; i < 100 && !(Env.getPage() instanceof HoldingPage && S.root == Env.getPage().getWidget()); i++)
			Thread.sleep(100);
		// Home's alert panel must be docked in Home's own Messages frame.
		SwingUtilities.invokeAndWait(() -> assertSame(S.docker.alertFrame, EyeDock.getDockFor(S.getAlertPanel())));
	}

	/** a press in the account page's Messages dock, alone in its group, makes it the dock whose help F1 shows */
	@Test
	void pressInADockAloneInItsGroupMakesItTheActiveOne() throws Exception {
		openAccount(3L);
		SwingUtilities.invokeAndWait(() -> {
			JComponent in = S.docker.alertFrame.pane;
			// A single left-button press at (5, 5) inside the dock's pane.
			in.dispatchEvent(new MouseEvent(in, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			assertEquals("Messages", S.docker.getActiveFrame().getHelpKey());
		});
	}

	/** as admin, the account page's Import object from file: with a Type that is no record type Messages says why; a screen in the
	 * seed data's form opens from its id with its Screen */
	@Test
	void importOfAnObjectOfNoRecordTypeIsReportedAndAScreenKeepsItsStrategy() throws Exception {
		// Only admin gets Import object; the finally block logs back in as student.
		logInAs("admin");
		File file = File.createTempFile("object", ".yaml");
		try {
			openAccount(2L);
			EyeDialog dialog = importObject("Screen", file);
			// "Screen" is not an EyeType constant, so the enum lookup's message is what Messages
			// shows.
			find(JLabel.class, l -> String.valueOf(l.getText()).contains("No enum constant eye.transfer.EyeType.Screen"));
			SwingUtilities.invokeAndWait(dialog::dispose);
			// A screen in the seed data's form, whose filter keeps stocks with Close < 50.
			Files.writeString(file.toPath(), "{type: pickFilter, label: 'Imported:Cheap Stocks', description: Stocks closing below 50, strategy: !data {roots: "
					+ "[{op: var-root, label: Screen, args: [{op: '<', name: filter, local: false, args: [{op: value, prop: Close}, {op: value, number: 50.0}]}]}]}}");
			importObject("pickFilter", file);
			// Tags are stripped; the message ends with the new record's id, after its last space.
			String imported = find(JLabel.class, l -> String.valueOf(l.getText()).contains("Imported pickFilter")).getText().replaceAll("<[^>]*>", "");
			NavService.get().teleportTo(EyeType.pickFilter, Long.parseLong(imported.substring(imported.lastIndexOf(' ') + 1)));
			// "filter" is set in Env once the screen's page has built it.
			for (int i = 0; i < 100 && Env.get("filter") == null; i++)
				Thread.sleep(100);
			assertNotNull(Env.get("filter"), "the imported screen's Screen");
			// its late work done before the log-in clears the services it uses
			Thread.sleep(3000);
			// An empty invokeAndWait returns only after the events queued before it have run.
			SwingUtilities.invokeAndWait(() -> {});
		} finally {
			file.delete();
			logInAs("student");
		}
	}

	/** the account page's Import object from file, with the Type and the file; the Type dialog */
	private static EyeDialog importObject(String type, File file) throws Exception {
		click("Import object from file");
		// The first text field in an EyeDialog is the Type field.
		JTextField field = find(JTextField.class, f -> SwingUtilities.getWindowAncestor(f) instanceof EyeDialog);
		EyeDialog dialog = (EyeDialog) SwingUtilities.getWindowAncestor(field);
		SwingUtilities.invokeAndWait(() -> field.setText(type));
		// invokeLater, since OK goes on to the file chooser and waits for it.
		SwingUtilities.invokeLater(dialog.okButton::doClick);
		PortfolioStandinTest.choose("Import object from file", file);
		return dialog;
	}

	/** the account page, as the Explorer opens it, once drawn with its Messages dock and its record loaded */
	private static void openAccount(long id) throws Exception {
		AccountPage account = new AccountPage();
		account.setRecordId(id);
		SwingUtilities.invokeLater(() -> NavService.get().goForward(account));
		// This waits until the button shows and the account page is the drawn root.
		find(AbstractButton.class, b -> "Join a course".equals(b.getText()) && S.root == account.getWidget());
		for (int i = 0; i < 100 && S.root.waiting; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** a portfolio that fails to load (the student has none) leaves the load's own message, and no page drawn without its data but
	 * its Home dock, which File › Open shows */
	@Test
	void portfolioThatFailsToLoadIsNotDrawn() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<>();
		// Any "Error rendering" message is collected; none is expected.
		LogHandler rendering = (level, message, category, thrown) -> {
			if (message != null && message.startsWith("Error rendering"))
				errors.add(message);
		};
		Log.impl.addLogHandler(rendering);
		try {
			NavService.get().teleportTo(EyeType.portfolio, 501L);
			// This waits until the portfolio view is drawn and its page has recorded the failed
			// load.
			for (int i = 0; i < 100 && !(S.root instanceof PortfolioView && Env.getPage().errorOnLoad); i++)
				Thread.sleep(100);
			// the view drawn as far as it goes: its worker for the data has cleaned up
			SwingUtilities.invokeAndWait(() -> {});
			for (int i = 0; i < 100 && S.root.waiting; i++)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {});
		} finally {
			Log.impl.removeLogHandler(rendering);
		}
		assertTrue(Env.getPage().errorOnLoad, "the student has no portfolio");
		assertEquals(List.of(), errors);
		SwingUtilities.invokeAndWait(() -> {
			((HasAccountView<?>) S.root).loadPage();
			assertTrue(((HasAccountView<?>) S.root).home.isShowing(), "the Explorer");
		});
	}

	@Test
	void homeworkEvaluatedSubmittedAndReset() throws Exception {
		// Joined without a student id.
		HasAccountDataService.get().joinCourse("SCREEN-101", null);
		// evaluated: the changed screen is saved as the student's copy, backtested and reported
		HomeworkFilterPage page = open(701L);
		TermVodel filter = Env.require("filter");
		// Child 1 of the filter term is the number that 868 expects as 10.0 in the homework
		// itself.
		SwingUtilities.invokeAndWait(() -> ((ValueTermVodel) filter.getChild(1)).setValue(8.0, true));
		String report = evaluate();
		assertTrue(report.contains("Yearly profit:") && report.contains("(minimum 5)") && report.contains("Drawdown:"), report);
		// All criteria passing here is what gives 100.0 on submit below.
		assertTrue(report.contains("3 out of 3 criteria passed"), report);
		assertTrue(load("HomeworkFilterControl/load", 701).toYaml().contains("number: 8.0"), "the student's copy");
		click("Keep Working");
		// reset: the copy is dropped
		click("Reset Homework");
		click("Yes");
		// back on the page before, drawn again, before the homework opens anew
		for (int i = 0; i < 100 && (Env.getPage() == page || S.root != Env.getPage().getWidget()); i++)
			Thread.sleep(100);
		// the page before reloads its record and draws it in a worker: let it finish
		Thread.sleep(3000);
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(load("HomeworkFilterControl/load", 701).toYaml().contains("number: 10.0"), "the homework itself again");
		// submitted: score and date recorded, and back to the page before
		page = open(701L);
		evaluate();
		click("Submit homework");
		for (int i = 0; i < 100 && Env.getPage() == page; i++)
			Thread.sleep(100);
		EyeTable homeworks = (EyeTable) load("CourseControl/load", 601).require("homeworks");
		// Full marks, since 3 out of 3 criteria passed.
		assertEquals(100.0, ((Number) homeworks.getValueAt(0, EyeMetaInfo.HOMEWORK_GRADE)).doubleValue());
		assertNotNull(homeworks.getValueAt(0, "submitted-on"));
	}

	@Test
	void teacherEvaluatingAnUnchangedHomeworkGoesToTheDummyStudent() throws Exception {
		logInAs("admin");
		try {
			HomeworkFilterPage page = open(702L);
			click("Evaluate homework");
			click("Yes");
			for (int i = 0; i < 100 && Env.getPage() == page; i++)
				Thread.sleep(100);
			assertTrue(((HomeworkFilterPage) Env.getPage()).fakeStudent, "the dummy student's homework");
			// drawn, and its late work done, before the log-in clears the services it uses
			find(AbstractButton.class, b -> "Evaluate homework".equals(b.getToolTipText()) && S.root == Env.getPage().getWidget());
			Thread.sleep(3000);
			SwingUtilities.invokeAndWait(() -> {});
		} finally {
			logInAs("student");
		}
	}

	@Test
	void submittedHomeworkShowsItsGradeOnTheCoursePageAndReopensWithItsBacktest() throws Exception {
		// This course is joined with the student id S-1.
		HasAccountDataService.get().joinCourse("FIN-301", "S-1");
		CoursePage course = new CoursePage();
		course.setRecordId(602L);
		SwingUtilities.invokeLater(() -> NavService.get().goForward(course));
		// The course page's homeworks must be filled before the homework opens on top of it.
		for (int i = 0; i < 100 && (course.homeworks == null || course.homeworks.getTable().getRowCount() == 0); i++)
			Thread.sleep(100);
		HomeworkFilterPage page = open(702L);
		evaluate();
		click("Submit homework");
		// under full marks the student confirms
		for (int i = 0; i < 100 && Env.getPage() == page; i++, Thread.sleep(100))
			if (seek(AbstractButton.class, b -> b.isShowing() && "Yes".equals(b.getText())) != null)
				click("Yes");
		for (int i = 0; i < 100 && shown("submitted-on") == null; i++)
			Thread.sleep(100);
		assertNotNull(shown(EyeMetaInfo.HOMEWORK_GRADE), "the grade on the course page");
		assertNotNull(shown("submitted-on"));
		// reopened: the saved backtest is shown, without the report of a backtest just run
		HomeworkFilterPage reopened = open(702L);
		for (int i = 0; i < 100 && !reopened.isBacktested(); i++)
			Thread.sleep(100);
		assertTrue(reopened.isBacktested(), "the saved backtest");
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {});
		// Neither the message nor the report of a new backtest may be showing.
		assertTrue(seek(JLabel.class, l -> l.getText() != null && l.getText().contains("stock match")) == null, "a message");
		assertTrue(seek(AbstractButton.class, b -> "Keep Working".equals(b.getText())) == null, "the report");
	}

	/** the column of the first homework on the course page shown, null before it is there */
	private static Object shown(String column) {
		// Null while the course page is not current or its homeworks are not yet loaded.
		CourseHomeworksVodel homeworks = Env.getPage() instanceof CoursePage ? ((CoursePage) Env.getPage()).homeworks : null;
		return homeworks == null || homeworks.getTable().getRowCount() == 0 ? null : homeworks.getTable().getValueAt(0, column);
	}

	/** opens the homework as the course page's double click does and waits for its tool bar */
	private static HomeworkFilterPage open(long id) throws Exception {
		HomeworkFilterPage page = new HomeworkFilterPage();
		page.setRecordId(id);
		SwingUtilities.invokeLater(() -> NavService.get().goForward(page));
		find(AbstractButton.class, b -> "Evaluate homework".equals(b.getToolTipText()) && S.root == page.getWidget());
		for (int i = 0; i < 100 && Env.get("filter") == null; i++)
			Thread.sleep(100);
		return page;
	}

	/** Evaluate, Run unless the backtest dialog runs at once, and the report's text */
	private static String evaluate() throws InterruptedException {
		// the page's update (and one a change starts) is done before Evaluate, as a user's click comes after it
		for (int i = 0; i < 50 || i < 400 && HasAccountDataService.get().getTask(EyeService.TASK_UPDATE) != null; i++)
			Thread.sleep(100);
		click("Evaluate homework");
		// Up to 60 s for the report.
		for (int i = 0; i < 600; i++, Thread.sleep(100)) {
			JEditorPane report = seek(JEditorPane.class, p -> p.getText().contains("criteria passed"));
			if (report != null)
				return report.getText().replaceAll("<[^>]*>|\\s+", " ");
			AbstractButton run = seek(AbstractButton.class, b -> b.isEnabled() && "Run".equals(b.getText()));
			// Run is clicked at most every 2 s, so the backtest it starts is not clicked again at
			// once.
			if (run != null && i % 20 == 0)
				SwingUtilities.invokeLater(run::doClick);
			// the report reads the positions 100 ms after the backtest shows; on a busy machine they
			// may come later, which the student meets with a message, and evaluates again
			if (i % 150 == 149)
				click("Evaluate homework");
		}
		throw new AssertionError("no homework report");
	}
}
