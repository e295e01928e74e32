package eye.client.service.wizard;

/**
 * Smoke test of the user interface.
 */
public class UISmokeTestService extends SmokeTestBase {

   @Override
   protected String getTestUrl() {
      // The uitest.url system property overrides the built-in document address.
      return System.getProperty("uitest.url", "https://docs.google.com/document/d/EXAMPLE_UI_TEST_DOCUMENT_ID/edit");
   }
}
