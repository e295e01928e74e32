package eye.data.stock;

import eye.util.InputStreamUtil;

/**
 * Bundled stock data and styles, the resources of this package. The code tables are tab separated
 * rows of code and label, without a header; starIndustry has a third column, the replacing code.
 */
public class StockData {

	public static String countryCodes() {
		// Tab-separated code and label rows, without a header.
		return getResource("country_codes.tsv");
	}

	/**
	 * The name is resolved next to this class, e.g. "export.css".
	 */
	public static String getResource(String name) {
		return InputStreamUtil.loadResource(StockData.class, name);
	}

	/** SIC codes with 1 to 4 digits */
	public static String sicCodes1() {
		return getResource("sic_codes_1.tsv");
	}

	public static String sicCodes2() {
		return getResource("sic_codes_2.tsv");
	}

	public static String sicCodes3() {
		return getResource("sic_codes_3.tsv");
	}

	public static String sicCodes4() {
		return getResource("sic_codes_4.tsv");
	}

	public static String starIndustry() {
		// The third column is the replacing code.
		return getResource("star_industry.tsv");
	}

	public static String starSector() {
		return getResource("star_sector.tsv");
	}
}
