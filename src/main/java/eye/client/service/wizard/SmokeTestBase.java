package eye.client.service.wizard;

import eye.service.ServiceUtil;
import eye.swing.LazyAction;

/**
 * Base of the smoke tests launched from the debug menu; a test runs when its service starts: its
 * test document is loaded as wizard steps, which the wizard dialog then walks through. A test that
 * fails to start is reported, as with the tips, and the session goes on.
 */
public abstract class SmokeTestBase extends WizardBase {

   public SmokeTestBase() {
      // the document is fetched off the event thread the debug menu launches from
      useLazyInit = true;
   }

   public static void launch(Class<? extends SmokeTestBase> test) {
      // Starting the service runs the test, since the test runs from init.
      ServiceUtil.requireService(test);
   }

   /** the address of the test document */
   protected abstract String getTestUrl();

   @Override
   public boolean isCritical() {
      // Not critical, so a test that fails to start is reported and the session continues.
      return false;
   }

   @Override
   protected void init() {
      super.init();
      // sourceUrl is set before setupData, which loads the steps from it.
      sourceUrl = getTestUrl();
      setupData(sourceUrl);
      // The dialog is opened by a LazyAction rather than directly inside init.
      new LazyAction() {
         @Override
         public void run() {
            openDialog();
         }
      };
   }
}
