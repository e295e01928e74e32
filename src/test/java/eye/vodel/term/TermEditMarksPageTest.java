package eye.vodel.term;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.vodel.page.PageVodel;

import org.junit.jupiter.api.Test;

/** A value the user sets in a term of a page leaves the page dirty (to save) and out of date (to update). */
class TermEditMarksPageTest {

	@Test
	void typedValueMarksPageDirtyAndOutOfDate() {
		PageVodel page = new PageVodel();
		RootTermVodel root = page.add(new StrategyVodel()).add(new RootTermVodel());
		ValueTermVodel term = root.add(new ValueTermVodel(1.0));
		// Building the terms alone leaves the page neither dirty nor out of date.
		assertFalse(page.isDirty() || page.isOutOfDate());
		// Setting the value with true, as a user edit, must mark the page both dirty and out of
		// date.
		term.setValue(2.5, true);
		assertTrue(page.isDirty());
		assertTrue(page.isOutOfDate());
	}
}
