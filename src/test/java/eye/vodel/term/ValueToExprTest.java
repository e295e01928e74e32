/*
 * Builds a page holding a named, non-local, empty value term "filter" under a root term and turns
 * it into a ">" comparison with callToExpr. It checks that the comparison takes the value's place,
 * keeps its name and non-local flag, has two arguments, and leaves the page dirty and out of date.
 */
package eye.vodel.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.vodel.page.PageVodel;

import org.junit.jupiter.api.Test;

/** A screener's "filter = ?" turned into a comparison stays the filter, and the page is to save and update. */
class ValueToExprTest {

	@Test
	void comparisonTakesTheValuesPlaceAndName() {
		PageVodel page = new PageVodel();
		RootTermVodel root = page.add(new StrategyVodel()).add(new RootTermVodel());
		// Built with no argument, so the term starts without a value.
		ValueTermVodel filter = root.add(new ValueTermVodel());
		filter.setName("filter");
		filter.setLocal(false);
		// The returned term is the new comparison, which the next asserts find in the root's first
		// slot.
		TermVodel expr = filter.callToExpr(OpService.get().allOperators.get(">"), false);
		assertSame(expr, root.getChild(0));
		// The root still has one child, so the value was replaced rather than joined by a second
		// term.
		assertEquals(1, root.getChildCount());
		assertEquals("filter", expr.getName());
		assertFalse(expr.isLocal());
		assertEquals(2, expr.getChildCount());
		assertTrue(page.isDirty() && page.isOutOfDate());
	}
}
