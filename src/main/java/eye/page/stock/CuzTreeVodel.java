/*
 * Keeps a tree of category nodes for Prop and TermVodel entries. Two maps link each entry to its
 * node, so membership checks and removals use the maps rather than searching the tree. Adding and
 * removing update a map and the root together. checkTree asserts the Swing event thread whenever
 * the widget is a JTree. clear empties both maps and the root's children.
 */
package eye.page.stock;

import eye.page.folio.PortfolioPage;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/** builds a hierarchal tree of the various categories */
public class CuzTreeVodel extends ToolTreeVodel {

	/**
	 * Both maps must stay in step with the root's children. Being transient, they are skipped by
	 * Java serialization.
	 */
	private transient HashMap<Prop, PropNode> props =
			new HashMap<Prop, PropNode>();
	private transient HashMap<TermVodel, VarNode> vars = new HashMap<TermVodel, VarNode>();

	public CuzTreeVodel(String name, String description) {
		setName(name);
		setLabel(name);
		root.setDescription(description);
	}

	@Override public void addOps() {}
    @Override public void addProps() {
    }

	/** returns false if the var is never rendered or already in the tree */
	public boolean addVar(TermVodel v) {
		// Vars that are never rendered are kept out of the tree.
		if (v.isNeverRendered()) return false;
		checkTree();

		// Duplicate guard: a var already in the map is refused and false is returned.
		if (vars.get(v) != null) return false;
		VarNode node = new VarNode(v);
		root.add(node);
		vars.put(v, node);
		return true;
	}

	public boolean checkTree() {
		// This is only an assert, so with assertions disabled a call from another thread goes on.
		// The method always returns true.
		if (getWidget() instanceof JTree)
			assert SwingUtilities.isEventDispatchThread();
		return true;
	}

	public void clear() {
		props.clear();
		vars.clear();
		root.removeAllChildren();
	}

	public boolean contains(Prop prop) {
		checkTree();
		return (props.get(prop) != null);
	}

	public boolean contains(TermVodel vodel) {
		checkTree();
		return vars.get(vodel) != null;
	}

	@Override public void initData() {
		addProps();
		addOps();
	}

	public boolean removeVar(TermVodel v) {
		checkTree();

		CuzTreeVodel.VarNode remove = vars.remove(v);
		if (remove == null) return false;
		// A node that is already detached is only dropped from the map.
		if (remove.getParent() != null)
			remove.removeFromParent();
		return true;
	}

	@Override public void toPrettyString(String ind, StringBuilder s) {
		s.append("vars:");
		for (TermVodel t : vars.keySet())
			s.append(ind + " " + t);

		s.append("props:");
		for (Prop p : props.keySet())
			s.append(ind + " " + p);

	}

	void addToTree(Prop prop) {
		// On a portfolio page the user gets a report and no node is added.
		if (Env.getPage() instanceof PortfolioPage) {
			ServiceEnv.report("Sorry, cannot (yet) drag and drop properties for your portfolio");
			return;
		}
		PropNode node = new PropNode(prop);
		final String label = prop.getLabel();
		node.setName(label);
		root.add(node);
		props.put(prop, node);
	}


	PropNode getNode(Prop prop) {
		return props.get(prop);
	}

	/** return whether removed */
	boolean removeFromTree(Prop prop) {
		checkTree();

		PropNode node = props.remove(prop);
		if (node != null) {
			// A prop node is removed through source's removeNodeFromParent, whereas removeVar
			// detaches its node directly.
			source.removeNodeFromParent(node);
			return true;
		}
		return false;
	}

}
