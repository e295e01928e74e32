/*
 * Builds a StrategyVodel with two root terms, saves it through StrategyDatum into an EyeRecord,
 * turns that record into YAML, reads it back, loads it into a fresh strategy and saves it again.
 * The terms cover a property reference, numbers, a boolean, a classify code, a reference to
 * another term, a date, text and a bare value term. Equal YAML from both saves shows nothing is
 * lost, and the identity checks show that references resolve back to the same live objects. A Prop
 * and a ClassifyCode are put into global registries first and removed in finally, so later tests
 * don't see them.
 */
package eye.client.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import eye.prop.NameInfo;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.ClassifyService;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import org.junit.jupiter.api.Test;

/** A strategy saved into a record, written as YAML, read back and loaded gives the same record. */
class StrategyDatumTest {

	@Test
	void strategySavedAndLoadedBackEqual() {
		Prop close = new Prop("close_test", OpType.numOp);
		// Registered by name so that loading can resolve the saved reference back to this same
		// Prop, which the final assertSame checks.
		NameInfo.getEntity().allProps.getMap().put(close.getName(), close);
		ClassifyCode energy = new ClassifyCode();
		energy.setName("sector_test");
		// Registered for the same reason, so that the code set below can be found again on load.
		ClassifyService.get().codes.put(energy);
		try {
			StrategyVodel strategy = new StrategyVodel();
			RootTermVodel varRoot = strategy.add(new RootTermVodel(Ops.VAR_ROOT));
			varRoot.setName("root");
			varRoot.setLabel("Editor");
			TermVodel and = new TermVodel(OpService.get().allOperators.get("and"));
			and.setName("plot_pick");
			and.setLocal(false);
			and.verticalLayout = true;
			and.setToolTip("the pick");
			varRoot.add(and);
			TermVodel greater = and.add(new TermVodel(OpService.get().allOperators.get(">")));
			greater.add(new ValueTermVodel(close));
			greater.add(new ValueTermVodel(1.5));
			ValueTermVodel yes = and.add(new ValueTermVodel());
			yes.setValue(true, false);
			TermVodel classify = and.add(new TermVodel(Ops.CLASSIFY));
			ValueTermVodel code = classify.add(new ValueTermVodel());
			code.codedFormatter = Ops.CLASSIFY;
			code.setValue(energy, true);
			RootTermVodel second = strategy.add(new RootTermVodel(Ops.VAR_ROOT));
			TermVodel change = second.add(new TermVodel(Ops.CHANGE));
			change.setName("since");
			change.setLocal(false);
			change.special = true;
			ValueTermVodel ref = change.add(new ValueTermVodel());
			// Its value is the term and itself, so the saved form has to store a reference to
			// another term rather than a copy of it.
			ref.setValue(and, true);
			change.add(new ValueTermVodel()).setValue(DateUtil.parseUserDate("1-2-2019"), true);
			change.add(new ValueTermVodel()).setValue("text", true);
			// The op of this VALUE term is replaced after construction, so the save must record
			// the replaced op.
			change.add(new TermVodel(Ops.VALUE)).op = Ops.NOT_EQUALS;

			StrategyDatum datum = new StrategyDatum();
			EyeRecord saved = new EyeRecord();
			datum.save(strategy, saved);
			StrategyVodel loaded = new StrategyVodel();
			// load is given a strategy that already holds one empty root; after loading it has
			// exactly two, as asserted below.
			loaded.add(new RootTermVodel());
			// save stored the strategy under the key "strategy", which is read back here from the
			// reparsed YAML.
			datum.load(loaded, EyeRecord.load(saved.toYaml()).get("strategy"));
			EyeRecord again = new EyeRecord();
			datum.save(loaded, again);

			assertEquals(saved.toYaml(), again.toYaml());
			assertEquals(2, loaded.getRootTerms().size());
			assertEquals("Editor", loaded.getRootTerms().get(0).getLabel());
			TermVodel pick = loaded.getRootTerms().get(0).getChild(0);
			// The path runs through the second root, then its change term, then the reference
			// value, which must be the loaded pick term itself.
			assertSame(pick, loaded.getRootTerms().get(1).getChild(0).getChild(0).getValue());
			assertSame(close, pick.getChild(0).getChild(0).getValue());
		} finally {
			NameInfo.getEntity().allProps.getMap().remove(close.getName());
			ClassifyService.get().codes.remove(energy.getName());
		}
	}
}
