package eye.service.integration;

import eye.service.EyeService;
import eye.service.ServiceEnv;

/** Base of the brokerages the client can trade through; all register as BrokerageService. */
public abstract class BrokerageService extends EyeService {

   public BrokerageService() {
      // Set for every brokerage subclass.
      globalService = true;
   }

   /** the brokerage of the current env, or null if none is connected */
   public static BrokerageService get() {
      // Looked up by the base class, so whichever brokerage is registered is returned.
      return ServiceEnv.get().getService(BrokerageService.class);
   }
}
