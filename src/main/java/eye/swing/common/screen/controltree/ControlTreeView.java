/*
 * Wraps a vodel's tree model in a JTree with a search box and turns typing, Enter, double clicks
 * and right clicks into calls on listeners and a menu that callers supply. display builds every
 * widget anew and must run before fire, getSelected or select, which read the tree field. Every
 * action resolves its node through getSelected and passes it to fire, which does nothing for a
 * null node or an unset listener list. The search box and the selectors in ToolTreeView share
 * select, a depth-first walk from the root.
 */
package eye.swing.common.screen.controltree;

import com.jidesoft.swing.LabeledTextField;

import eye.swing.AbstractView;
import eye.util.StringUtil;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Shows a control tree with a search box above it. Typing selects the first node whose name
 * contains the text; Enter or a double click fires the selected node to the action listeners, a right click
 * selects the node and shows its nodeMenu.
 */
public class ControlTreeView extends AbstractView<ControlTreeVodel> {

	/**
	 * Gets the node chosen by Enter in the tree or the search box, or by a double click; fire
	 * calls the listeners in list order.
	 */
	public interface ActionNodeListener {
		void onFired(ControlNode node);
	}

	/** the right-click menu of a node, or null for none */
	public interface NodeMenu {
		JPopupMenu create(ControlNode node);
	}

	/**
	 * The owner sets this list, and while it is null fire tells no one.
	 */
	public List<ActionNodeListener> actionListeners;
	public NodeMenu nodeMenu;
	public LabeledTextField searchBox;
	/**
	 * Each display creates a new tree, and the field stays null until the first display.
	 */
	protected JTree tree;

	@Override
	public void display() {
		removeAll();
		setLayout(new BorderLayout());
		// getModel can be overridden, and CuzView does so to show a different tree source.
		tree = new JTree(getModel());
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		// A JTree shows no tooltips unless it is registered here, so the renderer's setToolTipText
		// would have no effect.
		ToolTipManager.sharedInstance().registerComponent(tree);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				if (value instanceof ControlNode)
					setToolTipText(((ControlNode) value).getToolTip());
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click fires the node the first click of the pair selected, which is
				// read from the selection, not from the point under the pointer.
				if (e.getClickCount() == 2)
					fire(getSelected());
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// The path is found under the pointer, so a right click on empty space changes no
				// selection and opens no menu.
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (!SwingUtilities.isRightMouseButton(e) || path == null || nodeMenu == null)
					return;
				// Selecting first makes getSelected return the clicked node for the menu.
				tree.setSelectionPath(path);
				JPopupMenu menu = nodeMenu.create(getSelected());
				if (menu != null)
					menu.show(tree, e.getX(), e.getY());
			}
		});
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					fire(getSelected());
			}
		});
		searchBox = new LabeledTextField();
		searchBox.setHintText("Search");
		// Enter in the search box fires the node that typing selected.
		searchBox.getTextField().addActionListener(e -> fire(getSelected()));
		searchBox.getTextField().getDocument().addDocumentListener(new DocumentListener() {
			// Only inserting and removing text trigger a search; changedUpdate reports attribute
			// changes and is ignored.
			public void insertUpdate(DocumentEvent e) {
				search(searchBox.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				search(searchBox.getText());
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		add(searchBox, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	protected void fire(ControlNode node) {
		if (node != null && actionListeners != null)
			for (ActionNodeListener l : actionListeners)
				l.onFired(node);
	}

	protected DefaultTreeModel getModel() {
		return vodel.source;
	}

	protected ControlNode getSelected() {
		Object node = tree.getLastSelectedPathComponent();
		return node instanceof ControlNode ? (ControlNode) node : null;
	}

	/** selects the first node (depth first) that the test accepts; false if there is none */
	protected boolean select(Predicate<ControlNode> test) {
		// DefaultMutableTreeNode's depth-first enumeration is postorder, so children come before
		// their parent and a matching child wins over a matching ancestor.
		Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			Object node = e.nextElement();
			if (node instanceof ControlNode && test.test((ControlNode) node)) {
				// scrollPathToVisible also expands the parents, so the node is shown.
				TreePath path = new TreePath(((ControlNode) node).getPath());
				tree.setSelectionPath(path);
				tree.scrollPathToVisible(path);
				return true;
			}
		}
		return false;
	}

	private void search(String text) {
		// Empty text leaves the selection as it is, and a search with no match keeps the old
		// selection too, because select clears nothing when it returns false.
		if (StringUtil.hasContent(text))
			select(n -> StringUtil.containsIgnoreCase(n.getName(), text));
	}
}
