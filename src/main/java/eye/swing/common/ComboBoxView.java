/*
 * Rebuilds the view as an optional label plus a combo box of the vodel's source, selected on its
 * current value. Picking an item writes it back through setValue, and showValue moves the
 * selection when the value changes.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.vodel.common.ComboBoxVodel;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Shows a combo box field as a combo of its source; choosing an item sets the value.
 */
public class ComboBoxView extends FieldView {
	public JComboBox combo;

	@Override
	public void display() {
		removeAll();
		setLayout(new MigLayout());
		ComboBoxVodel v = (ComboBoxVodel) vodel;
		combo = new JComboBox(v.getSource().toArray());
		combo.setSelectedItem(v.getValue());
		combo.setToolTipText(v.getToolTip());
		// The listener is added only after the first selection, so that selection does not write
		// the value back.
		combo.addActionListener(e -> v.setValue(combo.getSelectedItem(), true));
		if (v.getLabel() != null) {
			label = new JLabel(v.getLabel());
			label.setLabelFor(combo);
			add(label);
		}
		add(combo, new CC().growX());
	}

	@Override
	public JComponent getDisplay() {
		return combo;
	}

	@Override
	protected void showValue() {
		// combo is null until display has run, so earlier values are not shown.
		if (combo != null)
			combo.setSelectedItem(vodel.getValue());
	}
}
