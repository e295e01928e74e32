package eye.service.integration;

import eye.service.ServiceUtil;

/** Interactive Brokers. */
public class IBService extends BrokerageService {

   public static IBService get() {
      return ServiceUtil.requireService(IBService.class);
   }

   /** connects to the user's Interactive Brokers session */
   public void connect() {
      throw new UnsupportedOperationException("IBService.connect");
   }

   @Override
   protected void init() {
   }
}
