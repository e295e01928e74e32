package eye.vodel.service;

import eye.service.EyeService;

/**
 * Base of the services bound to one page: the env cancels their tasks when it leaves the page.
 */
public abstract class PageService extends EyeService {
}
