/*
 * Global, optional wizard service whose pages are tips, read from the document named by the
 * tips.url system property. init loads and parses that document and, unless testing, shuffles the
 * order. Tips are shown as their own HTML, without the section header and step label. gotoNext and
 * gotoPrevious move a wrapping index: with 5 tips, next from 4 gives 0 and previous from 0 gives
 * 4.
 */
package eye.client.service.wizard;

import eye.EyeInfo;
import eye.service.ServiceUtil;

import java.util.Collections;

public class TipRotatorService extends WizardBase {

   public TipRotatorService() {
      globalService = true;
      optionalService = true;
   }
   public static TipRotatorService get() {
      return ServiceUtil.requireService(TipRotatorService.class);
   }
   
   public static String getHtml() {
      // Reads the already-normalized html of the current entry; with no loaded data the list
      // lookup throws.
      return get().data.get(get().index).html;
   }
   
   @Override
   public String computeHtml(WizardData data) {
      // Drops the header and step-label prefix that the base computeHtml prepends.
      return data.ownHtml;
   }
   
   public int gotoNext() {
      int index = this.index + 1;
      if (index == data.size()) {
         index = 0;
      }
      setIndex(index);
      return index;
   }
   
   public int gotoPrevious() {
      int index = this.index - 1;
      if (index == -1) {
         index = data.size() - 1;
      }
      setIndex(index);
      return index;
   }

   @Override
   public boolean isCritical() {
      return false;
   }
   protected void init() {
      super.init();
      setupData(System.getProperty("tips.url", "https://docs.google.com/document/d/EXAMPLE_TIPS_DOCUMENT_ID/edit"));
      if (!EyeInfo.TESTING) {
         Collections.shuffle(data);
      }
   }

}
