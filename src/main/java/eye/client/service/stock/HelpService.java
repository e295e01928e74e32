package eye.client.service.stock;

import eye.EyeWiki;
import eye.service.EyeService;
import eye.service.ServiceUtil;

/** Addresses of the help pages, which live in the wiki. */
public class HelpService extends EyeService {

	public HelpService() {
		// One instance serves the whole client.
		globalService = true;
	}

	public static HelpService get() {
		return ServiceUtil.reqService(HelpService.class);
	}

	/** the wiki page, or the help index for null */
	public String getHelpUrl(String page) {
		// A null page gives the index, so callers need no page for the general help.
		return page == null ? EyeWiki.getInternalHelpIndex() : EyeWiki.getPage(page);
	}

	/**
	 * Nothing to load: the addresses come from EyeWiki on each call.
	 */
	@Override
	protected void init() {
	}
}
