/*
 * Shared combo editor: configureInput builds a fresh model from the current vodel's source and
 * selects its value, so one editor serves any vodel; doFinish writes the selection back.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.ViewEditor;
import eye.vodel.common.ComboBoxVodel;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Picks the value of a combo box field from its source.
 */
public class ComboEditor extends FieldEditor<ComboBoxVodel, JComboBox> implements ViewEditor {

	public ComboEditor() {
		super(new JComboBox());
	}

	@Override
	protected void configureInput() {
		input.setModel(new DefaultComboBoxModel(vodel.getSource().toArray()));
		input.setSelectedItem(vodel.getValue());
	}

	@Override
	protected void doFinish() {
		vodel.setValue(input.getSelectedItem(), true);
	}
}
