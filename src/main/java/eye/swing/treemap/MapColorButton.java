/*
 * Offers the view's chart columns in a popup menu that starts with a no-colour entry, and shows
 * the chosen column's HTML label. Choosing an entry goes through RegressionButton's choose, which
 * stores the value, relabels the button and updates the slave.
 */
package eye.swing.treemap;

import eye.EyeConstants;
import eye.vodel.common.ComboBoxVodel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Chooses the column that colours the scatter chart's dots (RegressionButton's menu with the
 * columns the view offers, or none).
 */
@SuppressWarnings("serial")
public class MapColorButton extends RegressionButton {

	public MapColorButton(ComboBoxVodel<String> vodel, ScatterChartSlave slave) {
		super(vodel, slave);
		// The superclass constructor shows the raw value, so the label replaces it here.
		setText(label(vodel.getValue()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem(label(EyeConstants.UNUSED))).addActionListener(a -> choose(EyeConstants.UNUSED));
		for (int col = 0; col < slave.view.getSource().getColumnCount(); col++) {
			String option = slave.view.getSource().getColumnName(col);
			if (slave.view.showInDropDown(option)) {
				menu.add(new JMenuItem(label(option))).addActionListener(a -> choose(option));
			}
		}
		menu.show(this, 0, getHeight());
	}

	@Override
	String label(String option) {
		// Null and UNUSED both read as no colour.
		return option == null || option.equals(EyeConstants.UNUSED) ? "no colour" : "<HTML>" + slave.view.emitHtmlLabel(option);
	}
}
