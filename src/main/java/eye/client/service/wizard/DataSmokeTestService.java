package eye.client.service.wizard;

/**
 * Smoke test of the data services.
 */
public class DataSmokeTestService extends SmokeTestBase {

   @Override
   protected void init() {
      throw new UnsupportedOperationException("DataSmokeTestService.init");
   }
}
