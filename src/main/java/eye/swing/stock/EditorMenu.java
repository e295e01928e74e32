/*
 * Builds the "Editor" menu: an "Edit term" submenu of term actions and an insert menu, Undo and
 * New Tab items that call back into the given EditorView, a plot toggle, a clipboard clear, and
 * items that open web pages in the browser. The menu listens to itself and to its submenu. Each
 * time either menu opens, the submenu is enabled only when T.getView() is non-null, and each
 * SingleTermAction item in it is enabled according to its own isActive(). Cancelling either menu,
 * or deselecting the parent, turns every item back on.
 */
package eye.swing.stock;

import eye.EyeWiki;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.term.EditorInsertMenu;
import eye.swing.term.widget.SingleTermAction;
import eye.swing.term.widget.T;
import eye.swing.term.widget.TermAction;
import eye.util.swing.BrowserUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class EditorMenu extends EyeMenu implements MenuListener {
	EyeMenu edit;
	public EditorMenu(EditorView  pageView) {
		super("Editor");
		assert pageView != null;
		TermAction.addCloneObjects(this, null);
		
		edit = new EyeMenu("Edit term");
		add(edit);
		new TermAction.AddArgAction().addToMenu(edit);
		new TermAction.AddClauseAction().addToMenu(edit);
		edit.addSeparator();
		new TermAction.CutAction().addToMenu(edit);
		new TermAction.CopyAction().addToMenu(edit);
	    new TermAction.PasteAction().addToMenu(edit);
		new TermAction.DeleteAction().addToMenu(edit);
		edit.addSeparator();
		new TermAction.DisableAction().addToMenu(edit);
		new TermAction.SetToolTipAction().addToMenu(edit);
		
        edit.addSeparator();
        EditorInsertMenu insertMenu = new EditorInsertMenu();
        edit.add(insertMenu);
		
		new EyeMenuItem("Undo", "control Z", this){
			@Override
			public void actionPerformed(ActionEvent e) {
				pageView.undo();				
			}
		};

		new TermAction.ClearClipboardAction().addToMenu(this);
	
		edit.addSeparator();
		new TermAction.AddNameAction().addToMenu(edit);
		new TermAction.AddNamePlottedAction().addToMenu(edit);
		new TermAction.SaveMacroAction().addToMenu(edit);
		new TermAction.TearOffVarAction().addToMenu(edit);
		new TermAction.ExploreFormulaAction().addToMenu(edit);
		// Called once, after every item of the edit submenu has been added; a second call would
		// register both listeners again.
		handleEnabled();
		addSeparator();		
		
		new TermAction.PlotToggleAction().addToMenu(this);
		new EyeMenuItem("New Tab", "control T", this){
			@Override
			public void actionPerformed(ActionEvent e) {
				pageView.createVarTab();				
			}
		};

		addSeparator();
		EyeMenu findFriendlyData = new EyeMenu("Find US economic data");
		add(findFriendlyData);
		new EyeMenuItem("<HTML>Browse FRED spreadsheet <br>(macro economic properties)", null, findFriendlyData){
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://docs.example/spreadsheets/fred-properties");				
			}
		};
		
		new EyeMenuItem("<HTML>Search for FRED properties <br>(paste URL into editor)", "control alt f", findFriendlyData){
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch("https://fred.stlouisfed.org/");				
			}
			
		};
		new EyeMenuItem("<HTML>Show list of special variables", null, this){
			@Override
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch(EyeWiki.getSpecialVariables());				
			}
			
		};

		
	}
	@Override
	public void menuCanceled(MenuEvent e) {
		enableAllEditActions();
		
	}
	@Override
	public void menuDeselected(MenuEvent e) {
		enableAllEditActions();
		
	}
	
	
	
	@Override
	public void menuSelected(MenuEvent e) {
		// With no view, the whole submenu is disabled, but its items are still set one by one
		// below.
		boolean viewSelected = T.getView() != null; 
		edit.setEnabled(viewSelected);
		for (Component comp: edit.getMenuComponents()) {
			// Only SingleTermAction items are switched; separators, the insert menu and other
			// entries keep their current state.
			if (comp instanceof SingleTermAction) {
				SingleTermAction menu = ((SingleTermAction)comp);
				menu.setEnabled(menu.isActive());		
			}
		}
	}
	
	/**
	 * Restores the submenu and all its SingleTermAction items to enabled, undoing whatever
	 * menuSelected turned off.
	 */
	protected void enableAllEditActions() {
		edit.setEnabled(true);
		for (Component comp: edit.getMenuComponents()) {
			if (comp instanceof SingleTermAction) {
				SingleTermAction menu = ((SingleTermAction)comp);
				menu.setEnabled(true);		
			}
		}
	}
	

	
	protected void handleEnabled() {
		// When the submenu itself opens, its items are enabled again as the parent's menuSelected
		// sets them.
		addMenuListener(this);
		edit.addMenuListener(new MenuListener(){
			@Override
			public void menuCanceled(MenuEvent e) {
				enableAllEditActions();
				
			}
			// Leaving the submenu changes nothing, so items stay as menuSelected set them until
			// the parent is deselected or a menu is cancelled.
			@Override
			public void menuDeselected(MenuEvent e) {
				
			}
			@Override
			public void menuSelected(MenuEvent e) {
				EditorMenu.this.menuSelected(e);
			}
			
		});

	}
	


}
