/*
 * Both tests start from clause(), a page, strategy and root term holding a "<" of 1.0 and 2.0 that
 * is named and not local. The first test inserts an "and" over that clause with
 * TermView.callInsertOp. The second runs AddClauseAction, which wraps the clause in an "and". It
 * then replaces that "and"'s operator with a separately built InfixOp and checks that two more Add
 * clause calls grow the same "and" from two to four children rather than wrapping it again.
 */
package eye.swing.term.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.prop.OpType;
import eye.vodel.page.PageVodel;
import eye.vodel.term.InfixOp;
import eye.vodel.term.OpService;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import org.junit.jupiter.api.Test;

/** Edit term › Insert and Add clause on a tab's whole clause and on an "and" of another page's operator. */
class InsertAndClauseTest {

	/**
	 * A bare TermView that only carries the term in its vodel field.
	 */
	private static TermView view(TermVodel term) {
		TermView view = new TermView();
		view.vodel = term;
		return view;
	}

	/** a tab holding filter = (1 < 2) */
	private static TermVodel clause() {
		RootTermVodel root = new PageVodel().add(new StrategyVodel()).add(new RootTermVodel());
		TermVodel less = root.add(new TermVodel(OpService.get().allOperators.get("<")));
		less.add(new ValueTermVodel(1.0));
		less.add(new ValueTermVodel(2.0));
		less.setName("filter");
		// A name plus setLocal(false) is the state both tests act on; the asserts check where the
		// name and the flag end up.
		less.setLocal(false);
		return less;
	}

	@Test
	void insertOnATabsClauseTakesItsPlaceWithItAsArgument() {
		TermVodel less = clause();
		TermVodel root = (TermVodel) less.getParent();
		// The new "and" must take the clause's slot under the root, and the clause becomes its
		// first child.
		view(less).callInsertOp(OpService.get().allOperators.get("and"), false);
		TermVodel and = root.getChild(0);
		assertEquals("and", and.op.getName());
		assertEquals("filter", and.getName());
		assertSame(less, and.getChild(0));
		// The name moves to the "and" and the clause turns local, so the name stays on the term at
		// the top of the slot.
		assertTrue(less.isLocal());
		// Two children: the clause and one new argument.
		assertEquals(2, and.getChildCount());
	}

	@Test
	void addClauseAddsToTheAndTheClauseBelongsTo() {
		TermVodel less = clause();
		TermVodel root = (TermVodel) less.getParent();
		new TermAction.AddClauseAction().run(view(less));
		TermVodel and = root.getChild(0);
		assertEquals("and", and.op.getName());
		assertEquals("filter", and.getName());
		assertEquals(2, and.getChildCount());
		// an "and" whose operator is not this page's object, as the Tools tree's of an earlier page
		and.op = new InfixOp("and", OpType.boolOp, OpType.boolOp, true, 4);
		// One call on the "and" itself and one on its child clause; each adds one argument, taking
		// the count from 2 to 4, and neither creates a new "and".
		new TermAction.AddClauseAction().run(view(and));
		new TermAction.AddClauseAction().run(view(less));
		assertSame(and, root.getChild(0));
		assertEquals(4, and.getChildCount());
		assertSame(less, and.getChild(0));
		// The argument at index 1, added by the first Add clause, is a value term.
		assertTrue(and.getChild(1) instanceof ValueTermVodel);
	}
}
