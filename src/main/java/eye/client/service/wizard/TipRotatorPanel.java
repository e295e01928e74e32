/*
 * Shows rotating tips in an embedded web view. The constructor hides the panel if
 * TipRotatorService failed to initialise; otherwise it shows a loading message, starts a repeating
 * 20-second timer that advances the tip, adds Previous and Next buttons, and loads the tips on a
 * background worker. Each tip change first moves TipRotatorService's index and then renders that
 * service's current HTML, so the timer and both buttons share one cursor.
 */
package eye.client.service.wizard;

import eye.service.ServiceUtil;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.common.graph.FxWebView;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import net.miginfocom.layout.CC;

public class TipRotatorPanel extends FxWebView {


   Timer timer;

   public TipRotatorPanel() {
      // If the optional service reports an init error, the panel stays hidden and no timer or
      // buttons are created.
      if (ServiceUtil.checkForErrorOnInit(TipRotatorService.class)) {
         setVisible(false);
         return;     
      }
      setHtml("Loading Tips...");   
      MigPanel south = new MigPanel();
      timer = new Timer(20*1000, new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // The timer stops itself once the panel is off screen, so a panel that is no longer
            // shown stops rotating; this class never restarts it.
            if (!isShowing()) {
               timer.stop();
            } else {
               nextTip();
            }
         }         
      });
      
      timer.setRepeats(true);
      timer.setDelay(20*1000);
      timer.start();
      
      Component comp = new EyeButton("Previous Tip") {
         @Override
         public void actionPerformed(ActionEvent e) {            
            TipRotatorService.get().gotoPrevious();
            // Steps back through the service, which wraps from the first tip to the last, then
            // shows the new current tip.
            setHtml(TipRotatorService.getHtml());
         }
      }.asCompact();
      
      south.add(comp, new CC().gapBefore("5"));
      south.addSep();
      south.add(new EyeButton("Next Tip") {
         @Override
         public void actionPerformed(ActionEvent e) {
            nextTip();
         }         
      }.asCompact(), new CC().gapAfter("5"));      
      south(south);
      south.setBackground(Color.white);
      south.setOpaque(true);
      
      setBorder(new EyeTitledBorder("Tips"));
      // load the tips in the background, then show the current one
      new EyeWorker() {
         protected void doInBackground() {            
            TipRotatorService.get().ready();
         }
         
         protected void done() {
            setHtml(TipRotatorService.getHtml());
         }         
         
         // A failure while loading hides the panel instead of showing an error.
         protected void handleThrowable(Throwable t) {
            setVisible(false);
         }
         
      }.execute();   
   }
   
   /**
    * Shared by the timer and the Next button; the service wraps from the last tip back to the
    * first.
    */
   protected void nextTip() {
      TipRotatorService.get().gotoNext();
      setHtml(TipRotatorService.getHtml());
   }



   
}
