/*
 * Summary section of the account page: an email-alert checkbox that starts checked, an admin
 * section, a brokerage chooser, a default tear sheet reference and a course-join control. When the
 * user changes the tear sheet, it is stored in the auth session and copied onto the home page. A
 * cleared choice falls back to the synopsis ref.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.FieldVodel;
import eye.vodel.common.CheckBoxVodel;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.term.PageSummaryVodel;

/** vodel for tracking the summary stuff on an account page */
public class AccountSummaryVodel extends PageSummaryVodel {
    public CheckBoxVodel sendEmail=add(new CheckBoxVodel("sendEmail", 
            "Email me buy/sell alerts?"));
    public AdminVodel admin;
    public RefVodel tearSheet;
    public ComboBoxVodel<String> brokerage;
    public JoinCourseVodel joinCourse;
    
    public AccountSummaryVodel(String labelText) {
        super(labelText);
        sendEmail.setValue(true, false);
        admin=add(new AdminVodel());
        
        createBrokerage();
        
        tearSheet=add(new RefVodel("tearSheet", EyeType.macro));        
        tearSheet.setDefaultContent("Use Default Tear Sheet");
        tearSheet.setLabel("Default tear sheet");
        tearSheet.addValueChangeHandler(new ValueChangeEvent.ValueChangeHandler() {
            // Only user input is acted on; values set by code pass through without touching the
            // session or the home page.
            @Override public void onVodelChange(ValueChangeEvent event) {
                EyeRef ref = tearSheet.getValue();
                if (event.userInput) {
                    // An empty or missing ref is replaced by the synopsis ref, so this handler
                    // never stores an empty tear sheet.
                    if (ref == null || ref.isEmpty())
                        ref=NavService.get().ensureSynopsisRef();
                    EqClientAuthService.get().setTearSheet(ref);
                    HoldingPage home=NavService.get().getHome();
                    // The home page is flagged to refresh on its next reload and mirrors the tear
                    // sheet the session stores.
                    home.updateOnReload=true;
                    home.tearSheet.setRawValue(ref);
                }
            }});
        
        joinCourse=add(new JoinCourseVodel());
        joinCourse.showPublic=true;
    }

    protected void createBrokerage() {
        brokerage=add(new ComboBoxVodel<String>());
        brokerage.setName("brokerage");
        // Five choices by default. For a student the list is replaced by one holding only
        // Simulator.
        brokerage.setSource(new String[] {"not selected", "Interactive Brokers", "Ally Invest", "Tradier", "Simulator"});
        brokerage.setLabel("Connect to brokerage");
        brokerage.labelPos= FieldVodel.LabelPos.Section;
        if (EqClientAuthService.get().isStudent())
            brokerage.setSource(new String[] {"Simulator"});
    }
    

}
