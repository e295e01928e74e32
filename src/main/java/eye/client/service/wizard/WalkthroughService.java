package eye.client.service.wizard;

import eye.service.ServiceUtil;
import eye.swing.EyeWorker;

/**
 * Runs a walkthrough document as a wizard: the steps are loaded off the event thread, then the
 * wizard dialog opens at the first step.
 */
public class WalkthroughService extends WizardBase {

   public static WalkthroughService get() {
      return ServiceUtil.requireService(WalkthroughService.class);
   }

   public void handleWalkthroughUrl(final String url) {
      new EyeWorker() {
         @Override
         protected void doInBackground() {
            // Clearing the steps and the index first makes a second walkthrough start at its own
            // first step, with no steps left from the last one.
            data.clear();
            index = 0;
            sourceUrl = url;
            setupData(url);
         }

         @Override
         protected void done() {
            // Runs after doInBackground, so the dialog opens only once the steps are loaded.
            openDialog();
         }
      }.execute();
   }
}
