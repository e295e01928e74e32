/*
 * A combo-only pick button bound to a text-box vodel naming one plotted axis variable of the map.
 * Picking an option stores it in the vodel and at once re-runs the owning slave's update, and the
 * label shows the chosen option's HTML label or a prompt when none is chosen.
 */
package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.SwingRenderingService;
import eye.swing.common.OptionButton;
import eye.swing.pick.PickButton;
import eye.vodel.common.TextBoxVodel;

@SuppressWarnings("serial")
class MapAxisButton extends PickButton {

	public PickMapSlave slave;

	MapAxisButton(TextBoxVodel vodel, PickMapSlave slave) {
		super(vodel, slave.view, vodel.getLabel());
		this.slave = slave;
		// Axis choices are kept out of the page's dirty and out-of-date tracking.
		vodel.setIgnoreForDirty(true);
		vodel.setIgnoreForOutOfDate(true);
	}

	/**
	 * Always reports success once the value is stored and the slave updated.
	 */
	public boolean run(String option) {
		vodel.setValue(option, true);
		this.slave.update();
		return true;
	}

	protected String getDefaultLabel() {
		return "Click to define " + vodel.getLabel();
	}

	@Override
	protected boolean isOnlyCombo() {
		return true;
	}
	@Override
	protected void onAction(FilterPage page) {
		// An empty option list is reported to the user before the pick dialog is displayed.
		if (options.size()==0) {
			SwingRenderingService.get().report("Must have at least one plotted variable");
		}
		new OptionButton.PickDialog().display();
	}

	@Override
	protected void updateLabel() {
		if (vodel.getValue() == null) {
			setText(getDefaultLabel());
		} else {
			String optionLabel = getOptionLabel(vodel.getValue());
			setText("<HTML><nobr>" + view.emitHtmlLabel(optionLabel) + "</nobr></HTML>");
		}
	}
}
