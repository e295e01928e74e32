package eye.vodel.term;

import eye.prop.OpType;
import eye.service.EyeService;

import java.util.Arrays;
import java.util.List;

/**
 * The operators the client itself knows: values, the roots of a strategy, classification, change
 * and the infix operators the parser splits text at. Lower rank binds first.
 */
public class Ops extends EyeService {

    /**
     * VALUE has the wildcard type, and its cousins are set in the static block.
     */
    public static final ValueOp VALUE = new ValueOp("value", OpType.wildcardOp);
    private static final ValueOp DATE_VALUE = new ValueOp("date-value", OpType.dateOp);
    private static final ValueOp STRING_VALUE = new ValueOp("string-value", OpType.stringOp);
    public static final Operator VAR_ROOT = root("var-root");
    public static final Operator CUZ_ROOT = root("cuz-root");
    /** Stands in for a saved formula that cannot be found. */
    public static final Operator PLACEHOLDER = root("placeholder");
    public static final ClassifyOp CLASSIFY = new ClassifyOp("classify");
    /** The change of a value over a number of days. */
    public static final TemplateOp CHANGE = new TemplateOp("change", OpType.numOp, OpType.numOp,
            "change since", OpType.numOp);
    public static final InfixOp NOT_EQUALS = new InfixOp("not-equal", OpType.boolOp, OpType.wildcardOp,
            false, 3);

    static {
        // The bool and num values are each other's cousins as well. This lets become switch a
        // value term between boolean and number in either direction.
        VALUE.boolCousin = new ValueOp("bool-value", OpType.boolOp);
        VALUE.numCousin = new ValueOp("num-value", OpType.numOp);
        VALUE.boolCousin.numCousin = VALUE.numCousin;
        VALUE.numCousin.boolCousin = VALUE.boolCousin;
    }

    public static Operator getValueFor(OpType t) {
        switch (t) {
        case boolOp:
            return VALUE.boolCousin;
        case numOp:
            return VALUE.numCousin;
        case dateOp:
            return DATE_VALUE;
        case stringOp:
            return STRING_VALUE;
        // Types without a value operator of their own fall back to the wildcard VALUE.
        default:
            return VALUE;
        }
    }

    /** All operators above plus the infix ones. */
    static List<Operator> builtIns() {
        // Only VALUE through NOT_EQUALS are shared fields. The other infix operators are made anew
        // on each call.
        return Arrays.asList(VALUE, VALUE.boolCousin, VALUE.numCousin, DATE_VALUE, STRING_VALUE, VAR_ROOT,
                CUZ_ROOT, PLACEHOLDER, CLASSIFY, CHANGE, NOT_EQUALS,
                new InfixOp("*", OpType.numOp, OpType.numOp, true, 1),
                new InfixOp("/", OpType.numOp, OpType.numOp, false, 1),
                new InfixOp("+", OpType.numOp, OpType.numOp, true, 2),
                new InfixOp("<", OpType.boolOp, OpType.numOp, false, 3),
                new InfixOp(">", OpType.boolOp, OpType.numOp, false, 3),
                new InfixOp("=", OpType.boolOp, OpType.wildcardOp, false, 3),
                new InfixOp("and", OpType.boolOp, OpType.boolOp, true, 4),
                new InfixOp("or", OpType.boolOp, OpType.boolOp, true, 5));
    }

    private static Operator root(String name) {
        Operator op = new Operator(name, OpType.wildcardOp);
        // Roots are hidden so TermSuggestor never offers them.
        op.hidden = true;
        return op;
    }

    /** The operators are made with the class; there is nothing to start. */
    @Override
    protected void init() {
    }
}
