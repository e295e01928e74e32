package eye.vodel.term;

import eye.prop.OpType;

import java.util.Stack;

/** The operator of value terms: literals, props, coded values and references to variables. */
public class ValueOp extends Operator {

    public ValueOp(String name, OpType type) {
        super(name, type);
        // Hidden, so TermSuggestor never offers value operators.
        hidden = true;
    }

    @Override
    public void toPrettyString(TermVodel t, String offset, StringBuilder sb, Stack<TermVodel> rpnStack) {
        // Terms with this operator are expected to be ValueTermVodels, as the cast requires.
        sb.append(((ValueTermVodel) t).getValueHandle());
    }
}
