package eye.swing.pick;

import com.daltevex.treemap.TreeMapField;

import eye.page.stock.PickMapVodel;
import eye.swing.treemap.TickerMapView;

import java.util.LinkedHashSet;
import java.util.Set;

/** the map of the stocks a screen picked */
public class PickMapView extends TickerMapView<PickMapVodel> {

	/** the fields the user filtered the map on through its popup */
	public Set<TreeMapField> filteredByPopup = new LinkedHashSet<TreeMapField>();
}
