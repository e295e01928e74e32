/*
 * Offers a choice from the options list. Each click builds and shows a new PickDialog. Its combo
 * holds the raw option strings but draws each one through getOptionLabel. When the dialog runs,
 * the selected option goes to the abstract run, whose result decides whether the dialog closes.
 */
package eye.swing.common;

import eye.swing.EyeButton;
import eye.swing.EyeDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;

/**
 * Button for choosing one of its options; clicking shows a PickDialog.
 */
public abstract class OptionButton extends EyeButton {
	public List<String> options = new ArrayList<>();

	public OptionButton(String text) {
		super(text);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new PickDialog().display();
	}

	public String getOptionLabel(String option) {
		return option;
	}

	/** applies the chosen option; true closes the dialog */
	public abstract boolean run(String option);

	/** lists the button's options; OK applies the selected one */
	public class PickDialog extends EyeDialog {
		private JComboBox<String> combo;

		@Override
		protected JComponent createContent() {
			setTitle(getText());
			// The options are copied into the combo when the dialog is built, so later changes to
			// the list show only in the next dialog.
			combo = new JComboBox<>(options.toArray(new String[0]));
			combo.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean isSelected, boolean cellHasFocus) {
					// Only the shown text is swapped, so getSelectedItem still returns the raw
					// option.
					return super.getListCellRendererComponent(list,
							value == null ? null : getOptionLabel((String) value), index, isSelected,
							cellHasFocus);
				}
			});
			return combo;
		}

		@Override
		protected boolean run() {
			String option = (String) combo.getSelectedItem();
			// With nothing selected, for example when options is empty, this returns true without
			// calling the button's run.
			return option == null || OptionButton.this.run(option);
		}
	}
}
