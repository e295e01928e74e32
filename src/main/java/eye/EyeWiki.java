package eye;

public class EyeWiki {
	/**
	 * Read only once, in the static block, when the class loads. Changing it afterwards leaves
	 * WIKI_LINK and SORT_URL as they were. The system property wiki.url, when set, replaces the
	 * wiki's address, e.g. to point it at a local server.
	 */
	public static boolean USE_PROD_WIKI = true;
	
	public static String WIKI_LINK;
	public static String SORT_URL;
	static {
		if (USE_PROD_WIKI) {
			WIKI_LINK =  System.getProperty("wiki.url", "https://www.quantdesk.example/wiki/");
			SORT_URL = "admin/property-sorting-ranges";
		}
		else {
			WIKI_LINK =  System.getProperty("wiki.url", "https://www.quantdesk.example/new/wiki/");  
			SORT_URL = "admin/ticker-sorting-defaults";
		}
	}
	
	public static String getInternalHelpIndex() {
		return WIKI_LINK + "internalhelpindex";
	}
	
	public static String getOperatorsOverview() {
		return "Below, you will find a list of all of our operators. To find out how operators work read our <a href='" + getPage("QuickStart/equihack/operators") + "'>Operators Overview.</a>";
	}
	
	/**
	 * WIKI_LINK ends with a slash, so page must not start with one.
	 */
	public static String getPage(String page) {
		return WIKI_LINK + page;
	}
	
	public static String getQuandleSource() {
		return WIKI_LINK + "admin/quandl-field-source";
	}

	public static String getSorting() {
		return WIKI_LINK + SORT_URL;
	}
	
	//equihack help page
	public static String getSpecialVariables() {
		return WIKI_LINK + "QuickStart/equihack/special-variables";
	}
	
	
}
