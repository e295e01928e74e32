package eye.swing.stock;

import eye.page.stock.DataEditorPage;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import javax.swing.SwingUtilities;

/**
 * Editor view for pages that have a results dock.
 * 
 * Keyboard focus is returned to the editor through 'restoreKeyboardFocus'.
 */
public abstract class DataEditorView<G extends DataEditorPage> extends
		EditorView<G> {

	public EyeDock resultDock;
	public EyeFileMenu fileMenu;
	public ResultsMenu resultMenu;
	


	public final void maybeShowResults(EyeDock rdock) {
		// Every page with results is expected to pass a dock; release builds ignore the call
		// instead of failing.
		if (rdock == null) {
			assert false : "Should not happen";
			return;  // shouldn't happen, but do nothing if a page doesn't have results
			
		}
		
		EyeDock.Type rdockType = rdock.getResultType();
		// Views that never set resultDock have nothing to show.
		if (resultDock == null)
			return; 
		
		boolean editorShowing = S.root.concierge.frame.isShowing();
		if (editorShowing) {
			boolean resultsShowing = resultDock.isShowing();
			// Shows results only when they share a container with the editor and are hidden.
			if (S.root.concierge.frame.getParent().equals(
					resultDock.getParent()))
				if (editorShowing && !resultsShowing)
					S.docker.showFrame(resultDock);
				else
					/* keep hidden */;
		} else if (!S.docker.isShowing(rdockType)) {
			new LazyAction() {
				@Override
				public void run() {
					S.docker.showFrame(rdock);
				}
			};
			
		}
	}


	/** Skips the switch while rendering */
	@Override
	public void onTabSwitch(EyeDock old, EyeDock current) {
		assert SwingUtilities.isEventDispatchThread(); 
		// Tab changes made while rendering are ignored so rendering does not set off an update.
		if (S.inRender()) {
			eye.util.logging.Log.config("Not switching as currently rendering", "control.flow");
			return;
		}
		
		Log.config("Switching now to " + current, "control.flow");
		super.onTabSwitch(old, current);
		checkIfWeWantToAutoUpdate(old, current);
	}

	/** Schedules an update when switching to results, overview or away from the editor */
	protected void checkIfWeWantToAutoUpdate(EyeDock old, EyeDock current) {	
		if (old == current)
			return;
		if (S.root == null || S.root.isDead() || S.root.vodel == null) {
			return;
		}
		if (Env.getPage() == null || Env.getPage().killed || !Env.getPage().isRendered())
			return;
		
		String newKey = current.getKey();
		boolean doNow = false;
		// Moving to any Results tab, to Overview from another tab, or away from the editor frame
		// schedules an update.
		if (newKey.contains("Results"))
			doNow = true;
		if (old != null && "Overview".equals(newKey))
			doNow = true;
		
		if (old == S.root.concierge.frame)
			doNow = true;
		
		if (doNow)
			new LazyAction() {
				@Override
				public void run() {
					// a reload meanwhile (Reset view) has cleared this view
					if (!DataEditorView.this.isDead())
						DataEditorView.this.maybeUpdate();
				}
			};
	}

	/** For graphs etc */
	protected abstract void setOutOfDate(boolean value);

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		resultDock = null;
		fileMenu = null;
		resultMenu = null;
	}
	
	@Override
	protected void doRenderWithData() {
		vodel.addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
			@Override
			public void onRefresh(VodelRefreshEvent event) {
				// Compares by reference, so the event must carry this exact string instance for
				// the handler to react.
				if (event.propName == "out_of_date") {
					DataEditorView.this.setOutOfDate(DataEditorView.this.vodel.isOutOfDate());
					// restore editor focus once up to date
					if (!DataEditorView.this.vodel.isOutOfDate()) {
						// Focus goes back to the editor only once the page is up to date again.
						restoreKeyboardFocus();
					}
				}
			}
		});

		super.doRenderWithData();
	}
	
	protected void restoreKeyboardFocus() {
		if (resultDock != null) {
			EyeDock current = S.docker.current;
			
			// Moves focus only when the current dock is an editor, so focus is not pulled from
			// other docks.
			if (current != null && current.type == EyeDock.Type.Editor) {
				Log.config("restore keyboard focus", "focus");
				current.focusOnDefault();
			}
		}
	}
}
