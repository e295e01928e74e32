package eye.vodel.term;

import eye.prop.OpType;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/** The terms of a page, one root term per tab; saved with the record as "strategy". */
public class StrategyVodel extends DataVodel {

    /** Terms cut or dropped from the strategy, most recent last. */
    public static class Clipboard {
        public final List<TermVodel> clips = new ArrayList<>();

        public void addClip(TermVodel term) {
            clips.add(term);
        }
    }

    /** Snapshots of the root terms to go back to. */
    public class UndoBuffer {

        /** The roots of a snapshot, and the copy of the term that had focus. */
        public class UndoCell {
            public TermVodel focus;
            final List<RootTermVodel> roots = new ArrayList<>();
        }

        private final List<UndoCell> cells = new ArrayList<>();

        /** Copies the root terms; focus, if one of their terms, is remembered in the copy. */
        public void takeSnapshot(TermVodel focus) {
            UndoCell cell = new UndoCell();
            // One map for all roots, so a reference in one tab to a variable in another can be
            // pointed at the copy.
            IdentityHashMap<TermVodel, TermVodel> copies = new IdentityHashMap<>();
            for (RootTermVodel root : getRootTerms())
                cell.roots.add((RootTermVodel) root.copy(copies));
            // Relinking waits until every root is copied, because a reference may point at a term
            // copied after it.
            for (TermVodel copy : copies.values())
                if (copy instanceof ValueTermVodel)
                    ((ValueTermVodel) copy).relink(copies);
            // Null when focus is null or not among the copied terms.
            cell.focus = copies.get(focus);
            cells.add(cell);
        }

        /** Puts the last snapshot in place of the root terms; null when there is none. */
        public UndoCell undo() {
            if (cells.isEmpty())
                return null;
            // Last in, first out. A snapshot is used once and then dropped.
            UndoCell cell = cells.remove(cells.size() - 1);
            // The current roots go before the snapshot's own roots are added, not copies of them.
            for (RootTermVodel root : getRootTerms())
                root.kill(true);
            for (RootTermVodel root : cell.roots)
                add(root);
            return cell;
        }
    }

    public static StrategyVodel get() {
        return Env.require("strategy");
    }

    public final Clipboard clipboard = new Clipboard();
    public final UndoBuffer undoBuffer = new UndoBuffer();

    public StrategyVodel() {
        setName("strategy");
    }

    @Override
    public <V extends Vodel> V add(int index, V child) {
        super.add(index, child);
        // The whole added subtree learns its strategy.
        if (child instanceof TermVodel)
            ((TermVodel) child).setStrategy(this);
        return child;
    }

    public List<RootTermVodel> getRootTerms() {
        List<RootTermVodel> roots = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
            if (getChild(i) instanceof RootTermVodel)
                roots.add((RootTermVodel) getChild(i));
        return roots;
    }

    /** Checks the types of all terms; throws a UserException at the first mismatch. */
    public void typeCheck() {
        // Each top-level term is checked against the wildcard type. Its operator's typeCheck then
        // goes down into its children.
        for (RootTermVodel root : getRootTerms())
            for (TermVodel term : root.iter())
                term.checkType(OpType.wildcardOp);
    }
}
