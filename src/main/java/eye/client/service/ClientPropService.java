package eye.client.service;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.ConnectionService;
import eye.transfer.EyeTable;

import java.util.Map;

/**
 * The props the server offers, fetched once from PROPS_PATH: a "props" table with the columns
 * name, label, description and type (an OpType name).
 */
public class ClientPropService extends PropLookupService {
	public static final String PROPS_PATH = "AccountControl/getProps";

	/** lazy: the fetch must not run on the event thread when an editor page opens */
	public ClientPropService() {
		useLazyInit = true;
	}

	@Override
	protected void init() {
		// Runs once, lazily; the reply must carry a "props" table or require fails.
		EyeTable table = (EyeTable) ConnectionService.get().get(PROPS_PATH, null).require("props");
		Map<String, Prop> props = getThisEntity().allProps.getMap();
		for (int i = 0; i < table.getRowCount(); i++) {
			// OpType.valueOf throws on a type name that is not an OpType constant, which stops the
			// whole load.
			Prop p = new Prop((String) table.getValueAt(i, "name"), OpType.valueOf((String) table.getValueAt(i, "type")));
			p.setLabel((String) table.getValueAt(i, "label"));
			p.setDescription((String) table.getValueAt(i, "description"));
			// A later row with the same name replaces the earlier prop.
			props.put(p.getName(), p);
		}
	}
}
