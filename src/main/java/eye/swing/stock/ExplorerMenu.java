/*
 * Builds the right-click menu of an Explorer tree node. A record node gets its own menu, any other
 * node whose path has three or more nodes gets a menu for the group its path spells, and other
 * nodes get none. Each action asks for input where needed and hands the change to NavService or
 * HasAccountDataService.
 */
package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.AbstractNameDialog;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyePopupMenu;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

/**
 * The Explorer's right-click menu: on a record rename, delete and rank; on a group (the label path of the nodes
 * below a type) copy, move to another group, rename, describe and delete. NavService sends each and refreshes the tree.
 */
public class ExplorerMenu {

	/** the menu of a record or a group; null for a type */
	public static JPopupMenu create(ControlNode node) {
		if (node instanceof LoadNode)
			return recordMenu((LoadNode) node);
		TreeNode[] path = node.getPath();
		// Paths of fewer than three nodes carry no group part, so no menu is returned.
		if (path.length < 3)
			return null;
		StringBuilder group = new StringBuilder();
		// The group is the node names from path index 2 on, joined by ':'. For example, a path of
		// four nodes ending in A, B gives "A:B".
		for (int i = 2; i < path.length; i++)
			group.append(i > 2 ? ":" : "").append(((ControlNode) path[i]).getName());
		return groupMenu(group.toString(), node);
	}

	private static JPopupMenu recordMenu(LoadNode node) {
		EyePopupMenu menu = new EyePopupMenu();
		new EyeMenuItem("Rename", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// the whole label: a new group part moves the record to that group
				askName("Rename " + node.getName(), node.label, label -> {
					// The old and new labels are split on their last ':'. Renaming "A:B:X" to
					// "A:C:Y" renames the record to Y and moves it from group A:B to A:C, and each
					// step is sent only when its part changed.
					String group = groupOf(node.label), newGroup = groupOf(label);
					// With no ':' lastIndexOf is -1, so the name is the whole trimmed label.
					String name = label.substring(label.lastIndexOf(':') + 1).trim();
					if (!name.equals(node.getName()))
						NavService.get().rename(node, name);
					if (!newGroup.equals(group))
						NavService.get().rename(group, newGroup, node.createRef());
				});
			}
		};
		new EyeMenuItem("Delete", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (SwingRenderingService.get().confirmDialog("Delete", "Are you sure you want to delete " + node.label + "?"))
					NavService.get().deleteNode(node);
			}
		};
		new EyeMenuItem("Rank", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				String rank = JOptionPane.showInputDialog(S.frame, "<HTML>The higher the rank, the closer to the top.<br>Rank of "
						+ node.getName(), "0");
				// Cancel returns null and leaves the rank alone; text that is not a whole number
				// gets a warning and is not sent.
				if (rank == null)
					return;
				try {
					HasAccountDataService.get().updateRank(node.getType(), node.id, Integer.parseInt(rank.trim()));
				} catch (NumberFormatException ex) {
					SwingRenderingService.userWarning("Please enter a whole number");
				}
			}
		};
		return menu;
	}

	private static JPopupMenu groupMenu(String group, ControlNode node) {
		// The refs of every record under the group are collected once, when the menu is built, and
		// each action works on this list.
		ArrayList<EyeRef> refs = new ArrayList<>();
		for (Object n : Collections.list(node.depthFirstEnumeration()))
			if (n instanceof LoadNode)
				refs.add(((LoadNode) n).createRef());
		EyePopupMenu menu = new EyePopupMenu();
		new EyeMenuItem("Copy", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				NavService.get().groupCopy(refs);
			}
		};
		new EyeMenuItem("Move to group", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				askName("Move " + group + " to group", "", target -> NavService.get().groupMove(target, refs));
			}
		};
		new EyeMenuItem("Rename", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				askName("Rename group " + group, group, newGroup -> NavService.get().groupRename(group, newGroup, refs));
			}
		};
		new EyeMenuItem("Add description", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The description is prefilled from the group's "Template:" record when one
				// exists, else it starts empty; cancel sends nothing.
				LoadNode template = NavService.get().getLoadNode("Template:" + group);
				String description = JOptionPane.showInputDialog(S.frame, "Description of " + group,
						template == null ? "" : template.getDescription());
				if (description != null)
					NavService.get().groupAddDescription(group, description);
			}
		};
		new EyeMenuItem("Delete", menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (SwingRenderingService.get().confirmDialog("Delete", "Are you sure you want to delete " + group
						+ " and everything in it?"))
					NavService.get().deleteGroup(refs);
			}
		};
		return menu;
	}

	/** the label's group, "" for none */
	private static String groupOf(String label) {
		// "A:B:X" gives "A:B", and "X" gives "".
		return label.contains(":") ? label.substring(0, label.lastIndexOf(':')).trim() : "";
	}

	/** asks for a name; an empty one is refused in the dialog */
	private static void askName(String title, String defaultName, Consumer<String> then) {
		new AbstractNameDialog(title, defaultName) {
			@Override
			protected boolean run() {
				// The text is trimmed before the check, so blank input is refused too and only the
				// trimmed name reaches the callback.
				String text = name.getText().trim();
				if (StringUtil.isEmpty(text)) {
					report("Please enter a name");
					return false;
				}
				then.accept(text);
				return true;
			}
		}.display();
	}
}
