/*
 * Swing helpers for showing an early error dialog from any thread, describing a component in short
 * readable text, and hiding a component.
 */
package eye.util.swing;

import eye.util.ClassUtil;
import eye.util.JSoupUtil;
import eye.util.Labelable;
import eye.util.ObjectUtil;
import eye.util.StringUtil;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class SwingUtil {

	/**
	 * Shows the dialog on the event dispatch thread, using invokeAndWait when called from another
	 * thread, so the caller blocks until it is dismissed. Any failure, such as a headless
	 * environment, is only printed to standard output.
	 */
	public static void emergencyStartupReport(final Object object) {
		try {
			if (SwingUtilities.isEventDispatchThread()) {
				JOptionPane.showMessageDialog(null, ObjectUtil.format(object));
			} else {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						JOptionPane.showMessageDialog(null, ObjectUtil.format(object));
					}
				});
			}
		} catch (Throwable t) {
			System.out.println(t);
		}
	}

	/**
	 * Sources are tried in this order: a non-empty accessible name, the text of a non-editor text
	 * component cut to 50 characters, a Labelable label falling back to toString, the selected
	 * JTree path, and then the simple class name. Strings starting with "<HTML>", matched
	 * case-sensitively, are reduced to plain text.
	 */
	public static String format(Component c) { // insure a good string sutable
												// for display. Mostly we get
												// useful descriptive text
		if (c == null) return "null";

		if (c instanceof Accessible) {
			AccessibleContext ctx = c.getAccessibleContext();
			if (ctx != null) {
				String name = ctx.getAccessibleName();
				if (!StringUtil.isEmpty(name)) {
					if (name.startsWith("<HTML>")) {
						name = JSoupUtil.toText(name);
					}
					return name;
				}
			}
		}
		if (c instanceof JTextComponent && !(c instanceof JEditorPane)) {
			String text = ((JTextComponent) c).getText();
			if (!StringUtil.isEmpty(text)) {
				if (text.startsWith("<HTML>")) {
					text = JSoupUtil.toText(text);
				}
				return StringUtil.cutOff(text, 50);
			}
		}

		if (c instanceof Labelable) {
			String label = ((Labelable) c).getLabel();
			if (StringUtil.isEmpty(label)) {
				label = c.toString();
			}
			if (label.startsWith("<HTML>")) {
				label = JSoupUtil.toText(label);
			}
			if (StringUtil.isEmpty(label)) { return ClassUtil.getSimpleName(c); }
			return label;
		}

		if (c instanceof JTree) {
			JTree jt = (JTree) c;
			if (jt.getSelectionPath() != null) { return jt.getSelectionPath().toString(); }
		}

		return ClassUtil.getSimpleName(c);
	}

	/**
	 * A null component is ignored, and setVisible is called only when the component is showing.
	 */
	public static void hide(JComponent component) {
		if (component == null) {
			return;
		}
		if (component.isShowing()) {
			component.setVisible(false);
		}
	}
}
