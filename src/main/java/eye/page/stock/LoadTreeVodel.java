package eye.page.stock;

import eye.service.AuthService;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

/** a tree of saved records that can be opened or imported */
public class LoadTreeVodel extends ControlTreeVodel {

    /** a saved record; its name is the last part of the record label */
    public static class LoadNode extends ControlNode {
        public Long id;
        public boolean internal;
        /** html summary of the last backtest, if any */
        public String metaData;
        public final String label;
        public final String account;
        private final EyeType type;

        public LoadNode(String label, Long id, EyeType type, String description, String account) {
            // The name is the trimmed text after the last colon, so "Growth: Small caps" gives
            // "Small caps". Without a colon the whole label is the name.
            super(label.contains(":") ? label.substring(label.lastIndexOf(':') + 1).trim() : label);
            this.label = label;
            this.id = id;
            this.type = type;
            this.account = account;
            setDescription(description);
        }

        public LoadNode copy() {
            // A new node with the same fields, so it can go into another tree while the original
            // stays where it is.
            LoadNode copy = new LoadNode(label, id, type, getDescription(), account);
            copy.internal = internal;
            copy.metaData = metaData;
            return copy;
        }

        /**
         * The ref carries both the full label and the short name.
         */
        public EyeRef createRef() {
            EyeRef ref = new EyeRef(type);
            ref.recordId = id;
            ref.recordLabel = label;
            ref.recordName = getName();
            ref.recordDescription = getDescription();
            ref.recordAccount = account;
            return ref;
        }

        public EyeType getType() {
            return type;
        }

        /** the description, then the summary of the last backtest if there is one */
        @Override
        public String getToolTip() {
            if (metaData == null)
                return getDescription();
            // The html prefix lets the html metaData render. A null description becomes empty.
            return "<html>" + (getDescription() == null ? "" : getDescription()) + metaData;
        }

        public boolean isMine() {
            // A node without an account counts as the user's own.
            return account == null || account.equals(AuthService.get().getUserName());
        }

        public String toVarName() {
            return TermVodel.formatName(getName());
        }
    }
}
