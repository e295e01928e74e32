/*
 * Manages the docked "Tools" frame that holds the page's global control tree, and routes nodes
 * picked in the tree into the term editor that last had focus. The constructor registers the
 * instance as S.root.concierge and docks the frame with restore as its callback; restore puts a
 * fresh tree widget into the panel. insertProp and showProp show the frame first. When controlTree
 * is still null, they defer their work in a LazyAction.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.prop.Prop;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.stock.EditorView;
import eye.swing.term.widget.OpEditor;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermEditor;
import eye.swing.widget.EyePanel;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Driver for the global concierge tool controlTree.
 * 
 */
public class ConciergeView {

	private static final String CONCIERGE_KEY = "Tools";
	// util components.
	public ToolTreeView controlTree;
	public EyeDock frame;
	public EyePanel content;
	private CuzView showIn;

	public ConciergeView() {
		S.root.concierge = this;
		frame = S.docker.south(CONCIERGE_KEY, "wrench-icon", () -> restore());
		frame.removeScroller();
		// shouldn't be stored, nor exported (this config info is global.).
		frame.includedInExport = false;
	}

	public void doRenderChildren() {

	}

	public void insertProp(ControlTreeVodel.Style style) {
		// With the tree already built, it is used at once. Otherwise the frame is shown first, so
		// that restore can set controlTree before the deferred insert reads it.
		if (controlTree != null) {
			controlTree.insertProp(style);
			S.docker.showFrame(CONCIERGE_KEY);

		} else {
			S.docker.showFrame(CONCIERGE_KEY);
			new LazyAction() {
				public void run() {
					controlTree.insertProp(style);
				}
			};
		}

		// This runs deferred in both branches, so the selection is cleared and the prompt is shown
		// only after the tree exists. The tip is not focusable, so focus stays in the search field
		// it points at. Any style other than op gets the property prompt.
		new LazyAction() {
			public void run() {
				controlTree.clearSelection();

				EyeBalloonTip t = new EyeBalloonTip();
				t.setFocusable(false);
				if (style == ControlTreeVodel.Style.op) {
					t.show("Select a operator", controlTree.searchBox.getTextField(),
							ColorService.op);
				} else {
					t.show("Select a property", controlTree.searchBox.getTextField(),
							ColorService.editorPropRef);
				}
			}
		};

	}

	public void restore() {
		// The panel and showIn are made only on the first call. showIn is the CuzView widget of
		// the page's cuz on a DataEditorPage and null on other pages.
		if (content == null) {
			content = new EyePanel(new MigLayout(new LC().fill().noVisualPadding().insets("0")
					.width(Sizes.MESSAGE_WIDTH + "px::")));
			if (Env.getPage() instanceof DataEditorPage) {
				DataEditorPage page = (DataEditorPage) Env.getPage();
				showIn = (CuzView) SwingRenderingService.get().ensureWidget(page.cuz);
			} else {
				showIn = null;
			}

			content.setUI(ColorService.propUI.copy());
		}
		// The tree is fetched again on every call and added at cell 0,0, with a minimum width of
		// MESSAGE_WIDTH pixels and a preferred width of 70 percent.
		controlTree = (ToolTreeView) createControlTreeContent();

		content.add(controlTree, new CC().cell(0, 0).width(Sizes.MESSAGE_WIDTH + "px:70%:").grow());

		controlTree.setShowIn(showIn);
		frame.setContentPane(content);

	}

	public void showProp(Prop prop2) {
		S.docker.showFrame(CONCIERGE_KEY);
		if (controlTree != null) {
			controlTree.showProp(prop2);
		} else {
			// as in insertProp, the tree is built by the restore that showing the frame triggers
			new LazyAction() {
				public void run() {
					controlTree.showProp(prop2);
				}
			};
		}
	}

	/**
	 * Returns the page's global control tree widget, rendering it and
	 * installing its action listener the first time.
	 */
	private ControlTreeView createControlTreeContent() {
		// The page is cast without a check, so the current page must be an EditorPage.
		EditorPage page = ((EditorPage) Env.getPage());

		// inject the ActionListener for inserting propnodes here.
		ControlTreeView controlTree = (ControlTreeView) page.ensureControlTree().getWidget();
		assert page.ensureControlTree().isGlobal();
		// Only a tree without a widget is rendered and given a listener, so later calls reuse that
		// widget together with its single listener.
		if (controlTree == null) {
			controlTree = (ControlTreeView) SwingRenderingService.get().renderVodel(
					page.ensureControlTree());// now it has been widgetized!

			assert (page.ensureControlTree().getWidget() != null);
			// messy: it assumes the widget not the vodel keeps track of
			// listeners.
			controlTree.actionListeners = new ArrayList<>();
			controlTree.actionListeners.add(new ControlTreeView.ActionNodeListener() {
				public void onFired(ControlNode node) {
					// A LoadNode becomes a formula in the root EditorView. It is inserted into the
					// last focused term's view only when that focus was a ValueTermEditor, and
					// nothing else is done with it.
					if (node instanceof LoadTreeVodel.LoadNode) {
						TermView termView = null;
						if (S.getLastFocused() instanceof ValueTermEditor) {
							termView = (TermView) S.getLastVodel().getWidget();
						}
						((EditorView) S.root).insertFormula((LoadTreeVodel.LoadNode) node, termView, false);

						return;

					}
					// With a ValueTermEditor focused, a property node types the property's name
					// and moves to the next field, while an OpNode turns the value into a call of
					// that operator and renders it.
					if (S.getLastFocused() instanceof ValueTermEditor) {
						ValueTermEditor editor = (ValueTermEditor) S.getLastFocused();
						
						ValueTermVodel vodel = editor.vodel;
						if (node.style == ControlTreeVodel.Style.property) {
							editor.setText(((ToolTreeVodel.PropNode) node).prop.getName());
							editor.finishAndGoToNext();
						} else if (node instanceof ToolTreeVodel.OpNode) {

							TermVodel expr = vodel.callToExpr((((ToolTreeVodel.OpNode) node).op), false);
							assert expr.isDescendantOf(Env.getPage()) : expr
									+ " is not connected";

							TermView.render(expr, true);

						}
					} else if (S.getLastFocused() instanceof OpEditor) {
						// With an OpEditor focused, the node's property or operator is inserted
						// through its TermView. With any other focus, the node is ignored.
						TermView te = (TermView) ((OpEditor) S.getLastFocused()).vodel
								.getWidget();
						// inserting a prop

						if (node.style == ControlTreeVodel.Style.property) {
							te.callInsertProp(((ToolTreeVodel.PropNode) node).prop);
						} else if (node instanceof ToolTreeVodel.OpNode) {
							te.callInsertOp(((ToolTreeVodel.OpNode) node).op,
									false);
						}

					}
				}

			});

		}

		frame.setFocusable(true);
		// The widget is looked up when focus is requested rather than captured here. When the tree
		// has no search box, focus falls back to the tree itself.
		frame.defaultFocus = () -> {
			ControlTreeView cd = (ControlTreeView) page.ensureControlTree()
					.getWidget();
			assert cd != null;
			if (cd.searchBox == null) {
				return cd;
			} else {
				return cd.searchBox.getTextField();
			}
		};
		frame.setDefaultFocusComponent(controlTree.searchBox.getTextField());
		return controlTree;

	}

}
