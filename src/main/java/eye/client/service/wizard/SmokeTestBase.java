package eye.client.service.wizard;

import eye.service.EyeService;
import eye.service.ServiceUtil;

/**
 * Base of the smoke tests launched from the debug menu; a test runs when its service starts.
 */
public abstract class SmokeTestBase extends EyeService {

   public static void launch(Class<? extends SmokeTestBase> test) {
      ServiceUtil.requireService(test);
   }
}
