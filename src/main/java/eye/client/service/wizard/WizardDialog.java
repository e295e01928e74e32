/*
 * Non-modal dialog that steps through a WizardBase's pages in a web view, with the OK button
 * serving as ">>" and the cancel button as "Hide". Every navigation path ends in switchIndex,
 * which sets the service index and shows that page's prebuilt html, so the service and the view
 * stay in step. Forward moves go through run, which wraps to the start after the last page; the
 * other buttons go back, reset, skip the current section or jump by name.
 */
package eye.client.service.wizard;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.AutoCompletionComboBox;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeGlobalEventListener;
import eye.swing.Sizes;
import eye.swing.common.graph.FxWebView;
import eye.swing.widget.MigPanel;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;

public class WizardDialog extends EyeDialog { 
   private final WizardBase service;
   final FxWebView view = new FxWebView();

   WizardDialog(WizardBase service) {
      super();
      this.service = service;
   }
   
   @Override
   protected void addMoreButtons(ButtonPanel buttonPanel) {
      // The standard button panel is hidden; the OK and cancel buttons are placed inside the
      // content panel instead.
      buttonPanel.setVisible(false);
   }
   
   @Override
   protected void cleanup() {
      super.cleanup();
      // Global event recording, which run turns on, is switched off when the dialog is cleaned up.
      EyeGlobalEventListener.RECORD_GLOBAL_EVENTS = false;
   }
   
   @Override
   protected void registerDialog() {
      //don't call super
   };

   @Override
   protected JComponent createContent() {
      okButton.setText(">>");
      cancelButton.setText("Hide");
      setModal(false);
      setPreferredSize(Sizes.dim(service.getDialogWidth(), service.getDialogHeight()));
      
      // Opens at the service's current index, so a reopened dialog resumes where the index was
      // left.
      switchIndex(service.index);
      service.logIndex("Begin at ");
      MigPanel panel = new MigPanel();
      
      panel.add(view, new CC().growX().growY().spanX());

      CC cc = new CC().gapAfter("20");
      panel.add(new EyeButton("<<") {
         @Override
         public void actionPerformed(ActionEvent e) {
            int next = 0;
            // Going back from page 0 wraps to the last page. Otherwise the pre-decrement lowers
            // the index in place before switchIndex sets it again.
            if (service.index == 0) {
               next = service.data.size() - 1;
            } else {
               next = --service.index;
            }
            switchIndex(next);
            service.logIndex("Previous ");
         }
      }.asRaised(), cc);
      panel.add(okButton, cc);

      if (EqClientAuthService.get().isDebuggingAccount()) {
         panel.add(new EyeButton("See Source") {
            public void actionPerformed(ActionEvent e) {
               BrowserUtil.launch(service.sourceUrl);
            }
         }, cc);
      }
      panel.add(new EyeButton("Reset") {
         public void actionPerformed(ActionEvent e) {
            switchIndex(0);
            service.logIndex("Reset ");
         }
      }, cc);
      
      panel.add(new EyeButton("Skip Section") {
         public void actionPerformed(ActionEvent e) {
            String sec = service.data.get(service.index).section;
            // Calls run until the section name changes. For example, from the second of four pages
            // in a section, run is called three times. If the last page is reached, run resets the
            // index to 0 and returns true, and the dialog is then cancelled.
            while (true) {
               if (!StringUtil.equals(sec, service.data.get(service.index).section)) {
                  break;
               }
               if (WizardDialog.this.run()) {
                  WizardDialog.this.callCancel();
                  break;
               }
            }
         }
      }, cc);

      panel.add(new EyeButton("Jump to ") {
         @Override
         public void actionPerformed(ActionEvent e) {
            new EyeDialog() {
               AutoCompletionComboBox comboBox;

               @Override
               protected JComponent createContent() {
                  Vector<String> sections = new Vector<String>();
                  for (WizardBase.WizardData data: service.data) {
                     if (!sections.contains(data.section)) {
                        sections.add(data.section);
                     }
                  }
                  
                  // Each section appears once, in the order of its first page; non-strict mode
                  // lets the user type text that is not in the list.
                  comboBox = new AutoCompletionComboBox(sections);

                  comboBox.setStrict(false);
                  comboBox.addActionListener( (event) -> {
                     // An edit in the combo box's text field fires "comboBoxEdited", which runs
                     // the jump directly.
                     if (event.getActionCommand().equals("comboBoxEdited")) {
                        callRun();
                     }
                  });

               
                  return comboBox;
               }
               
               @Override
               protected boolean run() {
                  // Section names are matched first, case-insensitively by substring, and page
                  // names only after that; the first hit wins. With no match or blank text the
                  // index is unchanged, and run still returns true.
                  String name = (String) comboBox.getSelectedItem();
                  if (StringUtil.hasContent(name)) {                  
                     for (WizardBase.WizardData data: service.data) {
                        if (StringUtil.containsIgnoreCase(data.section, name)) {
                           switchIndex(service.data.indexOf(data));
                           return true;
                        }
                     }
                     for (WizardBase.WizardData data: service.data) {
                        if (StringUtil.containsIgnoreCase(data.name, name)) {
                           switchIndex(service.data.indexOf(data));
                           return true;
                        }
                     }
                  }
                  return true;
               }
               
               
            }.display();
         }
      }, cc);       

      panel.addSep();
      panel.add(cancelButton, new CC().alignX("right"));
      return panel;
   }


   @Override
   protected boolean run() {
      
      // Recording starts on the first forward step and stays on until cleanup.
      EyeGlobalEventListener.RECORD_GLOBAL_EVENTS = true;
      
      int next = service.index + 1;

      // Past the last page (for example, index 9 of 10 pages), the user is told they have
      // finished, the index resets to 0 and true is returned. Skip Section treats true as its
      // signal to cancel the dialog.
      if (next == service.data.size()) {
         ServiceEnv.report("You finished");
         service.setIndex(0);
         return true;
      }

      switchIndex(next);
      service.logIndex("");
      return false;

   }

   private void switchIndex(int next) {
      service.setIndex(next);
      String html = service.data.get(next).html;
      // Pages must already be normalized by setupData; html is read directly, not recomputed.
      assert html != null  : service.data.get(next) + " should have html!";
      view.setHtml(html);
   }

}
