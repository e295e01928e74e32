package eye.transfer;

import eye.service.ConnectionService;

/** Base of connection services that answer without the HTTP client. */
public abstract class ServerConnectionService extends ConnectionService {
}
