/*
 * Editor page base that adds a tear sheet reference and a CuzVodel built from the strategy.
 * createVodel is final and fixes the order: tear sheet first, then the parent's vodels (EditorPage
 * builds the strategy there), then the cuz. After the page runs, a pending task fills an empty
 * tear sheet with the user's own tear sheet.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.transfer.EyeType;
import eye.vodel.term.PageSummaryVodel;

/**  edit either macros, ownership, LT portfolios, etc */
public abstract class DataEditorPage<P extends PageSummaryVodel> extends EditorPage<P> {

    
    public static String TEAR_SHEET = "tearSheet";
    public CuzVodel cuz;
    public RefVodel tearSheet;
    
    protected void createTearSheet() {
        tearSheet=add(new RefVodel("tearSheet", EyeType.macro) {
            @Override public boolean isTiedToRecord() {
                return false;
            }
        });
        tearSheet.setDefaultContent("set tear sheet");
        tearSheet.setLabel("tear sheet");
    }
    
    @Override protected final void createVodel() {
        createTearSheet();
        super.createVodel();
        // Must follow super.createVodel, because strategy is assigned there through
        // createStrategy.
        cuz=add(new CuzVodel(strategy));
    }
    

    /** the page's tear sheet, else the account's, once the page runs */
    @Override public void run() {
        super.run();
        loadTearSheet();
    }

    protected void loadTearSheet() {
        NavService navService = NavService.get();
        // Deferred on NavService's pending list; the assert expects the nav refs to be loaded by
        // the time it runs.
        navService.addPending(new Runnable() {
            @Override public void run() {
                assert NavService.get().refs != null;
                // fall back to the user's tear sheet
                if (tearSheet.isEmpty())
                    tearSheet.setValue(EqClientAuthService.get().getUserTearSheet(), false);
                // After the fallback a value must exist; a user with no tear sheet trips this when
                // assertions are on.
                assert tearSheet.getValue() != null;
            }});        
        
    }

    protected void resetCuz() {
        cuz.loadFromRoot(strategy);
    }
    
}
