package eye.vodel.term;

import eye.prop.NameInfo;
import eye.prop.OpType;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.service.naming.TermNamer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Stack;

/**
 * A term of a strategy: an operator applied to child terms. A term that is not local is a
 * variable, known in the page's Env by its name.
 */
public class TermVodel extends Vodel {

    /** Pretty print with HTML colours. */
    public static boolean USE_HTML_PRETTY_PRINT = false;

    /** Throws a DataEntryException saying why name cannot name a new variable. */
    public static void checkName(String name) {
        if (StringUtil.isEmpty(name))
            throw new DataEntryException("A name is required");
        // For example, "sales_growth%" passes and "2x" fails.
        if (!name.matches("[A-Za-z][A-Za-z0-9_%!-]*"))
            throw new DataEntryException(name
                    + " must start with a letter and hold only letters, digits, _, -, % and !");
        if (Env.get().contains(name))
            throw new DataEntryException(name + " is already used");
    }

    /** Text as a name: runs of other characters than letters, digits, _, -, % and ! become _. */
    public static String formatName(String text) {
        // For example, " sales growth (q1) " gives "sales_growth_q1": each run becomes one _, and
        // leading and trailing _ are removed.
        return text.trim().replaceAll("[^A-Za-z0-9_%!-]+", "_").replaceAll("^_+|_+$", "");
    }

    /** The name without a plot prefix and without a trailing % or !. */
    public static String getBaseName(String name) {
        if (isPlotted(name))
            name = name.substring("plot_".length());
        // Only one trailing % or ! goes. For example, "plot_growth%" gives "growth".
        return name.replaceAll("[%!]$", "");
    }

    /** A readable label for a name, e.g. "plot_sales_growth" gives "Sales growth". */
    public static String getLabel(String name) {
        return StringUtil.upperCaseFirstLetter(getBaseName(name).replaceAll("[_-]+", " ").trim());
    }

    public static boolean isPlotted(String name) {
        return NameInfo.isPlotted(name);
    }

    public Operator op;
    /** A special variable the server computes. */
    public boolean special;
    /** The strategy the term belongs to, or null. */
    public StrategyVodel strategy;
    public boolean verticalLayout;

    public TermVodel() {
    }

    public TermVodel(Operator op) {
        this.op = op;
    }

    /** Whether the term can yield a value of type t. */
    public boolean accepts(OpType t) {
        return getCurrentType().accepts(t);
    }

    @Override
    public <V extends Vodel> V add(int index, V child) {
        super.add(index, child);
        if (child instanceof TermVodel)
            ((TermVodel) child).setStrategy(strategy);
        return child;
    }

    /** Inserts term after sibling, or at the end when sibling is null. */
    public void addAfter(TermVodel sibling, TermVodel term) {
        add(sibling == null ? getChildCount() : indexOf(sibling) + 1, term);
    }

    /**
     * Makes the term yield type t, through the boolean or numeric cousin of its operator if
     * needed.
     * @return this, or null when it cannot
     */
    public TermVodel become(OpType t) {
        if (accepts(t))
            return this;
        // Only boolean and numeric types have cousins. Any other type that is not already accepted
        // gives null.
        Operator cousin = t == OpType.boolOp ? op.boolCousin : t == OpType.numOp ? op.numCousin : null;
        if (cousin == null)
            return null;
        becomeOp(cousin);
        return this;
    }

    public void becomeOp(Operator newOp) {
        // The operator is set before onBecome, so the hook pads against the new operator's
        // argument places.
        op = newOp;
        newOp.onBecome(this);
    }

    /**
     * Puts a new term with op in this term's place.
     * @param asFirstArg this term becomes the first argument of the new term, a local one
     */
    public TermVodel callToExpr(Operator newOp, boolean asFirstArg) {
        // The new term first takes this term's place, name and locality.
        TermVodel expr = callReplace(new TermVodel(newOp));
        if (asFirstArg) {
            // This term gives its name to the new term and goes in as a local first argument.
            setName(null);
            setRawLocal(true);
            expr.add(this);
        }
        // Runs after the first argument is in, so padding fills only the remaining places.
        expr.becomeOp(newOp);
        return expr;
    }

    /**
     * Puts term in this term's place, with this term's name (a tab's "filter = ?" stays the
     * filter); the page is dirty and out of date.
     */
    public TermVodel callReplace(TermVodel term) {
        // The parent must be a TermVodel.
        TermVodel parent = (TermVodel) getParent();
        int index = parent.indexOf(this);
        if (getPage() != null) {
            getPage().setDirty(true);
            getPage().setOutOfDate(true);
        }
        term.setName(getName());
        // setRawLocal, so the naming hook in setLocal does not give the term a second name.
        term.setRawLocal(isLocal());
        removeFromParent();
        parent.add(index, term);
        return term;
    }

    /** Throws a UserException when the term cannot yield t, then checks the children. */
    public void checkType(OpType t) {
        if (!accepts(t))
            throw new UserException(getHandle() + " should be a " + t.name().replace("Op", "") + " value", true);
        // The children are checked only after this term passes.
        op.typeCheck(this);
    }

    /** Removes the term; a tab left empty goes too, other parents fill the gap. */
    public void deleteTerm() {
        // Taken before kill, since the term leaves its parent.
        Vodel parent = getParent();
        kill(true);
        if (parent instanceof RootTermVodel && parent.getChildCount() == 0)
            parent.removeFromParent();
        else if (parent instanceof TermVodel)
            ((TermVodel) parent).op.onBecome((TermVodel) parent);
    }

    @Override
    public TermVodel getChild(int index) {
        return (TermVodel) super.getChild(index);
    }

    public OpType getCurrentType() {
        return op.getReturnType();
    }

    /** The name, else the operator's name. */
    public String getHandle() {
        return getName() != null ? getName() : op.getName();
    }

    /** A term computes its value on the server; only value terms hold one. */
    public <V> V getValue() {
        return null;
    }

    /** The child terms. */
    public List<TermVodel> iter() {
        List<TermVodel> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
            list.add(getChild(i));
        return list;
    }

    /** A non-local term without a name gets one from the TermNamer. */
    @Override
    public void setLocal(boolean local) {
        super.setLocal(local);
        // Only a term made non-local without a name is named.
        if (!local && getName() == null)
            TermNamer.get().createName(this);
    }

    @Override
    public void toPrettyString(String offset, StringBuilder sb) {
        toPrettyString(offset, sb, new Stack<TermVodel>());
    }

    public void toPrettyString(String offset, StringBuilder sb, Stack rpnStack) {
        // Local or unnamed terms print only their expression.
        if (!isLocal() && getName() != null)
            sb.append(getName()).append(" = ");
        op.toPrettyString(this, offset, sb, rpnStack);
    }

    /**
     * A copy of the subtree, references inside it pointing at the copies; its variables get
     * numbered names so the copy can stand next to the original.
     */
    public TermVodel copy() {
        IdentityHashMap<TermVodel, TermVodel> copies = new IdentityHashMap<>();
        TermVodel t = copy(copies);
        for (TermVodel c : copies.values()) {
            if (c instanceof ValueTermVodel)
                ((ValueTermVodel) c).relink(copies);
            String name = c.getName();
            // Suffixes start at 2 and go on the original name each time. For example, with x and
            // x_2 taken, the result is x_3, not x_2_3.
            for (int i = 2; !c.isLocal() && name != null && Env.get().contains(name); i++)
                name = c.getName() + "_" + i;
            c.setName(name);
        }
        return t;
    }

    /** A copy of the subtree; copies records which copy each term became. */
    protected TermVodel copy(IdentityHashMap<TermVodel, TermVodel> copies) {
        TermVodel t = newCopy();
        t.op = op;
        t.special = special;
        t.verticalLayout = verticalLayout;
        t.setNeverRendered(isNeverRendered());
        // setName and setRawLocal do not run the naming hook while copying.
        t.setName(getName());
        t.setRawLocal(isLocal());
        for (TermVodel child : iter())
            t.add(child.copy(copies));
        // Recorded after the children, so the map holds the whole subtree once the root returns.
        copies.put(this, t);
        return t;
    }

    protected TermVodel newCopy() {
        return new TermVodel();
    }

    final void setRawLocal(boolean local) {
        // Sets locality without the naming hook in setLocal.
        super.setLocal(local);
    }

    void setStrategy(StrategyVodel strategy) {
        this.strategy = strategy;
        for (TermVodel child : iter())
            child.setStrategy(strategy);
    }
}
