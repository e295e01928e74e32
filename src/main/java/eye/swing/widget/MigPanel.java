package eye.swing.widget;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.DimConstraint;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * EyePanel laid out by MigLayout.
 */
public class MigPanel extends EyePanel {

	/**
	 * A copy of cc that can be changed without changing cc (MigLayout has no CC.copy(), and its
	 * serialization loses sizes and gaps): fields are copied, the per-axis constraints deeply.
	 */
	public static CC copy(CC cc) {
		CC copy = new CC();
		copyFields(cc, copy);
		return copy;
	}

	/**
	 * Walks only the fields declared by the runtime class of from, not inherited ones. Arrays are
	 * cloned shallowly and other values are shared by reference.
	 */
	private static void copyFields(Object from, Object to) {
		try {
			for (Field f : from.getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				f.setAccessible(true);
				Object v = f.get(from);
				// Constraint objects are copied into the object the target already holds, so that
				// field of the target must not be null. ResizeConstraint is matched by simple
				// name.
				if (v instanceof DimConstraint || v != null && v.getClass().getSimpleName().equals("ResizeConstraint"))
					copyFields(v, f.get(to));
				else
					f.set(to, v instanceof Object[] ? ((Object[]) v).clone() : v);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public static LC layoutLC() {
		return new LC().insets("2").gridGap("2", "2");
	}

	public MigPanel() {
		this(layoutLC());
	}

	public MigPanel(LC lc) {
		super(new MigLayout(lc));
	}

	/** adds the component on a line of its own, filling the width */
	public void addLine(JComponent c) {
		// newline before and wrap after keep any neighbours off this line.
		add(c, new CC().newline().spanX().growX().wrap());
	}

	/** a vertical separator between the cells of a row */
	public void addSep() {
		add(new JSeparator(SwingConstants.VERTICAL), new CC().growY());
	}

	/** adds a labelled text field with a tooltip on its own line */
	public JTextField addTextField(String label, String value, String tooltip) {
		JLabel l = new JLabel(label);
		JTextField f = new JTextField(value);
		f.setToolTipText(tooltip);
		l.setLabelFor(f);
		add(l, new CC().newline());
		// pushX gives the field column the spare width, so labels keep their natural size.
		add(f, new CC().growX().pushX().wrap());
		return f;
	}

	public void north(JComponent c) {
		add(c, new CC().dockNorth());
	}
}
