/*
 * Opens an AccountPage logged in as demo and checks saving the account, a refused admin call, and
 * a position note. The page's conf supplies the credentials and a SwingRenderingService whose
 * report records every Throwable in reported, which the admin test polls because its error arrives
 * later. logIn waits until the summary's brokerage reads Simulator, taken as the sign that the
 * account data has loaded, then drains the Swing event queue.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ConnectionService;
import eye.service.stock.TickerService;
import eye.swing.SwingRenderingService;
import eye.util.Interupt;
import eye.vodel.page.Env;

import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the account page and position notes against the stand-in, logged in as demo */
class AccountStandinTest {
	/**
	 * A Vector, whose methods synchronize, because report may add to it from a thread other than
	 * the test's.
	 */
	static final List<Throwable> reported = new Vector<>();
	static AccountPage page;

	@BeforeAll
	static void logIn() throws Exception {
		HoldingPageStandinTest.logIn();
		Env.clear();
		page = new AccountPage() {
			@Override
			protected void conf(Env env, Mode mode) {
				super.conf(env, mode);
				env.getService(EqClientAuthService.class).setUserName("demo");
				env.getService(EqClientAuthService.class).setPassword("demo-pass");
				env.setRenderingService(new SwingRenderingService() {
					@Override
					public Interupt report(Throwable t) {
						reported.add(t);
						return new Interupt(t);
					}
				});
			}
		};
		Env.setPage(page);
		page.createVodel();
		page.loadData();
		// Polls for up to 100 × 100 ms, about 10 seconds, for the loaded brokerage.
		for (int i = 0; i < 100 && !"Simulator".equals(page.summary.brokerage.getValue()); i++)
			Thread.sleep(100);
		// An empty invokeAndWait returns only after the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	@Test
	void accountSavedAndTheSessionUpdatedFromTheReply() {
		assertEquals("Simulator", EqClientAuthService.get().getBrokerage());
		page.summary.sendEmail.setValue(false, true);
		page.summary.brokerage.setValue("not selected", true);
		// After the save, the session's brokerage must match the value just set, and the sendEmail
		// read back through FETCH_PATH must be false.
		AccountDataService.get().save();
		assertEquals("not selected", EqClientAuthService.get().getBrokerage());
		assertEquals(false, ConnectionService.get().get(EqClientAuthService.FETCH_PATH, null).get("sendEmail"));
	}

	@Test
	void adminCallRefusedForNonAdmin() throws InterruptedException {
		// The refusal is reported rather than thrown here, so the test polls reported for its
		// message.
		AccountDataService.get().resetDB();
		Predicate<Throwable> refusal = t -> "Only an admin may reset the database".equals(t.getMessage());
		for (int i = 0; i < 100 && reported.stream().noneMatch(refusal); i++)
			Thread.sleep(100);
		// The message shows everything reported, so a failure shows what came instead.
		assertTrue(reported.stream().anyMatch(refusal), "" + reported);
	}

	@Test
	void noteSavedAndReadBack() throws InterruptedException {
		TickerService.Ticker ko = TickerService.get().getTickerById("s-KO-8J");
		AccountDataService.get().saveNote(ko, "Dividend king");
		assertEquals("Dividend king", ko.getNote());
		String note = null;
		// The sleep sits in the update clause, so the first read happens at once and later reads
		// come 100 ms apart, for up to about 10 seconds.
		for (int i = 0; i < 100 && note == null; i++, Thread.sleep(100))
			note = AccountDataService.get().getNote(ko.getId());
		assertEquals("Dividend king", note);
	}
}
