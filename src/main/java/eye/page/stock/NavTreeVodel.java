package eye.page.stock;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.BooleanUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.util.LinkedHashMap;

/** the navigation tree of the home page: every record of the account, grouped by type and label path */
public class NavTreeVodel extends LoadTreeVodel {

    /**
     * Rebuilds the tree and NavService.refs from the getHome listings. Column 3 holds the id and
     * column 4 the type name; label, description, account and internal are read by name.
     */
    public void populate(EyeTable listings) {
        // Handed to NavService only when complete. Its order follows the listing rows.
        LinkedHashMap<Long, LoadNode> refs = new LinkedHashMap<Long, LoadNode>();
        root.removeAllChildren();
        for (int i = 0; i < listings.getRowCount(); i++) {
            // Column 3 must hold a Number and column 4 a name EyeType.valueOf accepts, or an
            // exception ends the rebuild.
            Long id = ((Number) listings.getValueAt(i, 3)).longValue();
            EyeType type = EyeType.valueOf((String) listings.getValueAt(i, 4));
            LoadNode node = new LoadNode((String) listings.getValueAt(i, "label"), id, type,
                    (String) optional(listings, i, "description"), (String) optional(listings, i, "account"));
            // String.valueOf turns a missing value into "null" before the test.
            node.internal = BooleanUtil.isTrue(String.valueOf(optional(listings, i, "internal")));
            ControlNode parent = ensureChild(root, type.label());
            // Splits on colons with any spaces around them, so "A : B: C" puts node C in folder A,
            // then B.
            String[] path = node.label.split(" *: *");
            for (int p = 0; p < path.length - 1; p++)
                parent = ensureChild(parent, path[p]);
            parent.add(node);
            // A duplicate id replaces the earlier map entry, but both nodes stay in the tree.
            refs.put(id, node);
        }
        NavService.get().refs = refs;
        source.reload();
    }

    public void refresh(String propName) {
        source.reload();
        super.refresh(propName);
    }

    private static ControlNode ensureChild(ControlNode parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ControlNode child = (ControlNode) parent.getChildAt(i);
            // Folders match case-insensitively. Record nodes are never reused as folders.
            if (!(child instanceof LoadNode) && name.equalsIgnoreCase(child.getName()))
                return child;
        }
        ControlNode child = new ControlNode(name);
        parent.add(child);
        return child;
    }

    private static Object optional(EyeTable table, int row, String column) {
        return table.containsColumn(column) ? table.getValueAt(row, column) : null;
    }
}
