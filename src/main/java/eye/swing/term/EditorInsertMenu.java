package eye.swing.term;

import eye.swing.S;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermView;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;

import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Lists the user operators each time it opens; choosing one inserts a call of it into the
 * selected term. Property... and Operator... pick one from the Tools tree instead (ConciergeView.insertProp).
 */
@SuppressWarnings("serial")
public class EditorInsertMenu extends EyeMenu {
	public EditorInsertMenu() {
		super("Insert");
		// The menu is rebuilt every time it opens, so operators added since the last time are
		// listed.
		addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				fill();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
	}

	private void fill() {
		// The old items are removed first, or they would pile up on each opening.
		removeAll();
		for (final ControlTreeVodel.Style style : ControlTreeVodel.Style.values()) {
			// One item per Style. op gives "Operator...", and every other style gives
			// "Property...".
			new EyeMenuItem(style == ControlTreeVodel.Style.op ? "Operator..." : "Property...", null, this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					S.root.concierge.insertProp(style);
				}
			};
		}
		addSeparator();
		for (final Operator op : OpService.get().getUserList()) {
			new EyeMenuItem(op.getName(), null, this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					TermView view = T.getView();
					// With no selected term view, nothing is inserted.
					if (view != null) {
						view.callInsertOp(op, false);
					}
				}
			};
		}
	}
}
