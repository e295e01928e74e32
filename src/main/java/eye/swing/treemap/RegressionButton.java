/*
 * Pops up a menu of the combo vodel's choices under the button. Picking one stores it in the
 * vodel, shows its label and asks the scatter chart slave to update.
 */
package eye.swing.treemap;

import eye.swing.EyeButton;
import eye.vodel.common.ComboBoxVodel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows the scatter chart's regression and offers the vodel's choices; choosing one redraws
 * the chart.
 */
@SuppressWarnings("serial")
public class RegressionButton extends EyeButton {
	final ComboBoxVodel<String> vodel;
	final ScatterChartSlave slave;

	public RegressionButton(ComboBoxVodel<String> vodel, ScatterChartSlave slave) {
		super(vodel.getValue());
		this.vodel = vodel;
		this.slave = slave;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JPopupMenu menu = new JPopupMenu();
		for (String option : vodel.getSource()) {
			menu.add(new JMenuItem(label(option))).addActionListener(a -> choose(option));
		}
		menu.show(this, 0, getHeight());
	}

	/**
	 * A hook for subclasses: MapColorButton overrides it, while here each option is its own label.
	 */
	String label(String option) {
		return option;
	}

	void choose(String option) {
		vodel.setValue(option, true);
		setText(label(option));
		slave.update();
	}
}
