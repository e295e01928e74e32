/*
 * Base page for editing a strategy-backed record. conf installs an EditorDataService plus the
 * prop, ticker, ops and ticker-sorter services. createVodel adds the control tree, has the
 * subclass build the strategy, then builds the scaffold. A master ref list can be attached: once
 * the record gets an id, the list receives a ref to this page and is detached. validate
 * type-checks the strategy before the parent's checks.
 */
package eye.page.stock;

import eye.client.service.ClientPropService;
import eye.client.service.stock.TickerSorterService;
import eye.client.yaml.HasAccountDataService;
import eye.prop.NameInfo;
import eye.service.stock.TickerService;
import eye.vodel.DataVodel;
import eye.vodel.common.AutosaveVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.StrategyVodel;

import java.util.List;
import java.util.concurrent.Future;

public abstract class EditorPage<GSummary extends PageSummaryVodel> 
    extends HasAccountPage<GSummary> {
    public StrategyVodel strategy;

    public AutosaveVodel autosave;
    
    private RefListVodel masterList; 
    
    public void copyPage() {
        clearRecord();
        // After the record is cleared, the label gains a suffix; for example, Growth becomes
        // Growth Copy.
        summary.labelBox.setValue(summary.labelBox.getValue() + " Copy", true);
    }

    public void doFirstUpdate(Future future) {
        // New records and pages that failed to load skip the first update. Otherwise the root view
        // is flagged as preparing and an init update is sent.
        if (!isNewRecord() && !errorOnLoad) {
            eye.swing.S.root.setPreparingUpdate(true);
            HasAccountDataService.get().update(future, null, "init", null);
        }
    }

    
    public ToolTreeVodel ensureControlTree() {
        return Env.ensureGlobal(ToolTreeVodel.class);
    }
    public String getBlankLabel() {
        // For example, My plus the record type's short label.
        return "My " + getRecordType().shortLabel();
    }

    /** vodel to update when done making a change */
    public RefListVodel getMasterList() {
        return masterList;
    }
    
    
    @Override public PageVodel newInstance() {
        EditorPage newInstance = (EditorPage) super.newInstance();
        // The new page shares this page's wizard.
        newInstance.wizard = wizard;
        return newInstance;
    }
    
    public void setMasterList(RefListVodel masterList) {
        this.masterList = masterList;
    }

    @Override public void setRecordId(Long id) {
        super.setRecordId(id);

        // Only the first id set while a master list is attached hands it a ref; clearing
        // masterList makes later ids skip this step.
        if (id!=null && getMasterList() != null) {
            getMasterList().newRef = new EyeRef(this);
            masterList = null;
        }
    }

    @Override public String validate(List<DataVodel> vodels) {
        // The strategy is type-checked before the parent's validation runs.
        strategy.typeCheck();
        return super.validate(vodels);
    }

    @Override protected void conf(Env env, Mode mode) {
        super.conf(env, mode);
        env.setDataService(new EditorDataService());
        
        env.ensureService(new ClientPropService());
        env.ensureService(new TickerService());
        env.ensureService(new Ops());                
        env.ensureService(new TickerSorterService());

        NameInfo.init();
    }
    
    @Override protected HeaderVodel createHeader() {
        // The header must not exist yet when this is called.
        assert header == null;
        HeaderVodel v = new HeaderVodel();
        v.setLabel(getLabel());
        return v;
    }
    
    protected void createScaffold() {
        NavService.get().maybeUpdate();
    }

    protected abstract void createStrategy();

    @Override protected void createVodel() {
        super.createVodel();
        ensureControlTree();

        // The strategy is created before the scaffold, and the control tree before both.
        createStrategy();
        createScaffold();
    }
    
}
