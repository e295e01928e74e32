package eye.client.service.wizard;

/**
 * Smoke test of the user interface.
 */
public class UISmokeTestService extends SmokeTestBase {

   @Override
   protected void init() {
      throw new UnsupportedOperationException("UISmokeTestService.init");
   }
}
