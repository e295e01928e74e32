/*
 * Loads classification codes from bundled tab-separated data into a NamedMap and answers lookups
 * and prefix suggestions on them. init fills one two-column table from sector, SIC and country
 * data and turns each row into a ClassifyCode. It then builds industries from a second table that
 * can carry a replacement value. Only rows from the first file become default suggestions.
 */
package eye.vodel.term;

import eye.data.stock.StockData;
import eye.service.EyeService;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.TsvLoader;
import eye.util.NamedMap;
import eye.util.StringUtil;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ClassifyService extends EyeService {

	public static ClassifyService get() {
		return Env.get().requireService(ClassifyService.class);
	}

	public NamedMap<ClassifyCode> codes;

	public List<ClassifyCode> defaultCodes;

	public ClassifyService() {
		super.globalService = true;
	}

	public void addSuggestions(List s, String text) {
		// Empty text yields all default codes; otherwise at most 50 codes whose suggestion keys
		// start with text.
		if (StringUtil.isEmpty(text)) {
			s.addAll(defaultCodes);
		} else {
			codes.fillPrefixKeys(text, s, 50);
		}
	}

	public List<ClassifyCode> autoSuggest(String text) {
		if (StringUtil.isEmpty(text)) {
			// Returns the defaultCodes list itself, so callers share it.
			return defaultCodes;
		} else {
			ArrayList l = new ArrayList();
			codes.fillPrefixKeys(text, l, 50);
			return l;
		}
	}

	public ClassifyCode get(Object text) {
		return codes.getAnyMatch((String) text);
	}

	public List<ClassifyCode> parse(String text, boolean allowInvalid) {
		return codes.parseList(text, allowInvalid);
	}

	protected ClassifyCode createCodedObject(EyeTable table, boolean isDefault,
			int rowNum) {
		final String sic = String.class.cast(table.getValueAt(rowNum, 0));
		String label = String.class.cast(table.getValueAt(rowNum, 1));

		ClassifyCode c = new ClassifyCode();
		c.setName(sic);
		c.setLabel(createLabel(label));
		c.setDescription(label);
		// Ids must be unique across every loaded file, including the industry table; a repeated id
		// throws IllegalStateException and aborts init.
		if (codes.get(sic) != null) {
			throw new IllegalStateException("Wait, we already have " + sic
					+ " code:" + codes.get(sic).toPrettyString()
					+ " shouldn't also add " + c.toPrettyString());
		}
		codes.put(c);
		if (isDefault) {
			defaultCodes.add(c);
		}
		return c;
	}

	@Override
	protected void init() {
		EyeTable t = new EyeTable();
		t.addColumn("id", EyeType.String);
		t.addColumn("name", EyeType.String);

		codes = new NamedMap<ClassifyCode>() {
			/**
			 * skips codes marked hidden
			 */
			@Override
			public void addToAutoSuggest(TreeMap m, int length, ClassifyCode code) {
				// Hidden codes never appear in suggestions. The key is the lowercased description,
				// prefixed with "sic " for names starting sic_, so typing sic finds them.
				if (!code.isHidden()) {
					String s = code.getDescription().toLowerCase();
					if (code.getName().startsWith("sic_")) {
						s = "sic " + s;
					}
					m.put(s, code);
				}
			}
		};
		TsvLoader.load(t, StockData.starSector());
		// rows loaded so far become the default codes
		int DEFAULT_COUNT = t.getRowCount();
		TsvLoader.load(t, StockData.sicCodes1());
		TsvLoader.load(t, StockData.sicCodes2());
		TsvLoader.load(t, StockData.sicCodes3());
		TsvLoader.load(t, StockData.sicCodes4());
		// map country codes
		TsvLoader.load(t, StockData.countryCodes());

		// Must exist before the loop, because createCodedObject appends default rows to it.
		defaultCodes = new ArrayList();

		int rowCount = t.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			createCodedObject(t, i < DEFAULT_COUNT, i);
		}

		EyeTable industries = new EyeTable();
		industries.addColumnNames("Code Label Replacement".split(" "));
		TsvLoader.load(industries, StockData.starIndustry());
		int rc = industries.getRowCount();
		for (int i = 0; i < rc; i++) {
			ClassifyCode code = createCodedObject(industries, false, i);
			// The third column holds an optional replacement; a blank value leaves the code
			// unchanged.
			final int COL = 2;
			String replaceVal = (String) industries.getValueAt(i, COL);
			if (StringUtil.hasContent(replaceVal)) {
				code.setReplaceWith(replaceVal);
			}
		}
	}

	private String createLabel(String label) {
		// Labels are cut to 40 characters, while the description keeps the full text.
		return StringUtil.cutOff(label, 40);
	}

}
