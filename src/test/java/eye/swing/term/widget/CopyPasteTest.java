/*
 * Builds a strategy whose root term is "+" over 1.5 and 2.0, runs CopyAction on the first value
 * and then PasteAction on the second. It checks that the second slot now holds a different term
 * object with value 1.5, that the first term is untouched, and that the clipboard ends up empty.
 * The strategy is added to Env's globals for the test and is always removed in finally.
 */
package eye.swing.term.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import eye.vodel.page.Env;
import eye.vodel.term.OpService;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import org.junit.jupiter.api.Test;

/** Copy puts a copy of the selected term on the clipboard; Paste puts it in place of another term. */
class CopyPasteTest {

	/**
	 * Wraps a term in a bare TermView by setting its vodel field; the actions take the view as
	 * their argument.
	 */
	private static TermView view(TermVodel term) {
		TermView view = new TermView();
		view.vodel = term;
		return view;
	}

	@Test
	void copyThenPastePutsACopy() {
		StrategyVodel strategy = new StrategyVodel();
		Env.addGlobal(strategy);
		try {
			TermVodel plus = strategy.add(new RootTermVodel()).add(new TermVodel(OpService.get().allOperators.get("+")));
			ValueTermVodel one = plus.add(new ValueTermVodel(1.5));
			plus.add(new ValueTermVodel(2.0));
			new TermAction.CopyAction().run(view(one));
			// The paste targets child 1, the 2.0 value; the asserts below show it is replaced, not
			// added beside.
			new TermAction.PasteAction().run(view(plus.getChild(1)));
			assertEquals(2, plus.getChildCount());
			assertSame(one, plus.getChild(0));
			assertNotSame(one, plus.getChild(1));
			assertEquals(1.5, (Double) plus.getChild(1).getValue());
			// After the paste, no clip is left on the strategy's clipboard.
			assertEquals(0, strategy.clipboard.clips.size());
		} finally {
			Env.globals.remove(strategy);
		}
	}
}
