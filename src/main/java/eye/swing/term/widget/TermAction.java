package eye.swing.term.widget;

import eye.client.yaml.StrategyDatum;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EditorView;
import eye.transfer.EyeRecord;
import eye.util.DataEntryException;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * An editing action on the selected term view, added to menus as a SingleTermAction.
 */
public abstract class TermAction {
	final String label;
	/** whether running the action changes the terms (then the page is dirty and out of date) */
	boolean edits = true;

	TermAction(String label) {
		this.label = label;
	}

	/** Adds the actions that clone a term to menu: on target (a TermView), or when null on the selected term. */
	public static void addCloneObjects(EditorMenu menu, Object target) {
		TermAction duplicate = new DuplicateAction();
		// With no target, the item acts on whatever term is selected when it is chosen.
		if (target == null) {
			duplicate.addToMenu(menu);
			return;
		}
		new EyeMenuItem(duplicate.label, null, menu) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The target is fixed when the menu is built, but it is still checked when the
				// item is clicked.
				if (duplicate.isActive((TermView) target)) {
					duplicate.run((TermView) target);
				}
			}
		};
	}

	public void addToMenu(EyeMenu menu) {
		new SingleTermAction(this, menu);
	}

	boolean isActive(TermView view) {
		return true;
	}

	abstract void run(TermView view);

	/** whether the term is an argument of another term (not the top of a tab) */
	static boolean isArgument(TermView view) {
		// The direct children of a root term are the tops of tabs, not arguments.
		return view.vodel.getParent() instanceof TermVodel && !(view.vodel.getParent() instanceof RootTermVodel);
	}

	/** asks for a name and gives it to the selected term, making it a (plotted) variable */
	static void name(TermView view, String prefix) {
		String input = JOptionPane.showInputDialog(view, "Name", view.vodel.getName());
		// null means the user cancelled.
		if (input == null) {
			return;
		}
		// The prefix goes before the formatted input, so checkName sees the whole name. For
		// example, "plot_" plus the name.
		String name = prefix + TermVodel.formatName(input.trim());
		try {
			TermVodel.checkName(name);
		} catch (DataEntryException e) {
			// The message is shown as HTML.
			SwingRenderingService.get().report("<HTML>" + e.getMessage());
			return;
		}
		view.vodel.setName(name);
		// A named term is made non-local so it counts as a variable.
		view.vodel.setLocal(false);
		view.display();
	}

	public static class AddArgAction extends TermAction {
		public AddArgAction() {
			super("Add argument");
		}

		@Override
		boolean isActive(TermView view) {
			return view.canAddArg();
		}

		@Override
		void run(TermView view) {
			TermView.render(view.addArg(), true);
		}
	}

	public static class AddClauseAction extends TermAction {
		public AddClauseAction() {
			super("Add clause");
		}

		/** a boolean term: an "and" or "or" itself, a clause of one, or a term to become one */
		@Override
		boolean isActive(TermView view) {
			TermVodel term = view.vodel;
			return isJunction(term) || term.accepts(OpType.boolOp);
		}

		/**
		 * adds an empty clause: to the "and" or "or", after the clause in one, or joins the term (a tab's
		 * top clause too, which keeps the tab's name) with one by an "and"
		 */
		@Override
		void run(TermView view) {
			TermVodel term = view.vodel;
			TermVodel parent = (TermVodel) term.getParent();
			// The editor is closed first, because it is attached to a view that is re-rendered
			// below.
			S.setEditor(null);
			TermVodel clause;
			if (isJunction(term)) {
				clause = term.op.addArg(term, null);
			} else if (isJunction(parent)) {
				clause = parent.op.addArg(parent, term);
			} else {
				// The term becomes the first argument of a new "and". Child 1 is the new empty
				// clause.
				clause = term.callToExpr(OpService.get().allOperators.get("and"), true).getChild(1);
			}
			TermView.render(clause, true);
		}

		/**
		 * whether the term joins clauses, by its operator's name: an operator of an earlier page (the
		 * Tools tree's, kept for every page) is not the same object as this page's
		 */
		private static boolean isJunction(TermVodel term) {
			return term.op.getName().equals("and") || term.op.getName().equals("or");
		}
	}

	public static class CutAction extends TermAction {
		public CutAction() {
			super("Cut");
		}

		@Override
		boolean isActive(TermView view) {
			return isArgument(view);
		}

		/** moves the term to the clipboard; the parent fills the gap */
		@Override
		void run(TermView view) {
			TermVodel term = view.vodel;
			TermVodel parent = (TermVodel) term.getParent();
			S.setEditor(null);
			term.removeFromParent();
			StrategyVodel.get().clipboard.addClip(term);
			parent.becomeOp(parent.op);
			TermView.render(parent, false);
		}
	}

	/** puts a copy of the term right after it */
	public static class DuplicateAction extends TermAction {
		public DuplicateAction() {
			super("Duplicate");
		}

		@Override
		boolean isActive(TermView view) {
			// Only a variadic parent can take one more argument.
			return isArgument(view) && ((TermVodel) view.vodel.getParent()).op.isVarArg();
		}

		@Override
		void run(TermView view) {
			TermVodel term = view.vodel;
			TermVodel parent = (TermVodel) term.getParent();
			S.setEditor(null);
			// The slot goes right after the term, the copy is put at the slot's index, and then
			// the slot is deleted. For example, [a, t, b] becomes [a, t, s, b], then [a, t, c, s,
			// b], then [a, t, c, b].
			TermVodel slot = parent.op.addArg(parent, term);
			parent.add(parent.indexOf(slot), term.copy());
			slot.deleteTerm();
			TermView.render(parent, false);
		}
	}

	public static class CopyAction extends TermAction {
		public CopyAction() {
			super("Copy");
			edits = false;
		}

		@Override
		void run(TermView view) {
			// A copy is stored, so later edits of the term leave the clip as it is.
			StrategyVodel.get().clipboard.addClip(view.vodel.copy());
		}
	}

	public static class PasteAction extends TermAction {
		public PasteAction() {
			super("Paste");
		}

		@Override
		boolean isActive(TermView view) {
			// There must be at least one clip to paste.
			return isArgument(view) && !StrategyVodel.get().clipboard.clips.isEmpty();
		}

		/** moves the last clip in place of the term */
		@Override
		void run(TermView view) {
			List<TermVodel> clips = StrategyVodel.get().clipboard.clips;
			TermVodel term = view.vodel;
			TermVodel parent = (TermVodel) term.getParent();
			S.setEditor(null);
			// The last clip is taken off the clipboard, so each clip pastes once, last in first
			// out. For example, [a, t, b] becomes [a, c, t, b], then [a, c, b].
			parent.add(parent.indexOf(term), clips.remove(clips.size() - 1));
			term.deleteTerm();
			TermView.render(parent, false);
		}
	}

	public static class DeleteAction extends TermAction {
		public DeleteAction() {
			super("Delete");
		}

		@Override
		void run(TermView view) {
			view.callDelete();
		}
	}

	public static class DisableAction extends TermAction {
		public DisableAction() {
			super("Disable");
		}

		@Override
		boolean isActive(TermView view) {
			return isArgument(view);
		}

		/** takes the term out of its place (the parent fills the gap, as for Cut) and keeps it in a tab of its own */
		@Override
		void run(TermView view) {
			TermVodel term = view.vodel;
			TermVodel parent = (TermVodel) term.getParent();
			S.setEditor(null);
			term.removeFromParent();
			parent.becomeOp(parent.op);
			term.setLocal(false);
			((EditorView) S.root).createVarTab(term);
			TermView.render(parent, false);
		}
	}

	public static class SetToolTipAction extends TermAction {
		public SetToolTipAction() {
			super("Set tool tip...");
		}

		@Override
		void run(TermView view) {
			String tip = JOptionPane.showInputDialog(view, "Tool tip", view.vodel.getToolTip());
			// null means the user cancelled. An empty string is still set as the tip.
			if (tip != null) {
				view.vodel.setToolTip(tip);
				view.display();
			}
		}
	}

	public static class ClearClipboardAction extends TermAction {
		public ClearClipboardAction() {
			super("Clear clipboard");
			edits = false;
		}

		@Override
		void run(TermView view) {
			StrategyVodel.get().clipboard.clips.clear();
		}
	}

	public static class AddNameAction extends TermAction {
		public AddNameAction() {
			super("Name...");
		}

		@Override
		void run(TermView view) {
			name(view, "");
		}
	}

	public static class AddNamePlottedAction extends TermAction {
		public AddNamePlottedAction() {
			super("Name and plot...");
		}

		@Override
		void run(TermView view) {
			name(view, "plot_");
		}
	}

	public static class SaveMacroAction extends TermAction {
		public SaveMacroAction() {
			super("Save as macro...");
			edits = false;
		}

		/** saves a copy of the term, as the main term of a new formula, under the label asked for */
		@Override
		void run(TermView view) {
			String label = JOptionPane.showInputDialog(view, "Formula label", TermVodel.getLabel(view.vodel.getHandle()));
			// A cancelled or blank label saves nothing.
			if (label == null || label.trim().isEmpty()) {
				return;
			}
			RootTermVodel root = new RootTermVodel(Ops.VAR_ROOT);
			root.setName("root");
			root.setLabel("Editor");
			TermVodel main = root.add(view.vodel.copy());
			// A local or unnamed term is saved as "my_formula". Otherwise it keeps its own name.
			main.setName(view.vodel.isLocal() || view.vodel.getName() == null ? "my_formula" : view.vodel.getName());
			main.setLocal(false);
			EyeRecord record = new EyeRecord();
			record.setLabel(label.trim());
			// The description of the saved formula is the pretty text of the term.
			record.setDescription(view.vodel.toPrettyString());
			StrategyDatum.saveRootTerm(StrategyVodel.get(), record, root);
			EditorDataService.get().saveRecord("FormulaControl/", record);
		}
	}

	public static class TearOffVarAction extends TermAction {
		public TearOffVarAction() {
			super("Move to new tab");
		}

		@Override
		boolean isActive(TermView view) {
			return isArgument(view);
		}

		@Override
		void run(TermView view) {
			view.callTearOff();
		}
	}

	public static class ExploreFormulaAction extends TermAction {
		public ExploreFormulaAction() {
			super("Explore formula");
			edits = false;
		}

		@Override
		boolean isActive(TermView view) {
			return source(view.vodel) != null;
		}

		@Override
		void run(TermView view) {
			EyeRef ref = source(view.vodel);
			// off the event thread, as the Explorer opens a page: the new page's services check with the server
			ServiceEnv.submit(() -> NavService.get().goForward(ref));
		}

		/** the saved formula the term imports, or null */
		private static EyeRef source(TermVodel term) {
			if (term.getValue() instanceof ImportProp) {
				return ((ImportProp) term.getValue()).ref;
			}
			// An ImportProp value's ref is tried first, then an ImportOp operator's source.
			return term.op instanceof ImportOp ? ((ImportOp) term.op).source : null;
		}
	}

	/** plots the selected variable, or stops plotting it */
	public static class PlotToggleAction extends TermAction {
		private static final String PLOT = "plot_";

		public PlotToggleAction() {
			super("Plot / unplot variable");
		}

		@Override
		boolean isActive(TermView view) {
			// Only named, non-local terms (variables) can be plotted.
			return !view.vodel.isLocal() && view.vodel.getName() != null;
		}

		@Override
		void run(TermView view) {
			String name = view.vodel.getName();
			// Toggles the prefix. For example, "plot_rsi" becomes "rsi" and "rsi" becomes
			// "plot_rsi". The new name goes through no checkName.
			view.vodel.setName(name.startsWith(PLOT) ? name.substring(PLOT.length()) : PLOT + name);
			view.display();
		}
	}
}
