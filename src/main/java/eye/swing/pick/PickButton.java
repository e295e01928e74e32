package eye.swing.pick;

import eye.page.stock.FilterPage;
import eye.swing.common.OptionButton;
import eye.swing.treemap.TickerMapView;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TextBoxVodel;

import java.awt.event.ActionEvent;

/** a button that picks one of the numeric columns of a ticker map, e.g. a chart axis */
public abstract class PickButton extends OptionButton {

	public final TextBoxVodel vodel;
	public final TickerMapView view;

	public PickButton(TextBoxVodel vodel, TickerMapView view, String label) {
		super(label);
		this.vodel = vodel;
		this.view = view;
		// The label is kept in step with the vodel's value from the start.
		vodel.addValueChangeHandler(e -> updateLabel());
		updateLabel();
	}

	/** offers the numeric columns the map shows in its drop downs */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Options are rebuilt on every press so they follow the map's current columns.
		options.clear();
		EyeTableModel source = view.getSource();
		for (int i = 0; i < source.getColumnCount(); i++) {
			String name = source.getColumnName(i);
			// A column is offered only if it is numeric and the map shows it in its drop downs.
			if (source.getColumnType(i).isNumeric() && view.showInDropDown(name))
				options.add(name);
		}
		onAction(FilterPage.get());
	}

	@Override
	public String getOptionLabel(String option) {
		int col = view.getSource().findColumn(option);
		// An option that is not a column of the map is shown as it is.
		return col < 0 ? option : view.getSource().getColumnLabel(col);
	}

	/** whether only the options may be picked, not a typed value */
	protected abstract boolean isOnlyCombo();

	protected abstract void onAction(FilterPage page);

	protected abstract void updateLabel();
}
