package eye.swing.term.widget;

import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.vodel.page.PageVodel;

import java.awt.event.ActionEvent;

/**
 * Menu item running a TermAction on the selected term view.
 */
@SuppressWarnings("serial")
public class SingleTermAction extends EyeMenuItem {
	private final TermAction action;

	SingleTermAction(TermAction action, EyeMenu menu) {
		super(action.label, null, menu);
		this.action = action;
	}

	/** whether there is a selected term view the action applies to */
	public boolean isActive() {
		TermView view = T.getView();
		// Needs both a selected term view and the action's own check to pass.
		return view != null && action.isActive(view);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (isActive()) {
			TermView view = T.getView();
			// The page is read before the action runs, because the action may take the term out of
			// its parent (for example, Cut).
			PageVodel page = view.vodel.getPage();
			action.run(view);
			// like a value typed in, an edit of the terms leaves the page dirty and out of date
			if (action.edits && page != null) {
				page.setDirty(true);
				page.setOutOfDate(true);
			}
		}
	}
}
