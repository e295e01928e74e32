/*
 * Builds the editors' tools tree under the root: a Properties group from the prop lookup service,
 * an Operators group from the op service and a Formulas group copied from the navigation refs. The
 * constructor fills all three once through initData. Only updateFormulas can safely be called
 * again, since it clears and refills the one group it keeps. addProps and addOps create and append
 * a new group on every call.
 */
package eye.page.stock;

import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;

/** the tools tree of the editors: properties, operators and the account's formulas */
public class ToolTreeVodel extends ControlTreeVodel {

    /**
     * Leaf for a property, named and described by it and drawn in the property style.
     */
    public static class PropNode extends ControlNode {
        public final Prop prop;

        public PropNode(Prop prop) {
            super(prop.getName());
            this.prop = prop;
            style = Style.property;
            setDescription(prop.getDescription());
        }
    }

    /**
     * Leaf for an operator, named and described by it and drawn in the op style.
     */
    public static class OpNode extends ControlNode {
        public final Operator op;

        public OpNode(Operator op) {
            super(op.getName());
            this.op = op;
            style = Style.op;
            setDescription(op.getDescription());
        }
    }

    /**
     * Leaf named after a term vodel; unlike the other nodes it gets no style or description.
     */
    public static class VarNode extends ControlNode {
        public final TermVodel var;

        public VarNode(TermVodel var) {
            super(var.getName());
            this.var = var;
        }
    }

    /**
     * Kept so that updateFormulas refills the same group instead of adding a second Formulas
     * group.
     */
    private ControlNode formulas;

    public ToolTreeVodel() {
        initData();
    }

    public void addOps() {
        ControlNode ops = group("Operators");
        // Operators marked hidden are left out of the tree.
        for (Operator op : OpService.get().getUserList())
            if (!op.isHidden())
                ops.add(new OpNode(op));
    }

    public void addProps() {
        ControlNode props = group("Properties");
        // the props come from a lazy init (ClientPropService): wait for it
        for (Prop prop : PropLookupService.get().<PropLookupService>ready().getThisEntity().allProps.getMap().values())
            if (!prop.isRetired())
                props.add(new PropNode(prop));
    }

    public void initData() {
        addProps();
        addOps();
        updateFormulas();
    }

    public boolean isGlobal() {
        return global;
    }

    /** rebuilds the formulas group from the navigation refs */
    public void updateFormulas() {
        if (formulas == null)
            formulas = group("Formulas");
        // Clearing first lets repeated calls stay free of duplicate formula entries.
        formulas.removeAllChildren();
        NavService nav = NavService.get();
        // refs is null until the navigation tree has been populated, and then the group stays
        // empty. Only saved macros that are leaves and not internal are offered. Copies are added,
        // so the nodes held in NavService.refs are left as they are.
        if (nav.refs != null)
            for (LoadTreeVodel.LoadNode load : nav.refs.values())
                if (load.getType() == EyeType.macro && !load.internal && load.isLeaf())
                    formulas.add(load.copy());
        // Reloads the source so the view shows the rebuilt group.
        source.reload();
    }

    private ControlNode group(String name) {
        ControlNode node = new ControlNode(name);
        root.add(node);
        return node;
    }
}
