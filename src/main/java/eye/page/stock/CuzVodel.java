package eye.page.stock;

import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

/** the category variables of a strategy, shown as a tree */
public class CuzVodel extends CuzTreeVodel {

    /**
     * The strategy is not kept here. loadFromRoot fills the tree later.
     */
    public CuzVodel(StrategyVodel strategy) {
        super("cuz", "Categories");
    }

    /** the tree the category variables are shown in */
    public CuzTreeVodel getTree() {
        return this;
    }

    /** shows the variables of the category roots of the strategy */
    public void loadFromRoot(StrategyVodel strategy) {
        // The tree is cleared first, so a reload does not duplicate variables. Only children of
        // category roots become variables.
        clear();
        for (RootTermVodel root : strategy.getRootTerms())
            if (Ops.CUZ_ROOT.equals(root.op))
                for (int i = 0; i < root.getChildCount(); i++)
                    addVar(root.getChild(i));
        source.reload();
    }
}
