/*
 * Holds the process-wide Swing state: lazily created shared editors, the current page root, docker
 * and frame, the focused input, open dialogs, and hover and tooltip state. Focus moves through
 * setEditor. It asks the previous input to finish before binding the next display's editor, and
 * uses allowFocus and inRender as gates against focusing at the wrong moment. resetPageConstants
 * clears page-level state between pages. resetGlobalConstants drops the cached editors so their
 * getters build new ones. Dialogs are kept in a weak-valued map so hideDialogs can cancel the
 * visible ones.
 */
package eye.swing;

import com.google.common.collect.MapMaker;

import eye.swing.common.ComboEditor;
import eye.swing.common.HtmlEditor;
import eye.swing.common.HtmlPopupEditor;
import eye.swing.common.SimpleDateEditor;
import eye.swing.common.StringEditor;
import eye.swing.common.TextAreaEditor;
import eye.swing.common.TextNumberEditor;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.menu.EyePopupMenu;
import eye.swing.pick.UpdateTimer;
import eye.swing.term.widget.T;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.vodel.Vodel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Internal fields for swing pages and windows to reference
 */
public class S {

	/**
	 * Contract for whatever holds focus: setEditor calls finish before switching away from it,
	 * getLastFocused drops it once isLive is false, and cleanupEditor calls cancel.
	 */
	public interface EyeInput {
		void cancel();

		void checkLeftClick(MouseEvent e);

		/**
		 * Returning false refuses the switch; setEditor then keeps this input focused and returns
		 * false itself.
		 */
		public boolean finish(boolean force);

		boolean isDirty();

		boolean isFinishing();

		boolean isLive();
	}

	/******************** global constants and singletons  ****************/

	private static SimpleDateEditor dateEditor;
	/**
	 * Shared editor singletons, created on first use by their getters and set back to null by
	 * resetGlobalConstants.
	 */
	private static StringEditor stringEditor;
	private static TextNumberEditor numberEditor;
	private static ViewEditor textAreaEditor;
	private static ViewEditor htmlEditor, htmlInlineEditor;
	private static ViewEditor fxEditor;
	private static ViewEditor comboEditor;
	private static AlertPanel alertPanel;

	/*********************  Globally/Overall Useful Page state *********************/

	public static EyeInput lastFocused;
	/**
	 * Checked together with inRender by isAllowFocus; setEditor closes it while the old input
	 * finishes, so focus requests that arrive meanwhile are refused.
	 */
	private static boolean allowFocus;
	public static PageView root;
	public static Docker docker;
	public static DockerFrame frame;
	public static EyePopupMenu context;
	public static EyeBalloonTip tip;
	public static UpdateTimer updateTimer;
	public static JLabel hovered;
	/**
	 * Weak values let a dialog with no other references drop out even without removeDialog; each
	 * entry is keyed by the dialog's hashCode.
	 */
	private static Map<Integer, EyeDialog> dialogs = new MapMaker().weakValues().makeMap();

	public static void addDialog(EyeDialog d) {
		dialogs.put(d.hashCode(), d);
	}

	/**
	 * Binds Alt plus the given character, active anywhere in the target's window, to a focus
	 * request on target; for example 'n' is bound as Alt+N.
	 */
	public static void addFocusShortcut(final char charToFocus, final JComponent target) {
		target.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(charToFocus), KeyEvent.ALT_DOWN_MASK), "focusShortcut");
		target.getActionMap().put("focusShortcut", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				target.requestFocus();
			}
		});
	}

	public static void cleanupEditor() {
		if (lastFocused != null) {
			lastFocused.cancel();
		}
	}

	/**
	 * Hides any context menu and drops the focused input without cancelling it, then reopens the
	 * focus gate.
	 */
	public static void clearFocus() {
		Log.config("Cleared focus", "focus");
		resetContextMenu();
		lastFocused = null;
		setAllowFocus(true);
	}

	public static void closeTip() {
		if (tip != null) {
			tip.hide();
		}
	}

	public static AlertPanel getAlertPanel() {
		if (alertPanel == null) {
			alertPanel = new AlertPanel();
		}
		return alertPanel;
	}

	public static ViewEditor getComboEditor() {
		if (comboEditor == null) {
			comboEditor = new ComboEditor();
		}
		return comboEditor;
	}

	public static ControlTreeView getConciergeTree() {
		if (root != null && root.concierge != null) {
			return root.concierge.controlTree;
		}
		return null;
	}

	public static SimpleDateEditor getDateEditor() {
		if (dateEditor == null) {
			dateEditor = new SimpleDateEditor();
		}
		return dateEditor;
	}

	public static ViewEditor getHtmlEditor() {
		if (htmlEditor == null) {
			htmlEditor = new HtmlPopupEditor();
		}
		return htmlEditor;
	}

	public static ViewEditor getHtmlInlineEditor() {
		if (htmlInlineEditor == null) {
			htmlInlineEditor = new HtmlEditor();
		}
		return htmlInlineEditor;
	}

	/**
	 * The cast is unchecked, so a display of another type fails only where the caller uses it as
	 * GDisplay.
	 */
	public static <GDisplay extends JComponent & VodelDisplay> GDisplay getLastDisplay() {
		AbstractViewEditor e = getLastEditor();
		return e == null ? null : (GDisplay) e.getDisplay();
	}

	public static AbstractViewEditor getLastEditor() {
		return lastFocused instanceof AbstractViewEditor ? (AbstractViewEditor) lastFocused
				: null;
	}

	/**
	 * Discards an input that reports itself no longer live, so callers of this method never get a
	 * dead one, even though the field may still hold it until then.
	 */
	public static EyeInput getLastFocused() {
		if (lastFocused != null && !lastFocused.isLive()) {
			lastFocused = null;
		}
		return lastFocused;
	}

	public static Vodel getLastVodel() {
		AbstractViewEditor e = getLastEditor();
		return e == null ? null : e.vodel;
	}

	public static TextNumberEditor getNumberEditor() {
		if (numberEditor == null) {
			numberEditor = new TextNumberEditor();
		}
		return numberEditor;
	}

	public static StringEditor getStringEditor() {
		if (stringEditor == null) {
			stringEditor = new StringEditor();
		}
		return stringEditor;
	}

	public static ViewEditor getTextAreaEditor() {
		if (textAreaEditor == null) {
			textAreaEditor = new TextAreaEditor();
		}
		return textAreaEditor;
	}

	public static void hideDialogs() {
		// Iterates over a copy so the map can change, through removeDialog or weak-value clearing,
		// while the cancels run.
		for (final EyeDialog d : new ArrayList<EyeDialog>(dialogs.values())) {
			if (d.isVisible()) {
				d.callCancel();
			}
		}
	}

	public static boolean inRender() {
		return inRender;
	}

	/**
	 * get rid of focus until something is setup enough to deal with focus
	 */
	public static boolean isAllowFocus() {
		// Focus is refused during a render even when allowFocus is set.
		return allowFocus && !inRender;
	}

	public static boolean isFinishing() {
		return lastFocused != null && lastFocused.isFinishing();
	}

	public static boolean isWaiting() {
		if (root == null) {
			return false;
		}
		return root.waiting;
	}

	public static void refresh() {
		// root must be set; the whole page is laid out, revalidated and repainted.
		root.doLayout();
		root.revalidate();
		root.repaint();
	}

	public static void removeDialog(EyeDialog d) {
		// The two-argument remove deletes the entry only if it still maps to this dialog, so
		// another dialog stored under the same hash stays.
		dialogs.remove(d.hashCode(), d);
	}

	public static void resetContextMenu() {
		if (context != null) {
			context.setVisible(false);
			context = null;
		}
	}

	public static void resetGlobalConstants() {
		stringEditor = null;
		textAreaEditor = null;
		numberEditor = null;
		comboEditor = null;
		dateEditor = null;
		htmlEditor = null;
		htmlInlineEditor = null;
		alertPanel = null;
	}

	public static void resetPageConstants() {
		// The current editor is cancelled first, and any failure is only logged so the rest of the
		// reset still runs.
		if (S.getLastEditor() != null) {
			try {
				S.getLastEditor().cancel();
			} catch (Throwable t) {
				Log.warning(t);
			}
		}

		docker = null;
		root = null;

		setAllowFocus(true);
		lastFocused = null;
		context = null;

		tip = null;
		hovered = null;

		// An existing update timer is stopped and kept, otherwise a new one is made, so
		// updateTimer is non-null after this call.
		if (updateTimer != null) {
			updateTimer.stop();
		} else {
			updateTimer = new UpdateTimer();
		}
	}

	public static void setAllowFocus(boolean allowFocus) {
		// Logs and assigns only on an actual change.
		if (allowFocus != S.allowFocus) {
			Log.config("Allow focus set to " + allowFocus, "focus");
			S.allowFocus = allowFocus;
		}
	}

	public static boolean setEditor(VodelDisplay next) {
		return setEditor(next, false);
	}

	/**
	 * Returns true when next ends up focused, or when next is null and focus was cleared. Returns
	 * false when focus is gated, when the old input refuses to finish, or when a hidden display
	 * has no current counterpart. Any throwable reopens the gate before it is rethrown wrapped, so
	 * a failure does not leave focus locked.
	 */
	public static boolean setEditor(VodelDisplay next, boolean force) {
		try {
			if (Log.isConfig("focus")) {
				Log.config("set Editor " + next + " forced:" + force + " current:"
						+ S.getLastDisplay(), "focus");
			}
			S.resetContextMenu();

			// Selecting the display that is already focused succeeds at once; the context menu has
			// already been hidden.
			if (next == S.getLastDisplay()) {
				return true;
			}

			// suspend focusing on new during finish of old
			if (S.isAllowFocus()) {
				setAllowFocus(false);

				if (lastFocused != null && !lastFocused.finish(force)) {
					Log.info("Focus on " + next + "failed as last focused did not finish:"
							+ lastFocused, "focus");
					setAllowFocus(true);
					return false;
				}

				// clearFocus reopens the gate, so it is closed again below while the new editor is
				// bound.
				clearFocus();
				if (next == null) {
					return true;
				}

				setAllowFocus(false);
				// A display that is no longer on screen is swapped for its current counterpart.
				// When there is none, focus is allowed again, the assert reports it under -ea and
				// false is returned otherwise.
				if (!((JComponent) next).isShowing()) {
					if (next.getCurrent() == null) {
						setAllowFocus(true);
						assert next.getCurrent() != null : next
								+ " unexpectedly disapeared";
						return false;
					} else {
						next = next.getCurrent();
					}
				}
				// The display's editor becomes the focused input and is then given the component
				// it serves.
				lastFocused = next.getEditor();
				next.getEditor().setDisplay((JComponent) next);
				setAllowFocus(true);
				return true;
			} else {
				Log.config("forbidden to focus on" + next, "focus");
				return false;
			}
		} catch (Throwable t) {
			setAllowFocus(true);
			throw ExceptionUtil.wrap(t);
		}
	}

	/**
	 * Forces the current editor to finish and clears focus, then installs a non-editor input
	 * directly. setEditor's result is ignored, so if focus is gated or finish fails, the old input
	 * is replaced without having finished.
	 */
	public static void setFocus(EyeInput e) {
		setEditor(null, true);
		lastFocused = e;
	}

	/**
	 * Moves the underline from the previous label to this one. The old label is restored only if
	 * it still has a parent, and passing null just removes the current underline.
	 */
	public static void setHover(JLabel label) {
		if (hovered == label) {
			return;
		}
		if (hovered != null && hovered.getParent() != null) {
			hovered.setFont(Styles.Fonts.removeUnderline(hovered.getFont()));
		}
		hovered = label;
		if (label != null) {
			label.setFont(Styles.Fonts.addUnderline(label.getFont()));
		}
	}

	private final static boolean USE_FX_EDITOR = false;
	private static boolean inRender;

	/**
	 * Entering a render calls T's setters with null and cancels the active editor; leaving a
	 * render does nothing more than clear the flag.
	 */
	public static void setInRender(boolean inRender) {
		if (S.inRender == inRender) {
			return;
		}
		S.inRender = inRender;
		if (S.inRender) {
			T.setBoldedVar(null);
			T.setHighlight(null);
			if (getLastEditor() != null) {
				getLastEditor().cancel();
			}
		}
	}

}
