package eye.client.service.wizard;

/**
 * Smoke test of the data services.
 */
public class DataSmokeTestService extends SmokeTestBase {

   @Override
   protected String getTestUrl() {
      // The datatest.url system property overrides the built-in document address.
      return System.getProperty("datatest.url", "https://docs.google.com/document/d/EXAMPLE_DATA_TEST_DOCUMENT_ID/edit");
   }
}
